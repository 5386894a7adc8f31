package com.milador.questu.parent.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.milador.questu.parent.data.ParentState
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import java.util.Locale

@Composable
fun WeeklyTasksSheet(
    state: ParentState,
    childId: String?,
    dismiss: () -> Unit,
    settings: () -> Unit,
) {
    val today = LocalDate.now()
    // Starts on today's ISO weekday (1 = Monday .. 7 = Sunday), the same numbering dailyRewards
    // uses.
    val weekDayState = remember { mutableIntStateOf(today.dayOfWeek.value) }
    // Total reward per weekday (1 = Monday .. 7 = Sunday) from this child's repeating tasks
    val dailyRewards =
        (1..7).map { day ->
            state.tasks
                .filter {
                    it.s("childId") == childId &&
                        it.s("repeatType") != "NONE" &&
                        it.taskOccursOn(day)
                }.sumOf { it.taskRewardOn(day) }
        }
    // previousOrSame keeps today when it is Monday. A Wednesday the 10th gives Monday the 8th.
    val weekStart = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    val plan =
        state.rewardPlans.firstOrNull {
            // A plan matches only if it starts exactly on this week's Monday. Disabled, non-weekly
            // or other-week plans are skipped, and plan is null when none matches.
            it.s("childId") == childId &&
                it.s("periodType") == "WEEKLY" &&
                it.optBoolean("isEnabled") &&
                it.s("periodStartDate").localDate() == weekStart
        }
    OverviewDetailSheet(
        tr("本周任务奖励", "Weekly task rewards"),
        dismiss,
        650.dp,
        "",
        tr("完成", "Done"),
    ) {
        weeklyTasksSheetContent(plan, dismiss, settings, dailyRewards, weekDayState, today, state, childId, weekStart, this)
    }
}

private val weekDays = listOf("一", "二", "三", "四", "五", "六", "日")
/**
 * index is 1-based like DayOfWeek.value. Values outside 1..7 throw IndexOutOfBoundsException.
 */
private fun weeklyDayLabel(index: Int): String =
    if (Locale.getDefault().language == "zh") {
        "周${weekDays[index - 1]}"
    } else {
        listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")[index - 1]
    }
