/*
 * Double-tap toggles photo zoom: any scale above 1 resets to 1, otherwise it becomes 2, and pan
 * always returns to zero so the image recentres.
 */
package com.milador.questu.parent.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.photoEvidenceTapGestures(
    scale: MutableFloatState,
    pan: MutableState<Offset>,
) = detectTapGestures(
    onDoubleTap = {
        scale.floatValue = if (scale.floatValue > 1f) 1f else 2f
        pan.value = Offset.Zero
    },
)
