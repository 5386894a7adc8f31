package com.milador.questu.parent.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milador.questu.parent.data.EntertainmentRuleRisk
import com.milador.questu.parent.data.EntertainmentRulesValues
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Locale

private fun onLimitIndexChange(
    index: Int,
    selectedIndex: MutableIntState,
) {
    selectedIndex.intValue = index
}

private fun updateLimit(
    currentRules: MutableState<EntertainmentRulesValues?>,
    applyRules: (EntertainmentRulesValues, Boolean) -> Unit,
    selectedIndex: MutableIntState,
    minutes: Int,
) {
    // Edits are dropped while no rules are loaded.
    val rules = currentRules.value ?: return
    applyRules(
        rules.copy(
            limits =
                rules.limits.toMutableList().also {
                    // The selected index must be within limits, or this throws.
                    it[selectedIndex.intValue] = minutes
                },
        ),
        false,
    )
}

private fun launchSave(
    scope: CoroutineScope,
    onRulesChanged: (EntertainmentRulesValues) -> Unit,
    pendingRules: MutableState<EntertainmentRulesValues?>,
    pendingRisk: MutableState<EntertainmentRuleRisk?>,
    isConfirming: State<Boolean>,
    pendingError: MutableState<String?>,
) {
    // The save runs in the caller's scope and stops if that scope is cancelled.
    scope.launch {
        saveRules(onRulesChanged, pendingRules, pendingRisk, isConfirming, pendingError)
    }
}

private fun confirmChange(
    onRulesChanged: (EntertainmentRulesValues, Boolean) -> Unit,
    updateKind: String,
    values: EntertainmentRulesValues,
    pendingError: MutableState<String?>,
    isConfirming: State<Boolean>,
    restMinutes: Int,
) {
    pendingError.value = null
    // The error is cleared either way, but the change is only forwarded while confirming. Any kind
    // other than "start" sets restEnd.
    if (isConfirming.value) {
        onRulesChanged(
            when (updateKind) {
                "start" -> values.copy(restStart = restMinutes)
                else -> values.copy(restEnd = restMinutes)
            },
            true,
        )
    }
}

private fun applyRules(
    confirmed: EntertainmentRulesValues,
    pendingRules: MutableState<EntertainmentRulesValues?>,
    pendingRisk: MutableState<EntertainmentRuleRisk?>,
    currentRules: MutableState<EntertainmentRulesValues?>,
) {
    // A confirmed change replaces any pending change and its risk.
    pendingRules.value = null
    pendingRisk.value = null
    currentRules.value = confirmed
}

private fun submitPending(
    onRulesChanged: (EntertainmentRulesValues) -> Unit,
    pendingRules: MutableState<EntertainmentRulesValues?>,
    pendingRisk: MutableState<EntertainmentRuleRisk?>,
) {
    val values = pendingRules.value
    // Both pending values are cleared before the callback, so one pending change is submitted at
    // most once.
    pendingRules.value = null
    pendingRisk.value = null
    if (values != null) {
        onRulesChanged(values)
    }
}

@Composable
private fun EntertainmentToggle(
    title: String,
    tag: String,
    checked: Boolean,
    enabled: Boolean,
    change: (Boolean) -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        // A zero minimum touch size stops the Switch from being padded past its 32dp height.
        CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
            Switch(
                checked = checked,
                onCheckedChange = change,
                enabled = enabled,
                colors =
                    SwitchDefaults.colors(
                        checkedThumbColor = Color.White,
                        checkedTrackColor = grass,
                    ),
                modifier = Modifier.height(32.dp).testTag("entertainment.$tag"),
            )
        }
    }
}

/**
 * Converts minutes to a zero-padded clock string, e.g. 90 gives "01:30"; hours are not wrapped, so
 * 1500 gives "25:00". Locale.ROOT keeps the digits ASCII on every device locale.
 */
private fun Int.entertainmentTime(): String = "%02d:%02d".format(Locale.ROOT, this / 60, this % 60)
