package com.milador.questu.parent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milador.questu.parent.data.ParentState
import com.milador.questu.parent.data.parentWalletUsage
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject

/**
 * Renders one day of a child's archive. Today uses the live state; any other date uses that date's
 * wallet, evaluated as of its last second.
 */
@Composable
private fun ColumnScope.archiveDayContent(
    progress: JSONObject?,
    parentState: ParentState,
    childId: String,
    wallet: JSONObject?,
    completedCount: Int,
    selectedDate: MutableState<LocalDate>,
    totalCount: Int?,
    records: List<JSONObject>,
    pendingCount: Int,
    detailsOpen: MutableState<Boolean>,
    earnedByDate: Map<String, Long>?,
) {
    // The achieved flag takes precedence over earned time, so a met goal never shows the
    // "recorded" text.
    val met = progress?.optBoolean("achieved") == true
    val grew = (progress?.optInt("earnedSeconds") ?: 0) > 0
    val summary = when { met -> tr("已达成今日成长目标", "Daily growth goal reached")
        grew -> tr("有成长记录，未达成今日目标", "Growth recorded; goal not yet reached")
        else -> tr("今天尚无成长记录", "No growth recorded today") }
    Text(summary, color = green, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.background(softGreen, RoundedCornerShape(50)).padding(horizontal = 12.dp, vertical = 5.dp))
    Row(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(16.dp)), verticalAlignment = Alignment.Top) {
        // Seconds are floored to whole minutes, e.g. 119 earned seconds shows 1. The goal falls
        // back from the day's progress to the effective daily setting, then to a dash.
        ArchiveMetric(tr("成长进度", "Growth progress"), "${(progress?.optInt("earnedSeconds") ?: 0) / 60}",
            green, " / ${progress?.optInt("goalMinutes") ?: effectiveGoal(parentState, childId, "DAILY_MINUTES", selectedDate.value) ?: "—"} ${tr("分钟", "min")}")
        ArchiveMetric(tr("完成任务", "Completed tasks"), "$completedCount", weekBlue, tr(" 个", " tasks"))
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(tr("任务摘要", "Task summary"), fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text(tr("共 ${totalCount ?: records.size} 条", "${totalCount ?: records.size} records"), color = detailMuted, fontSize = 12.sp)
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(tr("已完成 $completedCount 个", "$completedCount completed"), fontSize = 12.sp)
        // Clamped so overlapping counts never show a negative, e.g. 5 total, 3 completed and 4
        // pending gives 0. Without a total the value shows a dash.
        val remaining = totalCount?.let { (it - completedCount - pendingCount).coerceAtLeast(0) }
        Text(tr("未完成 ${remaining ?: "—"} 个", "${remaining ?: "—"} incomplete"), fontSize = 12.sp)
        Text(tr("待审核 $pendingCount 个", "$pendingCount pending"), fontSize = 12.sp)
    }
    Row(Modifier.fillMaxWidth().heightIn(min = 32.dp).background(greenSurface, RoundedCornerShape(14.dp))
        .clickable { detailsOpen.value = true }.padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        QuestIcon("list.bullet.rectangle", size = 15.dp, tint = green)
        Spacer(Modifier.width(7.dp))
        Text(tr("查看全部任务详情", "View all task details"), color = green, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
    Text(tr("娱乐时间", "Reward time"), fontSize = 15.sp, fontWeight = FontWeight.Bold)
    // For a past day, usage is computed from that day's wallet data as of the end of the day.
    val rowSnapshot = parentState.snapshot?.let { JSONObject(it.toString()).put("domainEntities", JSONObject(wallet?.toString() ?: "{}").put("childEntertainmentPolicies", it.optJSONObject("domainEntities")?.optJSONArray("childEntertainmentPolicies"))) }
    val rowState = if (selectedDate.value == LocalDate.now()) parentState else parentState.copy(snapshot = rowSnapshot)
    // 23:59:59 in the device's zone, so usage covers the whole selected day.
    val rowNow = if (selectedDate.value == LocalDate.now()) Instant.now() else selectedDate.value.atTime(23, 59, 59).atZone(ZoneId.systemDefault()).toInstant()
    val daily = parentWalletUsage(rowState, childId, rowNow)
    // Debits are negative, so each is negated and floored at zero. distinctBy keeps only the first
    // entry per key, so repeated records count once. The total is floored to minutes: 150 seconds
    // gives 2.
    val expired = wallet?.optJSONArray("walletTransactions")?.asRows()?.filter {
        it.s("transactionType") == "EXPIRATION_DEBIT" && it.s("attributionDateKey") == selectedDate.value.toString()
    }?.distinctBy { it.s("sourceId", it.s("timeWalletTransactionId")) }?.sumOf { (-it.optLong("amountSeconds")).coerceAtLeast(0L) }
        ?.let { it / 60 }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // Keys are ISO dates. A day with no entry counts as 0, while a missing map shows a dash.
        ArchiveMetric(tr("当天获得", "Earned"), earnedByDate?.let { (it.getOrDefault(selectedDate.value.toString(), 0L) / 60).toString() } ?: "—", green, tr(" 分钟", "m"), highlighted = true)
        ArchiveMetric(tr("当天使用", "Used"), daily?.todayUsedMinutes?.toString() ?: "—", rewardOrange, tr(" 分钟", "m"), highlighted = true)
        ArchiveMetric(tr("到期未使用", "Expired"), if (selectedDate.value == LocalDate.now()) tr("未结束", "Open") else expired?.toString() ?: "—", weekBlue, highlighted = true)
    }
    if (selectedDate.value == LocalDate.now()) Text(tr("今天尚未结束。未使用的娱乐时间按家庭现有规则在当天结束时清算。", "Today is still in progress. Unused reward time follows your family's existing end-of-day rules."), color = detailMuted, fontSize = 11.sp)
}
