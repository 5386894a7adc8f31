/*
 * Builds a bottom sheet for one child that shows this week's per-weekday totals from the child's
 * repeating tasks and the child's enabled weekly reward plan. WeeklyTasksSheet computes the seven
 * daily totals and looks up the plan whose start date is this week's Monday. It then passes both,
 * with a remembered selected-day state, to WeeklyTasksSheetContent inside OverviewDetailSheet.
 * WeeklyTasksDayDetails draws one clickable row per weekday with a bar scaled to the list's
 * largest value. Tapping a row writes that day number into the shared MutableIntState, so the
 * caller sees the selection.
 */
package com.milador.questu.parent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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
    onSetReward: () -> Unit,
) {
    // Read once per composition and used for the default selection, the week start and the "Today"
    // marker, so all three agree.
    val today = LocalDate.now()
    // remember keeps the user's choice across recompositions. The initial value is the ISO day
    // number from 1 to 7, so a Wednesday starts with 3 selected.
    val weekDayState = remember { mutableIntStateOf(today.dayOfWeek.value) }
    // Total reward per weekday (1 = Monday .. 7 = Sunday) from this child's repeating tasks
    val dailyRewards =
        (1..7).map { day ->
            state.tasks
                .filter {
                    // Tasks whose repeatType is NONE are dropped, so one-off tasks never count. A
                    // day with no matching task sums to 0.
                    it.s("childId") == childId &&
                        it.s("repeatType") != "NONE" &&
                        taskOccursOn(it, day)
                }.sumOf { taskRewardOn(it, day) }
        }
    // previousOrSame returns today itself on a Monday. On a Sunday it steps back six days to that
    // week's Monday.
    val weekStart = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    val plan =
        state.rewardPlans.firstOrNull {
            // Only the first plan matching all four conditions is used. If none matches, plan is
            // null, and plans starting in any other week are ignored.
            it.s("childId") == childId &&
                it.s("periodType") == "WEEKLY" &&
                it.optBoolean("isEnabled") &&
                localDate(it.s("periodStartDate")) == weekStart
        }
    OverviewDetailSheet(
        tr("本周任务奖励", "Weekly task rewards"),
        dismiss,
        650.dp,
        "",
        tr("完成", "Done"),
    ) {
        // today and weekStart are passed down so the content works from the same dates computed
        // here.
        WeeklyTasksSheetContent(plan, dismiss, onSetReward, dailyRewards, weekDayState, today, state, childId, weekStart)
    }
}

/**
 * Index 0 is Monday, so a 1-based day number maps here after subtracting 1.
 */
private val weekDays = listOf("一", "二", "三", "四", "五", "六", "日")
/**
 * index must be 1 to 7, because anything else throws IndexOutOfBoundsException. Chinese labels are
 * used only when the default locale's language is zh.
 */
internal fun dayLabel(index: Int): String =
    if (Locale.getDefault().language == "zh") {
        "周${weekDays[index - 1]}"
    } else {
        listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")[index - 1]
    }

@Composable
internal fun ColumnScope.WeeklyTasksDayDetails(state: MutableIntState, week: List<Int>, date: LocalDate) {
    // The delegated var writes straight into the caller's MutableIntState, so a tap updates shared
    // state rather than local state.
    var selectedDay by state
    // Bars are scaled against the busiest day of the week.
    val maxMinutes = week.maxOrNull()?.coerceAtLeast(1) ?: 1

    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(tr("本周每日可得", "Daily task rewards"), fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
        Text(tr("选择日期查看", "Select a day"), color = DetailMuted, fontSize = 12.sp)
    }

    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        (1..7).forEach { day ->
            val selected = selectedDay == day
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 40.dp)
                    .background(if (selected) Color(0xFFE8F7ED) else Color.Transparent, RoundedCornerShape(12.dp))
                    .border(1.dp, if (selected) Color(0xFFBCE6CB) else Color.Transparent, RoundedCornerShape(12.dp))
                    .clickable {
                        selectedDay = day
                    }
                    .padding(horizontal = 8.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(
                    Modifier.width(80.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(dayLabel(day), fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
                    // The marker compares ISO day numbers, so it appears on exactly one row.
                    if (day == date.dayOfWeek.value) {
                        Text(tr("今天", "Today"), color = sheetGreen, fontSize = 10.sp)
                    }
                }
                Box(
                    Modifier
                        .weight(1f)
                        .height(9.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Color(0xFFEDF1EA)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // week needs at least seven entries, since day 1 reads index 0 and day 7 reads
                    // index 6.
                    val minutes = week[day - 1]
                    val progress = minutes.toFloat() / maxMinutes.toFloat()
                    Box(
                        Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(progress)
                            .background(if (selected) sheetGreen else if (day >= 6) Color(0xFFEAC18A) else Color(0xFF9ED9B0), RoundedCornerShape(50)),
                    )
                }
                Text(
                    "${week[day - 1]} ${tr("分钟", "min")}",
                    modifier = Modifier.widthIn(min = 57.dp),
                    fontWeight = FontWeight.Bold,
                    fontSize = 13.sp,
                    textAlign = TextAlign.End,
                )
            }
        }
    }
}

// State setters used by the overview and sheet composables.
private fun selectWeeklyTaskIndex(next: Int, weeklyTaskIndexState: MutableIntState) {
    // Forwards to setWeeklyTaskIndex with the argument order swapped.
    setWeeklyTaskIndex(weeklyTaskIndexState, next)
}

private fun setWeeklyTaskIndex(weeklyTaskIndexState: MutableIntState, value: Int) {
    weeklyTaskIndexState.intValue = value
}

private fun setTodayTaskText(todayTaskTextState: MutableState<String>, value: String) {
    todayTaskTextState.value = value
}

/**
 * Unwraps the Dp held in the state to its raw Float dp value.
 */
private fun dpValue(sheetMaxHeight: State<Dp>): Float = sheetMaxHeight.value.value

private fun setTodayTaskIndex(todayTaskIndexState: MutableIntState, value: Int) {
    todayTaskIndexState.intValue = value
}
