/*
 * Keeps push state in one process-wide object. attach must run first. It sets the Application that
 * the preferences and the permission check read, and it sends tapped notification payloads into
 * pendingRoute. bind and disable share one Mutex, so they never overlap. bind works out the status
 * from the stored opt-in, the notification permission and the last registered scope, and it calls
 * the SDK and backend only when the scope differs. enable stores the opt-in, then either asks for
 * permission or binds on the main-thread scope. disable undoes the backend registration, the SDK
 * registration and the stored setting, in that order.
 */
package com.milador.questu.parent.push

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.milador.questu.parent.data.ParentRepository
import com.milador.questu.parent.data.PushScope
import com.milador.questu.stubs.push.PushSdk
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps this device's push registration in step with the user's choice, the notification
 * permission and the bound parent scope, and holds the payload of a tapped notification.
 */
internal object ParentPush {
    private lateinit var app: Application
    /**
     * SupervisorJob stops one failed bind launch from cancelling later ones. Main.immediate runs a
     * launch straight away when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val lock = Mutex()
    private val mutableStatus = MutableStateFlow(PushStatus.DISABLED)
    val status: StateFlow<PushStatus> = mutableStatus.asStateFlow()
    /**
     * Holds the raw payload of the last tapped notification until consumeRoute clears it.
     * resolveRoute turns such a payload into a destination.
     */
    private val route = MutableStateFlow<String?>(null)
    val pendingRoute: StateFlow<String?> = route.asStateFlow()
    // The scope of the registration that stands; bind skips the backend while it is unchanged.
    private var registered: PushScope? = null

    /**
     * Read on every access, so it throws if attach has not yet set app.
     */
    private val preferences get() = app.getSharedPreferences("questu_push", Context.MODE_PRIVATE)
    // Off until the user sets notifications up.
    private val enabled get() = preferences.getBoolean("enabled", false)

    fun attach(app: Application) {
        this.app = app
        PushSdk.setClickListener { route.value = it }
    }

    /**
     * Returns without touching the status when the repository has no push scope. The lock means a
     * disable cannot interleave with a registration.
     */
    suspend fun bind(repository: ParentRepository) = lock.withLock {
        val scope = repository.pushScope ?: return@withLock
        mutableStatus.value = when {
            !enabled -> PushStatus.DISABLED
            !allowed() -> PushStatus.PERMISSION_DENIED
            // With the opt-in stored, permission granted and this same scope already registered,
            // the SDK and backend are skipped.
            registered == scope -> PushStatus.REGISTERED
            else -> register(repository, scope)
        }
    }

    private suspend fun register(repository: ParentRepository, scope: PushScope): PushStatus {
        mutableStatus.value = PushStatus.REGISTERING
        // Cleared before the attempt. If the attempt fails, no stale scope is left and the next
        // bind tries again.
        registered = null
        return try {
            // The SDK token is asserted non-null before it goes to the backend. A null token
            // throws NullPointerException, which the catch below turns into FAILED.
            repository.registerPush(sdk(PushSdk::register)!!)
            registered = scope
            PushStatus.REGISTERED
        } catch (error: Exception) {
            // Cancellation is rethrown, so the coroutine still cancels instead of reporting
            // FAILED.
            if (error is CancellationException) throw error
            PushStatus.FAILED
        }
    }

    /**
     * Returns null without a push scope. Otherwise it passes the raw payload, plus a hash of the
     * service region and the account, family and device ids, to PushRoutePolicy.destination.
     */
    fun resolveRoute(repository: ParentRepository, raw: String): String? {
        val scope = repository.pushScope ?: return null
        return PushRoutePolicy.destination(
            raw,
            PushRoutePolicy.scopeHash(
                ParentRepository.SERVICE_REGION, scope.accountId, scope.familyId, scope.deviceId
            )
        )
    }

    fun consumeRoute() {
        route.value = null
    }

    fun enable(activity: Activity, repository: ParentRepository) {
        // apply writes to disk later, but it updates the in-memory value at once, so the next read
        // of enabled already sees true.
        preferences.edit().putBoolean("enabled", true).apply()
        // MainActivity binds again once request 5311 is answered.
        if (!allowed()) {
            ActivityCompat.requestPermissions(
                activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 5311
            )
        } else {
            scope.launch { bind(repository) }
        }
    }

    /** Throws when the backend or the SDK fails; the setting then stays as it was. */
    suspend fun disable(repository: ParentRepository) = lock.withLock {
        // The backend call comes first. If it throws, the registered scope, the SDK registration
        // and the stored opt-in are all left as they were.
        repository.disablePush()
        registered = null
        sdk(PushSdk::unregister)
        preferences.edit().putBoolean("enabled", false).apply()
        mutableStatus.value = PushStatus.DISABLED
    }

    /**
     * Before API 33, notifications need no runtime permission, so this returns true there.
     */
    private fun allowed() = Build.VERSION.SDK_INT < 33 ||
        ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED

    /**
     * Turns the SDK callback into a suspend call. Code 0 resumes with the value. Any other code
     * throws PushSdkException carrying that code.
     */
    private suspend fun sdk(call: ((Int, String?) -> Unit) -> Unit): String? =
        suspendCancellableCoroutine { continuation ->
            call { code, value ->
                if (code == 0) continuation.resume(value)
                else continuation.resumeWithException(PushSdkException(code))
            }
        }
}
