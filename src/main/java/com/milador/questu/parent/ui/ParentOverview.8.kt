package com.milador.questu.parent.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.milador.questu.parent.data.ParentState
import org.json.JSONObject

// Builds the overview's progress card and growth card.
@Composable
private fun ColumnScope.TodayProgressCard(
    geometry: OverviewGeometry,
    completed: Int,
    total: Int,
    showTodayTasks: MutableState<Boolean>
) {
    Row(
        modifier = Modifier.fillMaxWidth().weight(1f), 
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        DashMetric(completed.toString(), tr("已完成", "Completed"), tag = "completed")
        DashDivider()
        // Clamped so that completing more than the total shows 0 remaining, never a negative
        // count.
        DashMetric((total - completed).coerceAtLeast(0).toString(), tr("待完成", "Remaining"), rewardOrange, tag = "remaining")
        DashDivider()
        // A day with no tasks shows 0% instead of dividing by zero. Otherwise the rate is
        // truncated, so 2 of 3 shows 66%, not 67%.
        DashMetric(if (total == 0) "0%" else "${(completed * 100.0 / total).toInt()}%", tr("完成率", "Complete"), tag = "completionRate")
    }
    if (!geometry.compactActions) {
        DashboardEntry(
            tr("查看今日任务详情", "View today's task details"),
            "list.bullet.rectangle",
            weekBlue,
            tag = "today",
            onClick = remember { { showTodayTasks.value = true } })
    }
}

@Composable
private fun ColumnScope.GrowthCard(weeklyCount: Int, state: ParentState, childId: String, monthlyCount: Int, byType: JSONObject?, dailyGoal: Int?) {
    Row(
        modifier = Modifier.fillMaxWidth().weight(1f), 
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        val weeklyGoal = state.periodGoal(childId, "WEEKLY")
        // With no weekly goal set, the metric reads like "3/—".
        DashMetric("$weeklyCount/${weeklyGoal ?: "—"}", tr("本周成长日", "This week"), tag = "weeklyGrowth")
        DashDivider()
        val monthlyGoal = state.periodGoal(childId, "MONTHLY")
        DashMetric("$monthlyCount/${monthlyGoal ?: "—"}", tr("本月成长日", "This month"), weekBlue, tag = "monthlyGrowth")
        DashDivider()
        // A null map or a missing key yields 0 through optInt's default. Seconds round down to
        // whole minutes, so 150 seconds shows as 2.
        val earnedMinutes = byType?.optInt("earnedSeconds")?.div(60) ?: 0
        val growth = todayGrowthPresentation(earnedMinutes, dailyGoal)
        DashMetric(
            growth.value,
            tr("今日成长进度", "Today"),
            rewardOrange,
            unit = tr("分", "m"),
            sub = if (growth.achieved) tr("已达成", "Reached") else null,
            subColor = green,
            highlighted = true,
            tag = "todayGrowth"
        )
    }
}
