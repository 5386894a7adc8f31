package com.milador.questu.parent.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milador.questu.parent.data.ParentState
import java.time.YearMonth
import org.json.JSONObject

@Composable
private fun ColumnScope.archiveMonthSummary(
    rewards: Map<String, Long>?,
    growthDays: List<JSONObject>,
    sessions: List<JSONObject>,
    monthState: MutableState<YearMonth>,
    visibleSessionIds: Set<String>,
    goals: List<JSONObject>,
) {
    Text(
        tr("本月总结", "Monthly summary"),
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
    )

    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        archiveMetric(
            tr("本月成长日", "Growth days"),
            growthDays.count {
                // YearMonth.toString() gives yyyy-MM, so this prefix match relies on dateKey
                // starting in that form.
                s(it, "dateKey").startsWith(monthState.value.toString()) &&
                    it.optBoolean("achieved")
            }.toString(),
            unit = tr(" 天", " days"),
            highlighted = true,
            bordered = true,
        )
        archiveMetric(
            tr("本月完成任务", "Completed tasks"),
            sessions.count {
                // A null completion date makes let return null, and == true treats that as not
                // counted. Sessions whose completionId is not visible are also left out.
                archiveCompletionDate(it)?.let {
                        date -> YearMonth.from(date) == monthState.value
                } == true && s(it, "completionId") in visibleSessionIds
            }.toString(),
            unit = tr(" 个", " tasks"),
            highlighted = true,
            bordered = true,
        )
    }

    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The sum is divided by 60 with integer division to give minutes, so 150 becomes 2. A null
        // map shows a dash instead of 0, so unsynced data is not mistaken for no rewards.
        archiveMetric(
            tr("获得娱乐时间", "Reward time earned"),
            rewards?.filterKeys {
                it.startsWith(monthState.value.toString())
            }?.values?.sum()?.div(60)?.toString() ?: "—",
            unit = tr(" 分钟", " min"),
            highlighted = true,
            bordered = true,
        )
        archiveMetric(
            tr("达成周目标", "Weekly goals met"),
            goals.count {
                // A goal is placed in a month only by its period start date, matched against that
                // month's week dates.
                s(
                    it,
                    "periodStartDate",
                ).let(::archiveDate) in archiveMonthWeeks(monthState.value) &&
                    it.optBoolean("hasEverReachedGoal")
            }.toString(),
            unit = tr(" 次", " times"),
            highlighted = true,
            bordered = true,
        )
    }

    if (rewards == null) {
        Text(
            tr("部分奖励入账记录尚未完整同步，请联网刷新。", "Some reward credit records are not fully synced. Refresh online."),
            color = detailMuted, fontSize = 11.sp,
        )
    }
}

@Composable
private fun ColumnScope.archiveWeekSheet(
    monthState: MutableState<YearMonth>,
    state: ParentState,
    childId: String,
    currentWeekState: MutableState<JSONObject?>,
) {
    archiveMonthWeeks(monthState.value).forEach { date ->
        val week = archiveWeek(state, childId, date, currentWeekState.value ?: JSONObject())
        OverviewDetailCard(Modifier.testTag("archive.week.$date")) {
            archiveWeekCard(week, date)
        }
    }
}
