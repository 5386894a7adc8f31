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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

private val DetailMuted = Color(0xFF819084)

/**
 * Renders one row per day, 1 to 7, where 1 is Monday as in java.time. week must hold at least 7
 * entries, with index 0 for Monday. The selected day is kept in the caller's state, and a value
 * outside 1 to 7 highlights no row.
 */
@Composable
private fun ColumnScope.weeklyTasksSheetContent(state: MutableIntState, week: List<Int>, date: LocalDate) {
    // maxMinutes below is floored at 1. An all-zero week then divides by 1 instead of 0, so every
    // bar is empty rather than NaN wide.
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
                        // Tapping only sets the day, so tapping the selected row again keeps it
                        // selected.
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
                    // DayOfWeek.value uses the same 1 to 7, Monday-first numbering as the loop.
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
                    // For example, 30 minutes with a busiest day of 120 gives 0.25 of the track
                    // width, and the busiest day fills it.
                    val minutes = week[day - 1]
                    val progress = minutes.toFloat() / maxMinutes.toFloat()
                    // Unless selected, days 6 and 7 (Saturday, Sunday) get the amber fill.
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
