package com.milador.questu.parent.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

// Waits for the next foreground boundary of the current state, then reports activity and requests a sync.
internal suspend fun ParentRepository.foregroundSyncLoop(scope: CoroutineScope) {
    // Equal boundaries are dropped; collectLatest cancels a pending delay when the boundary
    // changes.
    state.map(::nextForegroundBoundary).distinctUntilChanged().collectLatest { boundaryAt ->
        val delayMillis = boundaryAt.toEpochMilli() - System.currentTimeMillis()
        delay(delayMillis.coerceAtLeast(1L))
        // Launched in scope so the next boundary cannot cancel the report.
        scope.launch { reportForegroundActivity() }
        foregroundDemand.request(true)
    }
}
