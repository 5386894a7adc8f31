package com.milador.questu.parent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.milador.questu.parent.data.ParentState
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

private val OverviewTextStyle = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))

/**
 * Returns null when no live goal matches. When several overlap, the one with the latest
 * effectiveFrom string wins.
 */
fun effectiveGoal(state: ParentState, childID: String?, type: String, date: LocalDate = LocalDate.now()): Int? =
    state.growthGoals
        .filter {
            it.isNull("deletedAt") &&
                it.s("childId") == childID &&
                it.s("goalType") == type
        }
        .filter { goal ->
            val from = goal.s("effectiveFrom").localDate() ?: return@filter false
            val upTo = goal.s("effectiveTo")
            // A non-empty end date that can't be parsed excludes the goal; the end date itself is exclusive.
            from <= date && (upTo.isEmpty() || upTo.localDate()?.let { it > date } == true)
        }
        .maxByOrNull { it.s("effectiveFrom") }
        ?.optInt("value")

/**
 * A stored period's target snapshot takes precedence. Only when no live period matches the
 * computed start does this fall back to the current WEEKLY_DAYS or MONTHLY_DAYS goal.
 */
fun periodGoal(state: ParentState, childID: String?, type: String, date: LocalDate = LocalDate.now()): Int? {
    // Weekly periods start on the Monday on or before the date, so a Sunday maps back six days.
    // Every other type starts on the first of the month.
    val start = if (type == "WEEKLY") {
        date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    } else {
        date.withDayOfMonth(1)
    }
    return state.growthPeriods
        .firstOrNull {
            it.isNull("deletedAt") &&
                it.s("childId") == childID &&
                it.s("periodType") == type &&
                it.s("periodStartDate").localDate() == start
        }
        ?.optInt("targetDaysSnapshot")
        ?: effectiveGoal(state, childID, if (type == "WEEKLY") "WEEKLY_DAYS" else "MONTHLY_DAYS", date)
}

@Composable
private fun DashboardCard(
    title: String,
    symbol: String,
    height: Float,
    id: String,
    tint: Color = green,
    endColor: Color = Color(0xFFF7FBF6),
    trailing: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    val cardModifier = Modifier
        .fillMaxWidth()
        .height(height.dp)
        .testTag("overview.card.$id")
    // Modifier order matters: the shadow comes before the clip so it isn't cut off, the border is
    // drawn over the gradient, and the padding comes last so only the content is inset.
    Column(
        modifier =
            cardModifier
                .questShadow(23.dp, 16.dp, 6.dp, surface = sheetSurface)
                .clip(RoundedCornerShape(23.dp))
                .background(
                    Brush.linearGradient(
                        listOf(
                            sheetSurface,
                            endColor
                        )
                    )
                )
                .border(1.dp, border, RoundedCornerShape(23.dp))
                .padding(horizontal = 13.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The title takes the remaining width so the trailing slot stays at the end.
            DashboardTitle(title, symbol, tint, Modifier.weight(1f))
            trailing?.invoke()
        }
        content()
    }
}
