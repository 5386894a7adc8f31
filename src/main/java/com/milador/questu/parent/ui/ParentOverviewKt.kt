package com.milador.questu.parent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.milador.questu.parent.data.ParentWalletUsage

@Composable private fun ColumnScope.overviewWalletContent(
    geometry: OverviewGeometry,
    usage: ParentWalletUsage?,
    onNavigate: (String) -> Unit,
    heroUsedColor: Color,
    usageNoticeTitle: String?,
    usageNoticeColor: Color,
    showWeeklyGoalSheet: MutableState<Boolean>
) {
    // weight(1f) gives the metric row the column's leftover height, after the optional weekly
    // entry below has taken its own size.
    Row(Modifier.fillMaxWidth().weight(1f), verticalAlignment = Alignment.CenterVertically) {
        // A null usage shows a dash in both metrics instead of a number, so unloaded data never
        // reads as zero minutes.
        DashMetric(
            usage?.availableMinutes?.toString() ?: "—",
            tr("今日可娱乐", "Available today"),
            sheetGreen,
            tr("分", "m"),
            testTag = "available",
            onClick = { onNavigate("entertainment") }
        )
        DashDivider()
        // Only the used metric carries the notice title and colour. Both metrics open the same
        // "entertainment" route.
        DashMetric(
            usage?.todayUsedMinutes?.toString() ?: "—",
            tr("今日已娱乐", "Used today"),
            heroUsedColor,
            tr("分", "m"),
            usageNoticeTitle,
            usageNoticeColor,
            testTag = "used",
            onClick = { onNavigate("entertainment") }
        )
    }
    // The weekly rewards entry is hidden in the compact action layout.
    if (!geometry.compactActions) {
        // Tapping only sets the flag. Whoever holds showWeeklyGoalSheet shows the sheet.
        DashboardEntry(
            tr("本周任务奖励", "Weekly task rewards"), "gift",
            rewardOrange, "weekly",
            onClick = { showWeeklyGoalSheet.value = true }
        )
    }
}
