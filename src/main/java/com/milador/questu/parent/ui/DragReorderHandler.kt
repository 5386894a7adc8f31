/*
 * Turns a long press followed by a vertical drag into step-by-step reorder calls, then commits or
 * drops a draft order when the gesture ends. The handler shares the `draft` state with its caller:
 * release hands the draft to the current move callback, and cancel clears it. The move callback
 * and scope are read through `State` objects, so release uses the values current at that moment.
 */
package com.milador.questu.parent.ui

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/**
 * Long-press vertical drag: every 60 dp of drag calls [reorder] with the direction;
 * on release the draft order is committed if moving is allowed, on cancel the draft is dropped.
 */
private class DragReorderHandler(
    private val canMove: State<Boolean>,
    private val draft: MutableState<List<String>?>,
    private val latestMove: State<(List<String>, Int) -> Unit>,
    private val latestScope: State<Int>,
    private val density: Density,
    private val reorder: (Int, Boolean) -> Boolean,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Drag distance since the last reorder step; it is shared by all the gesture callbacks
        // below.
        var dragY = 0f
        // The callbacks run only after a long press, so a short scroll never reorders.
        detectDragGesturesAfterLongPress(
            onDragStart = { dragY = 0f },
            onDrag = { change, amount ->
                change.consume()
                dragY += amount.y
                val threshold = with(density) { 60.dp.toPx() }
                if (abs(dragY) > threshold) {
                    // For example, at density 2 the threshold is 120 px, so drags of 70 and 60 px
                    // sum to 130 and trigger a downward step; the Boolean result is ignored.
                    reorder(if (dragY > 0f) 1 else -1, false)
                    // Resetting discards any overshoot, so each step needs a full threshold of
                    // fresh movement.
                    dragY = 0f
                }
            },
            onDragEnd = {
                if (canMove.value) draft.value?.let { ids -> latestMove.value(ids, latestScope.value) }
                dragY = 0f
            },
            onDragCancel = { draft.value = null },
        )
    }
}
