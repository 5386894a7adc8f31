/*
 * Runs the foreground sync loop: after a forced refresh and a separately launched activity-report
 * job, it keeps reopening the repository's event stream while the user stays logged in. Each event
 * becomes a foreground demand request, true only for "context" or "ready". Offline snapshots,
 * stream ends and errors all wait reconnectDelay(failures) before retrying. A recorded device
 * revocation or a missing push scope ends the loop.
 */
package com.milador.questu.parent.data

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class ForegroundEventsLoop(private val repository: ParentRepository, private val scope: CoroutineScope) {

  suspend operator fun invoke(enabled: Boolean) {
    if (!enabled) return
    repository.refreshForeground(true)
    scope.launch { repository.reportForegroundActivityLoop() }
    var failures = 0
    var streamStartedAt = 0L
    while (coroutineContext.isActive && repository.state.value.loggedIn) {
      val pushScope = repository.pushScope
      if (repository.state.value.isOfflineSnapshot) {
        // The attempt index is read before incrementing, so the first wait uses reconnectDelay(0),
        // the next reconnectDelay(1), and so on.
        val delayAttempt = failures
        failures += 1
        delay(reconnectDelay(delayAttempt))
        repository.refreshForeground(true)
        continue
      }
      if (pushScope == null) return
      val foregroundIdentity = repository.foregroundIdentity
      streamStartedAt = System.nanoTime()
      try {
        repository.streamEvents(pushScope) { event ->
          // Events only count while the same foreground identity is still current.
          if (repository.foregroundIdentity == foregroundIdentity) repository.foregroundDemand.request(
            event == "context" || event == "ready",
          )
        }
      } catch (original: CancellationException) {
        // Rethrown so cancellation stops the loop instead of being swallowed by the general
        // Exception catch below.
        throw original
      } catch (error: ApiException) {
        val authSessionId = repository.session?.optJSONObject("session")?.str("authSessionId")
        if (repository.recordDeviceRevocation(error, true, "sync/events", authSessionId)) return
        // Statuses 401, 403 or 409 force a refresh before the backoff delay and the next stream
        // attempt.
        if (error.status == 401 || error.status == 403 || error.status == 409) repository.refreshForeground(true)
      } catch (ignored: Exception) {}
      // A stream that stayed open for over a minute resets the backoff.
      if (System.nanoTime() - streamStartedAt > 60_000_000_000L) failures = 0
      val delayAttempt = failures
      failures += 1
      delay(reconnectDelay(delayAttempt))
    }
  }
}
