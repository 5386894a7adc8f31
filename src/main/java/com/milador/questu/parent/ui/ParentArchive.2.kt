package com.milador.questu.parent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.YearMonth
import org.json.JSONObject

@Composable
fun CalendarGrid(
    month: YearMonth,
    selected: LocalDate,
    days: List<JSONObject>,
    allowed: (LocalDate) -> Boolean = { it <= LocalDate.now() },
    select: (LocalDate) -> Unit,
) {
    // Header order must match the Monday-first offset below.
    Row(verticalAlignment = Alignment.Top) {
        (1..7).forEach { n ->
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                Text(
                    tr(
                        listOf("一", "二", "三", "四", "五", "六", "日")[n - 1],
                        listOf("M", "T", "W", "T", "F", "S", "S")[n - 1],
                    ),
                    color = Muted,
                    fontSize = 11.sp,
                )
            }
        }
    }
    // DayOfWeek numbers Monday as 1 and Sunday as 7, so this is 0 to 6 blank cells before day 1 in
    // a Monday-first grid; a month starting on Wednesday gets 2.
    val lead = month.atDay(1).dayOfWeek.value - 1
    // 0 marks a blank cell, e.g. 31 days starting on Sunday give 6 + 31 = 37 cells, or six rows.
    val cells = List(lead) { 0 } + (1..month.lengthOfMonth()).toList()
    cells.chunked(7).forEach { w ->
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
        for (i in 0..6) {
            // The last chunk can be shorter than 7; padding with 0 keeps the columns aligned.
            val d = w.getOrNull(i) ?: 0
            val day = if (d == 0) null else month.atDay(d)
            // Matches on the ISO date string; with duplicate keys the first record wins.
            val rec = days.firstOrNull { it.s("dateKey") == day?.toString() }
            val dot =
                when {
                    // Achieved outranks earned time, so this branch must stay first.
                    rec?.optBoolean("achieved") == true -> Green
                    (rec?.optInt("earnedSeconds") ?: 0) > 0 -> RewardOrange
                    else -> Muted
                }
            // Blank cells and days rejected by allowed cannot be clicked.
            Column(
                modifier =
                    Modifier.testTag("archive.day.$day").weight(1f).aspectRatio(.85f)
                        .background(if (day == selected) SoftGreen else Color.Transparent, RoundedCornerShape(12.dp))
                            .border(
                                1.dp,
                                if (day == selected) Green.copy(alpha=.4f) else Color.Transparent,
                                RoundedCornerShape(12.dp)
                            )
                            .clickable(enabled = day != null && allowed(day)) { day?.let(select) },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (day != null) {
                    Text(
                        "$d",
                        color = if (allowed(day)) Ink else Muted.copy(alpha = .4f),
                        fontSize = 14.sp,
                        fontWeight = if (day == selected) FontWeight.Bold else FontWeight.Medium,
                    )
                    Spacer(Modifier.height(5.dp))
                    // Drawn transparent rather than omitted so every day cell has the same height.
                    Box(
                        Modifier.size(5.dp).background(
                            if (rec == null) Color.Transparent else dot,
                            CircleShape
                        )
                    )
                }
            }
        }
    }
    }
}
