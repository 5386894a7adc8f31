/*
 * Coroutine context element tagging work with a kind, a process-wide sequence number and a start
 * time. The companion mark finds the element in the current coroutine context and forwards to it,
 * or does nothing if it is absent.
 */
package com.milador.questu.parent.data

import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

internal class OperationTiming(private val kind: String) :
    AbstractCoroutineContextElement(Key) {
    private val number = sequence.incrementAndGet()
    private val start = System.nanoTime()

    fun mark(stage: String) {
    }

    companion object Key : CoroutineContext.Key<OperationTiming> {
        private val sequence = AtomicLong()

        suspend fun mark(stage: String) {
            coroutineContext[Key]?.mark(stage)
        }
    }
}
