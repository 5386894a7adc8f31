/*
 * Offers in-app updates through an automatic prompt, a manual "check for updates" button, and a
 * dialog that drives download, permission and installation. Both entry points get the shared
 * AppUpdates instance from the context and pass it to the dialog. The dialog observes that
 * instance's state flow and calls download, later, cancel and consumedInstallRequest on it. Its
 * content and buttons follow the reported step. The finished file goes to the system package
 * installer through a FileProvider URI. When the app may not request installs, the user is first
 * sent to the unknown-sources settings page.
 */
package com.milador.questu.parent.ui

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.milador.questu.parent.update.AppUpdates
import com.milador.questu.parent.update.UpdateCheckResult
import com.milador.questu.parent.update.UpdateStep
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Opens the update dialog by itself once a release is known, the screen is resumed and canPrompt
 * agrees. The open flag is saveable, so an open dialog survives recreation. Only the dialog's
 * close callback turns it off again.
 */
@Composable
fun AutomaticAppUpdatePrompt(idle: Boolean) {
    val context = LocalContext.current
    val updates = remember { AppUpdates.get(context) }
    val status by updates.state.collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current
    // The lifecycle state is collected as a key, so returning to RESUMED restarts the effect below
    // and can raise the prompt.
    val lifecycleState by lifecycleOwner.lifecycle.currentStateFlow.collectAsState()
    var open by rememberSaveable { mutableStateOf(false) }

    // The effect is keyed on the release code rather than the whole status, so download progress
    // does not restart it. A key change during the 650 ms delay cancels the pending run, so a
    // brief resume or idle flicker never prompts.
    LaunchedEffect(idle, lifecycleState, status.release?.code) {
        delay(650)
        val release = status.release
        // This only ever sets open to true. A later change to false in any condition leaves an
        // already shown dialog in place.
        if (release != null && lifecycleState == Lifecycle.State.RESUMED && updates.canPrompt(release, idle)) open = true
    }
    if (open) AppUpdateDialog(updates) { open = false }
}

/**
 * Runs a manual check and shows the outcome in place. The checking flag disables the button and
 * swaps its label. An UPDATE result opens the same dialog that the automatic prompt uses.
 */
@Composable
fun AppUpdateSettingsRow() {
    val context = LocalContext.current
    val updates = remember { AppUpdates.get(context) }
    val scope = rememberCoroutineScope()
    var checking by remember { mutableStateOf(false) }
    var open by rememberSaveable { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    val upToDate = tr("\u5df2\u662f\u6700\u65b0\u7248\u672c", "You're up to date")
    val unableToCheck = tr("\u6682\u65f6\u65e0\u6cd5\u68c0\u67e5\u66f4\u65b0\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002", "Unable to check for updates. Try again later.")

    TextButton(
        onClick = {
            checking = true
            message = null
            scope.launch {
                try {
                    // Each of the three results maps to exactly one outcome. UPDATE leaves the
                    // message null because the dialog takes over.
                    when (updates.checkForUpdates(true)) {
                        UpdateCheckResult.UPDATE -> open = true
                        UpdateCheckResult.CURRENT -> message = upToDate
                        UpdateCheckResult.FAILED -> message = unableToCheck
                    }
                } finally {
                    // Runs in finally so the button is re-enabled even when the check throws or
                    // the coroutine is cancelled.
                    checking = false
                }
            }
        },
        enabled = !checking,
        contentPadding = PaddingValues(0.dp),
    ) {
        Text(if (checking) tr("\u6b63\u5728\u68c0\u67e5\u2026", "Checking\u2026") else tr("\u68c0\u67e5\u66f4\u65b0", "Check for updates"), color = green)
    }
    message?.let { Text(it, color = muted, style = MaterialTheme.typography.bodySmall) }
    if (open) AppUpdateDialog(updates) { open = false }
}

/**
 * Runs the whole update flow for the current release. The flow goes IDLE to download, then READY
 * to permission and installer, with retry on failure or after an unfinished install.
 */
@Composable
fun AppUpdateDialog(updates: AppUpdates, close: () -> Unit) {
    val context = LocalContext.current
    val status by updates.state.collectAsStateWithLifecycle()
    // With no release the dialog renders nothing and does not call close, so the caller's open
    // flag stays true. The dialog reappears if a release shows up later.
    val release = status.release ?: return
    val scope = rememberCoroutineScope()
    var installError by remember { mutableStateOf<String?>(null) }
    // Guards against launching the installer twice. It is set before the launch and cleared by the
    // installer result or a launch failure.
    var awaitingInstaller by remember { mutableStateOf(false) }
    val retryInstallHint = tr("\u5982\u672a\u5b8c\u6210\u5b89\u88c5\uff0c\u53ef\u518d\u6b21\u70b9\u51fb\u5b89\u88c5\uff1b\u5f53\u524d\u7248\u672c\u4ecd\u53ef\u7ee7\u7eed\u4f7f\u7528\u3002", "If installation wasn't completed, tap Install again. Your current app remains available.")
    val unableToOpenInstaller = tr("\u65e0\u6cd5\u6253\u5f00\u5b89\u88c5\u754c\u9762\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002", "Unable to open the installer. Try again later.")
    // Every installer result, whatever its code, is treated as possibly unfinished. The Install
    // button comes back with a hint to tap it again.
    val installerResult = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        awaitingInstaller = false
        installError = retryInstallHint
    }
    fun openInstaller() {
        // Both the ready effect and the Install button call this, so the early return keeps them
        // from starting two installer activities.
        if (awaitingInstaller) return
        awaitingInstaller = true
        scope.launch {
            try {
                // installationFile or getUriForFile may throw. The catch resets the guard so
                // Install can be tried again.
                val file = updates.installationFile()
                // The authority string must match the authority of the app's declared
                // FileProvider, or getUriForFile throws.
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
                val intent = Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The same URI is also put in the ClipData, so the read-permission flag is granted
                // through it as well.
                intent.clipData = ClipData.newRawUri("QuestU update", uri)
                installerResult.launch(intent)
            } catch (_: Exception) {
                awaitingInstaller = false
                installError = unableToOpenInstaller
            }
        }
    }
    val permissionResult = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // On return from settings the permission is checked again. If it is still missing, the
        // dialog just stays on READY with the "Allow installation" button.
        if (context.packageManager.canRequestPackageInstalls()) openInstaller()
    }
    // When the download becomes ready, the request is marked consumed and the installer opens at
    // once if the permission is already held. Otherwise the user must press the button.
    LaunchedEffect(status.ready) {
        if (status.ready) {
            updates.consumedInstallRequest()
            if (context.packageManager.canRequestPackageInstalls()) openInstaller()
        }
    }
    // Dismissing outside the dialog and pressing Later or Cancel download all take this path,
    // which records "later", cancels any running download and closes.
    val later = {
        updates.later()
        updates.cancel()
        close()
    }
    AlertDialog(
        onDismissRequest = later,
        containerColor = sheetSurface,
        title = { DialogTitle(tr("\u53d1\u73b0\u65b0\u7248\u672c", "Update available")) },
        text = {
            Column(
                Modifier
                    .heightIn(max = 440.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("QuestU ${release.name} (${release.code})")
                release.notes?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                when (status.step) {
                    UpdateStep.IDLE -> Unit
                    UpdateStep.PREPARING -> Text(tr("\u51c6\u5907\u4e0b\u8f7d\u2026", "Preparing download\u2026"))
                    UpdateStep.DOWNLOADING -> {
                        // Bytes are divided by the release size and clamped to 0..1, so
                        // overshooting stays full. For example, 5_242_880 of 10_485_760 bytes
                        // gives 0.5, shown as "50% · 5.0 / 10.0 MB".
                        val progress = (status.bytes.toDouble() / release.size).toFloat().coerceIn(0f, 1f)
                        LinearProgressIndicator(
                            progress = { progress },
                            modifier = Modifier.fillMaxWidth(),
                            color = green,
                        )
                        Text("${(progress * 100).toInt()}% \u00b7 ${megabytes(status.bytes)} / ${megabytes(release.size)} MB")
                    }
                    UpdateStep.VERIFYING -> Text(tr("\u4e0b\u8f7d\u5b8c\u6210\uff0c\u6b63\u5728\u9a8c\u8bc1\u2026", "Download complete. Verifying\u2026"))
                    UpdateStep.READY -> {
                        // The permission is asked again on each recomposition, so the text changes
                        // once the user grants it.
                        val canInstall = context.packageManager.canRequestPackageInstalls()
                        Text(
                            if (canInstall) tr("\u51c6\u5907\u5b89\u88c5", "Ready to install")
                            else tr("\u9700\u8981\u5141\u8bb8\u8da3\u8fbe\u6210\u5b89\u88c5\u5e94\u7528\u66f4\u65b0\u3002\u8bf7\u5728\u7cfb\u7edf\u8bbe\u7f6e\u4e2d\u5f00\u542f\u201c\u5141\u8bb8\u6765\u81ea\u6b64\u6765\u6e90\u7684\u5e94\u7528\u201d\uff0c\u8fd4\u56de\u540e\u5c06\u6253\u5f00\u7cfb\u7edf\u5b89\u88c5\u754c\u9762\u3002", "Allow QuestU to install app updates in system settings. Returning after approval opens the system installer.")
                        )
                    }
                    UpdateStep.FAILED -> Text(tr("\u4e0b\u8f7d\u6216\u9a8c\u8bc1\u672a\u5b8c\u6210\uff0c\u8bf7\u91cd\u8bd5\u3002", "Download or verification failed. Please retry."))
                }
                installError?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        confirmButton = {
            when (status.step) {
                // Starting or retrying a download clears any earlier installer error.
                UpdateStep.IDLE -> TextButton({ installError = null; updates.download() }) { Text(tr("\u7acb\u5373\u66f4\u65b0", "Update now"), color = green) }
                UpdateStep.FAILED -> TextButton({ installError = null; updates.download() }) { Text(tr("\u91cd\u8bd5", "Retry"), color = green) }
                // This button either opens the installer or, without install permission, opens the
                // unknown-sources settings page for this package. It stays disabled while the
                // installer is pending.
                UpdateStep.READY -> TextButton({
                    if (context.packageManager.canRequestPackageInstalls()) {
                        openInstaller()
                    } else {
                        try {
                            permissionResult.launch(
                                Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:${context.packageName}"),
                                )
                            )
                        } catch (_: Throwable) {
                            installError = unableToOpenInstaller
                        }
                    }
                }, enabled = !awaitingInstaller) {
                    Text(
                        if (context.packageManager.canRequestPackageInstalls()) tr("\u5b89\u88c5", "Install") else tr("\u524d\u5f80\u6388\u6743", "Allow installation"),
                        color = green,
                    )
                }
                else -> Unit
            }
        },
        dismissButton = {
            TextButton(later) {
                // The label changes during active steps, but the action is always the same later
                // path.
                Text(
                    if (status.step in listOf(UpdateStep.PREPARING, UpdateStep.DOWNLOADING, UpdateStep.VERIFYING)) tr("\u53d6\u6d88\u4e0b\u8f7d", "Cancel download")
                    else tr("\u7a0d\u540e\u518d\u8bf4", "Later"),
                    color = muted,
                )
            }
        },
    )
}

@Composable
private fun DialogTitle(text: String) {
    Text(text, fontWeight = FontWeight.SemiBold)
}

/**
 * Converts bytes to binary megabytes with one decimal. Locale.ROOT keeps a dot as the separator,
 * so 1_572_864 becomes "1.5".
 */
private fun megabytes(bytes: Long) = String.format(Locale.ROOT, "%.1f", bytes / 1_048_576.0)
