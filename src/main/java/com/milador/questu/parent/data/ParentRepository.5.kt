package com.milador.questu.parent.data

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class ParentRepository(private val app: Context) {
    private val actionMutex = Mutex()
    private val foregroundDemand = ForegroundSyncDemand()
    private val activityReporter = ForegroundActivityReporter()
    private var foregroundRunning = false

    @Volatile
    private var session: JSONObject? = null

    /**
     * If the version lookup fails or has no name, activity is never reported.
     */
    private val fullAppVersion: String? = runCatching {
        app.packageManager.getPackageInfo(app.packageName, 0).versionName
    }.getOrNull()

    private val mutable = MutableStateFlow(ParentState())
    val state: StateFlow<ParentState> = mutable.asStateFlow()

    /** Refreshes on each foreground demand, retrying with backoff until a refresh succeeds. */
    internal suspend fun consumeForegroundDemand() {
        foregroundDemand.collect { force ->
            if (!currentCoroutineContext().isActive) return@collect
            // The backoff attempt count starts at zero for each demand.
            var attempt = 0
            while (!refreshForeground(force)) {
                delay(reconnectDelay(attempt++))
                if (!currentCoroutineContext().isActive) return@collect
            }
        }
    }

    /** Runs the foreground event loops; the repository counts as running in the foreground meanwhile. */
    internal suspend fun runForegroundEvents() {
        coroutineScope {
            foregroundRunning = true
            try {
                launch { foregroundSyncWatcher() }
                launch { foregroundSyncKeeper() }
                // Work for a previous network is cancelled whenever a new validated network arrives.
                validatedNetwork(app).collectLatest { this@ParentRepository.handleForegroundNetwork(it) }
            } finally {
                foregroundRunning = false
            }
        }
    }

    private suspend fun reportForegroundActivity() {
        if (!foregroundRunning || !state.value.loggedIn || state.value.revocationReason != null) return
        val snapshot = session ?: return
        val version = fullAppVersion ?: return
        val token = snapshot.optJSONObject("tokens")?.str("accessToken")?.takeIf { it.isNotEmpty() } ?: return
        val account = snapshot.optJSONObject("account")?.str("accountId")
        val authSessionId = snapshot.optJSONObject("session")?.str("authSessionId")
        // Reports are keyed by account, auth session and device.
        val scope = listOf<String?>(account, authSessionId, deviceId).joinToString(":")
        activityReporter.report(scope, version) {
            transport("POST", "auth/activity", json("appVersion" to version), token, null)
        }
    }

    /**
     * Pulls remote changes while foregrounded and flushes locally queued review changes.
     * Returns false when a retryable failure marked the snapshot as offline.
     */
    internal suspend fun refreshForeground(force: Boolean = false): Boolean = actionMutex.withLock {
        // Being logged out, having no session or being revoked counts as success, so a pending
        // retry loop stops.
        if (!state.value.loggedIn || session == null || state.value.revocationReason != null) {
            return@withLock true
        }
        return@withLock try {
            // A full reload is done when forced, when the data came from an offline snapshot, or
            // when there is none yet. Otherwise only changes are pulled.
            if (force || state.value.isOfflineSnapshot || state.value.snapshot == null) {
                reload()
            } else {
                pullChanges()
            }
            // Drafts are flushed only after the pull or reload succeeded. A throw there skips the
            // flush.
            flushReviewDrafts()
            true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // IOException, any 5xx, 408 and 429 count as retryable: the snapshot is marked offline
            // and false is returned so the caller retries. Any other failure returns true, which
            // ends the retry loop.
            val retry = error is IOException || (error is ApiException && (error.status >= 500 || error.status in listOf(408, 429)))
            if (retry) mutable.value = state.value.copy(isOfflineSnapshot = true)
            !retry
        }
    }

    private suspend fun streamEvents(scope: PushScope, event: (String) -> Unit): Unit = suspendCancellableCoroutine { connection ->
        val request = (URL("https://api-cn.family-sync.example/api/v1/sync/events?familyId=${scope.familyId}&serviceRegion=mainlandChina").openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 65_000
            instanceFollowRedirects = false
            setRequestProperty("Accept", "text/event-stream")
            setRequestProperty("Authorization", "Bearer " + session?.optJSONObject("tokens")?.str("accessToken"))
        }
        // Disconnecting on cancellation unblocks the reader thread's blocking read.
        connection.invokeOnCancellation { runCatching { request.disconnect() } }
        Thread(
            {
                var current = ""
                try {
                    request.inputStream.bufferedReader().useLines { lines ->
                        for (line in lines) {
                            if (!connection.isActive) {
                                return@Thread
                            }
                            // A blank line ends an event. Only events whose text contains the
                            // marker are forwarded, as lines joined with "\n".
                            if (line.isEmpty()) {
                                if (current.contains("lifecycle-snapshot")) {
                                    event(current)
                                }
                                current = ""
                            } else {
                                current += "$line\n"
                            }
                        }
                    }
                } catch (error: Exception) {
                    // Any read failure ends the stream.
                }
                connection.resume(Unit)
            },
            "QuestU-sync-events",
        ).apply {
            // A daemon thread never keeps the process alive.
            isDaemon = true
            start()
        }
    }
}
