/*
 * Applies pinch zoom and drag pan to shared photo state for one gesture, looping over pointer
 * events until no pointer stays pressed.
 */
package com.milador.questu.parent.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.photoEvidenceZoomPan(
    scale: MutableFloatState,
    pan: MutableState<Offset>,
) {
    awaitFirstDown(requireUnconsumed = false)
    do {
        val event = awaitPointerEvent()
        val multiTouch = event.changes.count { it.pressed } > 1
        // Single-finger drags act only when zoomed in, leaving them unconsumed at scale 1; scale
        // stays within 1 to 5.
        if (multiTouch || scale.floatValue > 1f) {
            scale.floatValue = (scale.floatValue * event.calculateZoom()).coerceIn(1f, 5f)
            val next = pan.value + event.calculatePan()
            // Pan is bounded by half the extra size; e.g. width 400 at scale 2 allows x from -200
            // to 200.
            val maxX = (size.width * (scale.floatValue - 1f)) / 2f
            val maxY = (size.height * (scale.floatValue - 1f)) / 2f
            pan.value =
                Offset(
                    next.x.coerceIn(-maxX, maxX),
                    next.y.coerceIn(-maxY, maxY),
                )
            event.changes.forEach { it.consume() }
        }
    } while (event.changes.any { it.pressed })
}
