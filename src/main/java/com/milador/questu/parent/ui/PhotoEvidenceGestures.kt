/*
 * Runs photo zoom-and-pan handling for each gesture in turn, on the given scale and pan state,
 * restarting after all pointers lift.
 */
package com.milador.questu.parent.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.photoEvidenceGestures(
    scale: MutableFloatState,
    pan: MutableState<Offset>,
) {
    awaitEachGesture {
        photoEvidenceZoomPan(scale, pan)
    }
}
