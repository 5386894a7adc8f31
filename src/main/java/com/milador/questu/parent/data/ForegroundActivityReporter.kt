/*
 * Sends a foreground-activity report at most once per identity, version and local day. The
 * persisted key from read and save marks a successful report. The in-memory attempt key and time
 * throttle retries after a failure, and inFlight drops overlapping calls.
 */
package com.milador.questu.parent.data

import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException

class ForegroundActivityReporter(
    private val read: () -> String?,
    private val save: (String) -> Unit,
) {
    private var attemptKey: String? = null
    private var attemptAt: Instant? = null
    private var inFlight = false

    suspend fun report(
        identity: String,
        version: String,
        now: Instant = Instant.now(),
        send: suspend () -> Unit,
    ) {
        // The day comes from the system time zone, so the daily boundary follows the device's
        // clock.
        val key = "$identity:$version:${now.atZone(ZoneId.systemDefault()).toLocalDate()}"
        if (inFlight || read() == key) return
        // A failed attempt for the same key is not retried within five minutes.
        if (attemptKey == key && now.isBefore(attemptAt!!.plusSeconds(300))) return
        // State is set before send suspends, so a call arriving meanwhile returns early.
        inFlight = true
        attemptKey = key
        attemptAt = now
        try {
            send()
            save(key)
        } catch (error: CancellationException) {
            // Cancellation is rethrown so coroutine cancellation propagates. Other failures are
            // swallowed, and attemptAt keeps the five-minute throttle in force.
            throw error
        } catch (_: Exception) {
        } finally {
            inFlight = false
        }
    }
}

/**
 * Version "1.2.3" with build 45 gives "1.2.3(45)". More than four numeric parts, or a result
 * longer than 32 characters, returns null.
 */
internal fun completeAppVersion(marketing: String, build: Int) =
    "$marketing($build)".takeIf { it.length <= 32 && Regex("""\d+(?:\.\d+){0,3}\(\d+\)""").matches(it) }
