/*
 * Coalesces sync requests: request wakes a conflated channel, and collect runs one pass per burst
 * of requests after a 100 ms settle.
 */
package com.milador.questu.parent.data

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay

class ForegroundSyncDemand {
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private val contextNeeded = AtomicBoolean(false)

    fun request(context: Boolean = false) {
        if (context) contextNeeded.set(true)
        wake.trySend(Unit)
    }

    suspend fun collect(pass: suspend (contextNeeded: Boolean) -> Unit) {
        for (ignored in wake) {
            delay(100)
            // Drop requests that arrived during the delay so they share one pass.
            while (wake.tryReceive().isSuccess) Unit
            // getAndSet clears the flag, so each context request is reported to one pass only.
            pass(contextNeeded.getAndSet(false))
        }
    }
}
