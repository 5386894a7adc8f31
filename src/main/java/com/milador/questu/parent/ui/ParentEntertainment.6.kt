package com.milador.questu.parent.ui

import android.content.Context
import android.widget.NumberPicker
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.util.Locale
import kotlin.math.roundToInt

// This file holds one part of the ParentEntertainment screen: a scrolling number wheel
// and small state helpers that the rest of the screen's code calls.

@Composable
private fun EntertainmentWheel(
    tag: String,
    value: Int,
    maximum: Int,
    modifier: Modifier,
    change: (Int) -> Unit
) {
    // Lets the remembered picker listener and accessibility action call the latest callback
    // without rebuilding the picker.
    val state = rememberUpdatedState(change)
    val sized = modifier.height(176.dp).testTag("entertainment.wheel." + tag)
    // Exposes the wheel as an adjustable progress value for accessibility services
    val semanticsBlock = remember(value, maximum, state) {
        { receiver: androidx.compose.ui.semantics.SemanticsPropertyReceiver ->
            receiver.progressBarRangeInfo =
                ProgressBarRangeInfo(value.toFloat(), 0f..maximum.toFloat(), maximum - 1)
            // Accessibility targets are rounded and clamped, so 7.6 becomes 8 and 75 with maximum
            // 59 becomes 59.
            receiver.setProgress { target ->
                state.value(target.roundToInt().coerceIn(0, maximum))
                true
            }
        }
    }
    val tagged = sized.semantics(properties = semanticsBlock)
    val pickerFactory = remember(maximum, state) {
        { context: Context ->
            NumberPicker(context).apply {
                minValue = 0
                maxValue = maximum
                wrapSelectorWheel = true
                // Locale.ROOT keeps ASCII digits whatever the device locale; 5 shows as "05".
                setFormatter { value -> "%02d".format(Locale.ROOT, value) }
                setOnValueChangedListener { _, _, newValue -> state.value(newValue) }
            }
        }
    }
    // Re-applies the value whenever it changes, keeping the wheel in step with state changed
    // elsewhere.
    val pickerUpdate = remember(value) {
        { picker: NumberPicker -> picker.value = value }
    }
    AndroidView(pickerFactory, tagged, pickerUpdate)
}

private fun hourOf(state: MutableIntState): Int = state.intValue

private fun minuteOf(state: MutableIntState): Int = state.intValue

/**
 * Passes the total in minutes: 2 hours and 30 minutes give 150.
 */
private fun confirmTime(
    function: (Int) -> Unit,
    hours: MutableIntState,
    minutes: MutableIntState
): Unit = function(
    hourOf(hours) * 60 +
        minuteOf(minutes)
)
