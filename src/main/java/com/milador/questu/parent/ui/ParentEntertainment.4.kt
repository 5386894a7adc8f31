package com.milador.questu.parent.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

@Composable
private fun EntertainmentLimitSlider(
    value: Int,
    enabled: Boolean,
    modifier: Modifier,
    onChange: (Int) -> Unit,
    onFinish: (Int) -> Unit,
) {
    // Read inside the long-lived gesture coroutines, which are keyed only on enabled, so they
    // always see the latest value and callbacks. onDragEnd reports dragValue, so it gets whatever
    // value the caller last passed back.
    val dragValue = rememberUpdatedState(value)
    val dragChange = rememberUpdatedState(onChange)
    val dragFinish = rememberUpdatedState(onFinish)
    // Maps a position along the track to a limit between 5 and 200 in steps of 5.
    fun quantized(fraction: Float): Int {
        val raw = 5 + fraction * (200 - 5)
        // Snaps to the nearest multiple of 5. For fraction 0.5: raw 102.5, 20.5 rounds to 21,
        // giving 105. The coerce keeps out-of-track positions within 5..200.
        return (raw / 5).roundToInt().coerceIn(1, 40) * 5
    }
    val sliderModifier = modifier
        .height(44.dp)
        .testTag("entertainment.limit")
        .semantics {
            progressBarRangeInfo = ProgressBarRangeInfo(
                current = value.toFloat(),
                range = 5f..200f,
                steps = 38
            )
            if (!enabled) {
                disabled()
            } else {
                // Has no separate end event, so it reports both change and finish.
                setProgress { target ->
                    val next = (target / 5).roundToInt().coerceIn(1, 40) * 5
                    dragChange.value(next)
                    dragFinish.value(next)
                    true
                }
            }
        }
        .pointerInput(enabled) {
            if (enabled) detectTapGestures { pos ->
                dragChange.value(quantized((pos.x - 12.dp.toPx()) / (size.width - 24.dp.toPx()).coerceAtLeast(1f)))
                dragFinish.value(quantized((pos.x - 12.dp.toPx()) / (size.width - 24.dp.toPx()).coerceAtLeast(1f)))
            }
        }
        .pointerInput(enabled) {
            if (enabled) detectHorizontalDragGestures(
                onHorizontalDrag = { change, _ ->
                    change.consume()
                    dragChange.value(quantized((change.position.x - 12.dp.toPx()) / (size.width - 24.dp.toPx()).coerceAtLeast(1f)))
                },
                onDragEnd = { dragFinish.value(dragValue.value) },
            )
        }
    Canvas(sliderModifier) {
        val pad = 12.dp.toPx()
        val y = size.height / 2
        // Value 5 puts the thumb at pad and value 200 puts it at width minus pad.
        val x = pad + (size.width - pad * 2) * (value - 5) / 195f
        drawLine(
            color = border,
            start = Offset(pad, y),
            end = Offset(size.width - pad, y),
            strokeWidth = 4.dp.toPx(),
            cap = StrokeCap.Round
        )
        drawLine(
            color = grass,
            start = Offset(pad, y),
            end = Offset(x, y),
            strokeWidth = 4.dp.toPx(),
            cap = StrokeCap.Round
        )
        // The shadow is drawn 1dp lower and before the thumb, so only its lower rim shows.
        drawCircle(
            Color.Black.copy(alpha = 0.08f),
            radius = pad + 1.dp.toPx(),
            center = Offset(x, y + 1.dp.toPx())
        )
        drawCircle(Color.White, radius = pad, center = Offset(x, y))
    }
}
