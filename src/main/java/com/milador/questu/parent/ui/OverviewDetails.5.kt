package com.milador.questu.parent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milador.questu.parent.data.ParentState
import org.json.JSONObject
import java.time.LocalDate

private val DetailMuted = Color(0xFF819084)

// Content of the weekly tasks sheet: selected day summary, day card, weekly reward box and footnote.
@Composable
private fun ColumnScope.WeeklyTasksSheetContent(
  reward: JSONObject?,
  onClose: () -> Unit,
  onSetReward: () -> Unit,
  taskDays: List<Int?>,
  selectedDay: MutableIntState,
  weekEnd: LocalDate,
  state: ParentState,
  childId: String,
  weekStart: LocalDate,
) {
  Row(
    Modifier.fillMaxWidth()
      .background(Color(0xFFE3F5E8), RoundedCornerShape(20.dp))
      .border(1.dp, Color(0xFFD2E8D4), RoundedCornerShape(20.dp))
      .padding(14.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
      Text(
        dayLabel(selectedDay.intValue) + tr(" · 最多可得", " · Maximum reward"),
        color = Color(0xFF638473),
        fontSize = 12.sp,
      )
      // selectedDay is 1-based, so day 1 reads index 0. It must stay within 1..taskDays.size, or
      // this throws IndexOutOfBoundsException.
      val minutes = taskDays[selectedDay.intValue - 1]
      Text("$minutes ${tr("分钟", "min")}", color = Color(0xFF119A52), fontSize = 30.sp, fontWeight = FontWeight.Bold)
    }
    Box(
      Modifier.size(44.dp).background(Color(0xFFC8EFD8), RoundedCornerShape(15.dp)),
      contentAlignment = Alignment.Center,
    ) {
      OverviewIcon("gift", 23.dp, SheetGreen)
    }
  }
  OverviewDetailCard(padding = 12.dp) {
    WeeklyTasksDayDetails(selectedDay, taskDays, weekEnd)
  }
  Column(
    Modifier.fillMaxWidth()
      .background(Color(0xFFFFF3E4), RoundedCornerShape(17.dp))
      // Without a reward the box is tappable and runs both callbacks.
      .then(
        if (reward == null) {
          Modifier.clickable {
            onClose()
            onSetReward()
          }
        } else {
          Modifier
        },
      )
      .padding(12.dp),
    verticalArrangement = Arrangement.spacedBy(6.dp),
  ) {
    Row(
      Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text(
        tr("周奖励：", "Weekly reward: ") + (reward?.s("title") ?: tr("本周未设置奖励", "No reward set")),
        modifier = Modifier.weight(1f),
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
      )
      // This hint appears only in the no-reward case, the same case where the box is tappable, so
      // it never shows on a box that ignores taps.
      if (reward == null) {
        Text(tr("去设置 ›", "Set up ›"), color = SheetGreen, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
      }
    }
    // The growth-day tally is computed and shown only once a reward exists.
    if (reward != null) {
      // Achieved growth days of this child between week start and week end.
      val growthDays = state.growthDays.count {
        // Date keys are compared as strings. This matches date order only because
        // LocalDate.toString() gives ISO yyyy-MM-dd and the keys are assumed to use the same
        // format. Both ends are inclusive, so a key equal to weekStart or weekEnd counts.
        it.s("childId") == childId && it.optBoolean("achieved") &&
          it.s("dateKey") >= weekStart.toString() && it.s("dateKey") <= weekEnd.toString()
      }
      // A null goal shows as "—", so the line reads e.g. "3/—".
      val goal = periodGoal(state, childId, "WEEKLY")
      Text(
        tr("本周成长日：$growthDays/${goal ?: "—"}", "Growth days: $growthDays/${goal ?: "—"}"),
        color = DetailMuted,
        fontSize = 13.sp,
      )
    }
  }
  Text(
    tr("展示各天任务最多可得时间，不代表实际获得或使用。", "Maximum task rewards per day, not actual earnings or usage."),
    color = DetailMuted,
    fontSize = 11.sp,
  )
}
