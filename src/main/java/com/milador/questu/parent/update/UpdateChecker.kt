/*
 * Fetches the latest release when the schedule allows and compares its code with the installed
 * one. A caller arriving while inFlight is set awaits that same result instead of starting
 * another.
 */
package com.milador.questu.parent.update

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeout

class UpdateChecker(
    private val scope: CoroutineScope,
    private val now: () -> Long,
    private val schedule: () -> UpdateSchedule,
    private val fetch: suspend () -> AndroidRelease,
    private val installedCode: () -> Long,
    private val success: (AndroidRelease, Long) -> Unit,
    private val failure: (Long) -> Unit,
    private val accept: (AndroidRelease?) -> Unit,
) {
    /**
     * Set while a check runs; cleared on completion only if it still refers to that task.
     */
    private var inFlight: Deferred<UpdateCheckResult>? = null

    suspend fun check(manual: Boolean): UpdateCheckResult {
        // A pending check is joined even for manual calls, without asking the schedule again.
        inFlight?.let { return it.await() }
        // A refusal returns CURRENT without fetching or calling any callback.
        if (!schedule().canCheck(now(), manual)) return UpdateCheckResult.CURRENT
        // Lazy start lets inFlight be assigned before the fetch begins.
        val task = scope.async(start = CoroutineStart.LAZY) {
            try {
                val candidate = withTimeout(5_000) { fetch() }
                success(candidate, now())
                // Strictly greater: installed 42 with candidate 42 gives CURRENT, candidate 43
                // gives UPDATE.
                val available = candidate.code > installedCode()
                // accept gets the release only when it is newer, otherwise null.
                accept(candidate.takeIf { available })
                if (available) UpdateCheckResult.UPDATE else UpdateCheckResult.CURRENT
            } catch (error: Exception) {
                // Outside cancellation is rethrown; a 5,000 ms timeout is reported as FAILED.
                if (error is CancellationException && error !is TimeoutCancellationException) throw error
                failure(now())
                UpdateCheckResult.FAILED
            }
        }
        inFlight = task
        task.invokeOnCompletion { if (inFlight === task) inFlight = null }
        task.start()
        return task.await()
    }
}
