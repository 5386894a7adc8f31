/*
 * Hosts the parent app: it creates a ParentRepository, accepts invitation links from VIEW intents
 * or QR scans, checks them with validInviteLink and passes them to the repository. At startup it
 * restores the repository, then calls ParentPush.bind, and while resumed runs foreground events
 * for the current identity. The Compose UI collects the repository state, the pending invitation
 * and the push status and route, maps each push status to localized text, and resolves a raw push
 * route only once a push scope exists. ParentPush.bind is called again on resume, when login or
 * push scope changes, and after permission request code 5311.
 */
package com.milador.questu.parent

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.milador.questu.parent.data.ParentProtocol
import com.milador.questu.parent.data.ParentRepository
import com.milador.questu.parent.push.ParentPush
import com.milador.questu.parent.push.PushStatus
import com.milador.questu.parent.ui.ParentApp
import com.milador.questu.parent.ui.QuestTheme
import com.milador.questu.parent.ui.tr
import com.milador.questu.parent.update.AppUpdates
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before any launcher callback or UI can use it; onResume still checks
     * isInitialized before reading it.
     */
    private lateinit var repository: ParentRepository

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity is started. Null contents means the scan was cancelled, which is ignored
     * without a message. Validation sees the untrimmed text, but the trimmed text is what gets
     * saved.
     */
    private val scanner = registerForActivityResult(ScanContract()) { result ->
        val content = result.contents
        if (content != null) {
            if (validInviteLink(content)) {
                receiveInvitation(content.trim())
            } else {
                Toast.makeText(
                    this,
                    localized("请扫描有效的趣达成家长邀请二维码", "Scan a valid QuestU parent invitation"),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * On grant the scanner opens at once; on denial only a toast appears and the camera is not
     * requested again here.
     */
    private val cameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) openScanner() else Toast.makeText(
            this,
            localized(
                "相机权限未开启，仍可输入邀请链接或邀请码。",
                "Camera access was denied. You can enter an invitation link or code."
            ),
            Toast.LENGTH_LONG
        ).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = ParentRepository(applicationContext)
        // Only a fresh launch handles the intent, so recreation such as rotation does not receive
        // the same invitation twice.
        if (savedInstanceState == null) handleIntent(intent)
        lifecycleScope.launch {
            // A failed restore is swallowed, so push binding and the foreground loop still start.
            runCatching { repository.restore() }
            ParentPush.bind(repository)
            // While resumed, run foreground events for the current identity, restarting when it changes.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // distinctUntilChanged keeps state updates with the same identity from restarting
                // the work, and collectLatest cancels the running runForegroundEvents when the
                // identity changes. A null identity leaves nothing running until a non-null one
                // arrives.
                repository.state
                    .map { repository.foregroundIdentity }
                    .distinctUntilChanged()
                    .collectLatest { identity ->
                        if (identity != null) repository.runForegroundEvents()
                    }
            }
        }

        setContent {
            QuestTheme {
                val invitation by repository.pendingInvitation.collectAsStateWithLifecycle()
                val pushStatus by ParentPush.status.collectAsStateWithLifecycle()
                val rawRoute by ParentPush.pendingRoute.collectAsStateWithLifecycle()
                // Holds the resolved route apart from the raw one, so the raw route can be
                // consumed in ParentPush while the UI keeps this value until
                // consumeNotificationRoute clears it.
                var route by remember { mutableStateOf<String?>(null) }
                val scope = rememberCoroutineScope()
                val state by repository.state.collectAsStateWithLifecycle()
                val pushScope = repository.pushScope
                // Rebinds push whenever the login flag or the push scope changes, for example
                // right after login.
                LaunchedEffect(state.loggedIn, pushScope) {
                    ParentPush.bind(repository)
                }
                // A raw route that arrives before a push scope exists waits here; once both are
                // non-null it is resolved once and then consumed so it is not resolved again.
                LaunchedEffect(rawRoute, pushScope) {
                    if (rawRoute != null && pushScope != null) {
                        route = ParentPush.resolveRoute(repository, rawRoute!!)
                        ParentPush.consumeRoute()
                    }
                }
                ParentApp(
                    repository = repository,
                    pendingInvite = invitation,
                    consumeInvite = { invitation?.let { repository.cancelInvitation(it) } },
                    onScan = { requestScanner() },
                    notificationStatus = when (pushStatus) {
                        PushStatus.UNCONFIGURED -> tr(
                            "推送未配置，尚未完成腾讯／厂商联调。",
                            "Push is unconfigured. Tencent and vendor delivery have not been verified."
                        )
                        PushStatus.DISABLED -> tr("业务通知未启用。", "Business notifications are disabled.")
                        PushStatus.PERMISSION_DENIED -> tr(
                            "系统通知权限未开启。",
                            "System notification permission is denied."
                        )
                        PushStatus.REGISTERING -> tr(
                            "正在向腾讯和 QuestU 登记此设备。",
                            "Registering this device with Tencent and QuestU."
                        )
                        PushStatus.ONLINE_ONLY -> tr(
                            "在线 ID 已登记；SDK 离线配置未完成。进程退出后的通知不可用。",
                            "Online ID registered; SDK offline setup is incomplete. Notifications are unavailable after the app process exits."
                        )
                        PushStatus.REGISTERED -> tr(
                            "设备已登记。实际送达范围取决于可用的厂商通道与系统状态。",
                            "Device registered. Delivery depends on available vendor channels and system state."
                        )
                        PushStatus.FAILED -> tr(
                            "推送登记失败，可重试；家庭功能仍可使用。",
                            "Push registration failed. Retry anytime; family features remain available."
                        )
                    },
                    onEnableNotifications = { ParentPush.enable(this, repository) },
                    onDisableNotifications = { scope.launch { ParentPush.disable(repository) } },
                    notificationRoute = route,
                    consumeNotificationRoute = { route = null }
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        AppUpdates.get(applicationContext).foreground()
        // Only logged-in users bind push on resume; the update check runs for everyone.
        if (::repository.isInitialized && repository.state.value.loggedIn) {
            lifecycleScope.launch { ParentPush.bind(repository) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request code 5311 triggers a rebind; results for other codes only reach super.
        if (requestCode == 5311) {
            lifecycleScope.launch {
                ParentPush.bind(repository)
            }
        }
    }

    private fun handleIntent(value: Intent?) {
        // Anything other than ACTION_VIEW, a missing data string or a link that fails
        // validInviteLink is ignored without feedback. Unlike the scan path, the data string is
        // passed on untrimmed.
        if (value?.action == Intent.ACTION_VIEW) {
            val dataString = value.dataString
            if (dataString != null && validInviteLink(dataString)) {
                receiveInvitation(dataString)
            }
        }
    }

    private fun receiveInvitation(input: String) {
        // Any exception from the repository becomes a toast instead of a crash; nothing is
        // retried.
        runCatching { repository.receiveInvitation(input) }
            .onFailure {
                Toast.makeText(
                    this,
                    localized(
                        "邀请未能保存，请重新打开邀请。",
                        "The invitation could not be saved. Open it again."
                    ),
                    Toast.LENGTH_LONG
                ).show()
            }
    }

    private fun requestScanner() {
        // The camera permission is checked first, so the system dialog appears only when access
        // has not been granted yet.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            openScanner()
        } else {
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    private fun openScanner() {
        // Accepts QR codes only, turns off the beep and lets the scanner follow device rotation.
        scanner.launch(
            ScanOptions()
                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                .setPrompt(
                    localized(
                        "扫描另一位家长分享的趣达成邀请二维码",
                        "Scan the QuestU invitation shared by another parent"
                    )
                )
                .setBeepEnabled(false)
                .setOrientationLocked(false)
        )
    }

    /**
     * Picks Chinese when the first configured locale's language is "zh", so zh-TW gives Chinese
     * and fr gives English. Used outside Compose, where tr is not called.
     */
    private fun localized(zh: String, en: String): String =
        if (resources.configuration.locales[0].language == "zh") zh else en
}

/**
 * A link is valid only if ParentProtocol.invite parses it and the result has a "publicToken"
 * entry; any exception while parsing counts as invalid and returns false.
 */
fun validInviteLink(value: String) = runCatching { ParentProtocol.invite(value).has("publicToken") }.getOrDefault(false)
