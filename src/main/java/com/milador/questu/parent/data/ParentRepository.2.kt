package com.milador.questu.parent.data

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class ParentRepository {
    private val actionMutex = Mutex()
    private val operationStateLock = Any()
    private val mutable = MutableStateFlow(ParentState())
    lateinit var foregroundDemand: ForegroundSyncDemand
    private var foregroundRunning = false

    private suspend fun <T> action(allowRevocationAcknowledgement: Boolean, target: String? = null, block: suspend () -> T): T {
        val timing = OperationTiming(target?.substringBefore(':') ?: "global")
        return withContext(timing) {
            // The identity is captured before waiting for the mutex, so an identity change while
            // queued is detected below.
            val operationAuthority = foregroundIdentity
            OperationTiming.Key.mark("click")
            // The check and the QUEUED mark share one lock, so a second call for the same target
            // fails with 409 before it waits on the mutex.
            if (target != null) synchronized(operationStateLock) {
                if (state.value.operating(target)) throw ApiException(409, "ACTION_IN_PROGRESS")
                mutable.value = state.value.copy(error = null, operations = state.value.operations + (target to OperationPhase.QUEUED))
            }
            target?.let { OperationTiming.Key.mark("feedback_published") }
            try {
                actionMutex.withLock {
                    OperationTiming.Key.mark("lock_acquired")
                    if (!allowRevocationAcknowledgement) ensureNotRevoked()
                    if (target == null) {
                        mutable.value = state.value.copy(busy = true, error = null)
                        OperationTiming.Key.mark("feedback_published")
                    } else {
                        // A targeted write must still belong to the identity that queued it.
                        if (operationAuthority == null || operationAuthority != foregroundIdentity) throw ApiException(409, "IDENTITY_CHANGED")
                        if (!state.value.canWrite || state.value.snapshot == null) throw ApiException(403, "FORBIDDEN")
                        operationPhase(target, OperationPhase.SAVING)
                    }
                    try {
                        block()
                    } finally {
                        if (target == null) mutable.value = state.value.copy(busy = false)
                    }
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown without publishing an error.
                throw error
            } catch (error: Exception) {
                // Only codes of 1 to 80 uppercase letters or underscores are logged.
                if (error is ApiException && error.code.matches(Regex("^[A-Z_]{1,80}$"))) Log.w("QuestUApi", "status=${error.status} code=${error.code}")
                if (target == null || operationAuthority == foregroundIdentity) mutable.value = state.value.copy(error = message(error))
                throw error
            } finally {
                // After an identity change the queued entry is left alone rather than removed from
                // the newer state.
                if (target != null && operationAuthority == foregroundIdentity) synchronized(operationStateLock) {
                    mutable.value = state.value.copy(operations = state.value.operations - target)
                }
                OperationTiming.Key.mark("busy_released")
                // Targeted writes always request a foreground sync; global actions only while
                // foreground sync is running.
                if (target == null) { if (foregroundRunning) foregroundDemand.request() } else foregroundDemand.request()
            }
        }
    }

}
