package com.milador.questu.parent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milador.questu.parent.data.ParentRepository
import com.milador.questu.parent.data.ParentState
import org.json.JSONObject
import java.time.LocalDate
import java.time.YearMonth

/** Body of a week's detail card: date range, growth days against the target, and completed tasks. */
@Composable
private fun ColumnScope.ArchiveWeekDetail(data: ArchiveWeekData, date: LocalDate) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(archiveWeekRange(date), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        if (data.current) {
            Text(
                tr("本周", "This week"),
                modifier = Modifier
                    .background(softGreen, RoundedCornerShape(50))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                color = sheetGreen,
                fontSize = 11.sp,
            )
        }
    }
    Row {
        // Shows "3 / 5" when a target exists, or just "3" when the target is null.
        ArchiveMetric(
            tr("成长日", "Growth days"),
            "${data.growthDays}" + (data.target?.let { " / $it" } ?: ""),
            fill = true,
        )
        ArchiveMetric(
            tr("完成任务", "Completed tasks"),
            data.completed.toString(),
            fill = true,
        )
    }
    // Progress bar only when a positive weekly target exists.
    data.target?.takeIf { it > 0 }?.let { target ->
        Box(
            Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(RoundedCornerShape(50))
                .background(border),
        ) {
            // The fill fraction is growth days over target, clamped to 0..1: 3 of 5 days fills
            // 60%, and 7 of 5 fills the whole bar. The positive-target check above keeps this from
            // dividing by zero.
            Box(
                Modifier
                    .fillMaxWidth((data.growthDays.toFloat() / target).coerceIn(0f, 1f))
                    .fillMaxHeight()
                    .background(sheetGreen),
            )
        }
    }
    // This uses the stored reached flag rather than comparing growth days to the target, so it can
    // show even without a progress bar.
    if (data.reached) {
        Text(
            tr("✓ 曾达成周目标", "✓ Weekly goal reached"),
            color = sheetGreen,
            fontSize = 12.sp,
        )
    }
}

/** Body of the reward history sheet: one card per family reward record of the selected month. */
@Composable
private fun ColumnScope.ArchiveRewardHistory(
    state: ParentState,
    childId: String,
    monthState: MutableState<YearMonth>,
    historyState: MutableState<JSONObject>,
    repo: ParentRepository,
) {
    val month = monthState.value
    // Reading both state values here makes this body recompose when the month or the history
    // changes.
    for (row in familyRewardHistory(state, childId, month, historyState.value)) {
        FamilyRewardHistoryCard(row, repo)
    }
}

@Composable
fun archiveWeekRange(start: LocalDate): String {
    // The range covers seven days including the start, shown as month/day without a year, so it
    // can cross months: a start of Jan 29 gives "1/29 - 2/4".
    return "${start.month.value}/${start.dayOfMonth} - ${start.plusDays(6).month.value}/${start.plusDays(6).dayOfMonth}"
}
