/*
 * Shows a child's reward records in a bottom sheet with two tabs: records awaiting fulfillment,
 * and a month-by-month history. While the history tab is open, the sheet loads that month's
 * archive from the repository. It then merges the archive with the live records from ParentState,
 * keeping one revision of each record. Picking a record swaps the list for a detail view, and a
 * pending record there gets a button that hands it to fulfill. FamilyRewardHistoryCard draws one
 * history row and is clickable only when the row carries a record.
 */
package com.milador.questu.parent.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.milador.questu.parent.data.OperationKey
import com.milador.questu.parent.data.ParentRepository
import com.milador.questu.parent.data.ParentState

import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException

import org.json.JSONObject

@Composable
fun RewardRecordsSheet(
    state: ParentState, childId: String?, repository: ParentRepository, dismiss: () -> Unit, fulfill: (JSONObject) -> Unit
) {
    // The sheet opens on the history tab when this child has no pending records. The check runs
    // only on first composition and whenever childId changes.
    var history by remember(childId) {
        mutableStateOf(state.rewardRecords.none { it.s("childId") == childId && it.s("status") == "UNLOCKED_PENDING_FULFILLMENT" })
    }
    var month by remember(childId) { mutableStateOf(YearMonth.now()) }
    // Both values are keyed on month and childId, so changing either resets them to null and false
    // before the effect below loads again.
    var archive by remember(month, childId) { mutableStateOf<JSONObject?>(null) }
    var failed by remember(month, childId) { mutableStateOf(false) }
    var selectedId by remember(childId) { mutableStateOf<String?>(null) }

    // The load runs again when the tab, month or child changes, or after a new sync moves
    // lastSyncedAt. Offline snapshots and a null child skip it and leave any earlier archive in
    // place.
    LaunchedEffect(history, month, childId, state.lastSyncedAt) {
        if (history && childId != null && !state.isOfflineSnapshot) {
            try {
                // The range runs from day 1 of the month to day 1 of the next month, so the second
                // bound is exclusive. For December, plusMonths rolls over to January of the next
                // year.
                archive = repository.loadArchive(childId, month.atDay(1).toString(), month.plusMonths(1).atDay(1).toString())
                failed = false
            } catch (e: CancellationException) {
                // Cancellation is rethrown because a key change cancels the running load, and that
                // must not be shown as a failure.
                throw e
            } catch (e: Exception) {
                // On failure the archive is not touched, so it stays null after a month or child
                // reset.
                failed = true
            }
        }
    }

    val liveRecords = state.rewardRecords
    // A missing archive or a missing entity block gives an empty list, so only live records are
    // used.
    val loadedRecords = archive?.optJSONObject("domainEntities")?.rows("familyRewardRecords").orEmpty()
    val familyId = state.family?.s("familyId")
    // Keep only the highest revision of each reward record
    val current = archiveScoped(liveRecords + loadedRecords, childId, familyId)
        .groupBy { it.s("familyRewardRecordId") }.map { it.value.maxBy { record -> record.optInt("revision") } }
    // The selection is looked up again by id on every composition. A newer revision therefore
    // replaces the one shown, and if the id disappears the sheet falls back to the list.
    val selected = current.firstOrNull { it.s("familyRewardRecordId") == selectedId }
    // 0 pending records gives 170, raised to 240. 2 give 370. Four or more give 570.
    val pendingHeight = (170 + current.count { it.s("status") == "UNLOCKED_PENDING_FULFILLMENT" }.coerceAtMost(4) * 100).coerceIn(240, 650).dp
    OverviewDetailSheet(
        title = when {
            selected != null -> tr("奖励详情", "Reward details")
            history -> tr("奖励记录", "Reward records")
            else -> tr("待兑现", "Awaiting fulfillment")
        },
        dismiss = dismiss,
        height = if (selected != null || history) 650.dp else pendingHeight,
        leading = if (selected == null) tr("关闭", "Close") else tr("返回", "Back"),
        back = if (selected == null) null else { { selectedId = null } },
        footer = if (selected != null && selected.s("status") == "UNLOCKED_PENDING_FULFILLMENT") {
            { Primary(tr("确认已兑现", "Mark fulfilled"), state.canWrite && !state.blocked(OperationKey.fulfillment(selected.s("familyRewardRecordId")))) { fulfill(selected) } }
        } else null
    ) {
        // The lambda renders the animated target `reward`, not `selected`, so outgoing content
        // keeps showing the value it had during the transition.
        AnimatedContent(selected, label = "reward record navigation") { reward ->
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                if (reward != null) {
                    val recordId = reward.s("familyRewardRecordId")
                    OperationFeedback(state, OperationKey.fulfillment(recordId))
                    RewardDetailContent(reward, repository, true, reward.s("status"), rewardPeriodLabel(reward))
                } else {
                    // Index 0 is the pending tab and index 1 is history, and choosing one sets
                    // history to match.
                    Segmented(listOf(tr("待兑现", "Awaiting fulfillment"), tr("奖励记录", "Reward records")), if (history) 1 else 0, true) { history = it == 1 }
                    if (history) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            IconButton(onClick = { month = month.minusMonths(1) }, modifier = Modifier.testTag("reward.history.previous")) { QuestIcon("chevron.left", Modifier, 15.dp, detailMuted) }
                            Text("${month.year}${tr("年", " / ")}${month.monthValue}${tr("月", "")}", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                            // Forward paging stops at the current month, so future months cannot
                            // be browsed.
                            IconButton(onClick = { month = month.plusMonths(1) }, enabled = month < YearMonth.now()) { QuestIcon("chevron.right", Modifier, 15.dp, detailMuted) }
                        }
                        // The error line sits above the rows. The rows are still built, with
                        // archive possibly null.
                        if (failed) Text(tr("完整记录尚未读取成功，请联网后重新打开。", "Full history could not be loaded. Reopen online."), color = rewardOrange, fontSize = 12.sp)
                        // Only rows backed by a record get a click handler that opens the detail
                        // view.
                        familyRewardHistory(state, childId, month, archive).forEach { row ->
                            FamilyRewardHistoryCard(row, repository, row.record?.let { { selectedId = it.s("familyRewardRecordId") } })
                        }
                    } else {
                        // In this branch history is false, so the filter keeps only pending
                        // records. They are ordered newest first by comparing unlockedAt as
                        // strings.
                        val records = current.filter { (it.s("status") == "UNLOCKED_PENDING_FULFILLMENT") != history }
                            .sortedByDescending { it.s("unlockedAt") }
                        if (records.isEmpty()) Text(if (history) tr("暂无奖励记录", "No reward records yet") else tr("暂无待兑现奖励", "No rewards awaiting fulfillment"), color = detailMuted, fontSize = 13.sp)
                        records.forEach { item -> val recordId = item.s("familyRewardRecordId")
                            Row(
                                Modifier.fillMaxWidth().questShadow(22.dp, 16.dp, 6.dp, color = sheetSurface).clip(RoundedCornerShape(22.dp)).background(sheetSurface)
                                    .border(1.dp, border, RoundedCornerShape(22.dp))
                                    .clickable { selectedId = recordId }.padding(13.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically
                            ) {
                                RewardArtwork(item, repository, Modifier.width(96.dp).height(67.dp), snapshot = true)
                                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    Text(item.s("titleSnapshot"), fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 2)
                                    // The end date is exclusive, so one day is taken off for
                                    // display. A period from one Monday to the next is shown as
                                    // Monday to Sunday.
                                    val start = localDate(item.s("periodStartDate")); val end = localDate(item.s("periodEndDate"))?.minusDays(1)
                                    // Monthly rewards show the start month and weekly rewards show
                                    // the start-to-end range. A date that cannot be parsed shows
                                    // as "—".
                                    Text(if (item.s("periodType") == "MONTHLY") tr("月奖励 · ", "Monthly reward · ") + (start?.format(DateTimeFormatter.ofPattern(tr("yyyy年M月", "MMM yyyy"), Locale.getDefault())) ?: "—") else tr("周奖励 · ", "Weekly reward · ") + if (start != null && end != null) "${start.format(DateTimeFormatter.ofPattern(tr("M月d日", "MMM d"), Locale.getDefault()))}–${end.format(DateTimeFormatter.ofPattern(tr("M月d日", "MMM d"), Locale.getDefault()))}" else "—", color = detailMuted, fontSize = 12.sp)
                                    // Any status other than FULFILLED or EXPIRED is labelled as
                                    // awaiting fulfillment.
                                    val label = when (item.s("status")) { "FULFILLED" -> tr("已兑现", "Fulfilled"); "EXPIRED" -> tr("已过期", "Expired"); else -> tr("待兑现", "Awaiting fulfillment") }
                                    Text(label, Modifier.background(sheetGreen.copy(alpha = .08f), RoundedCornerShape(50)).padding(horizontal = 8.dp, vertical = 3.dp), color = sheetGreen, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                                }
                                QuestIcon("chevron.right", Modifier, 13.dp, detailMuted.copy(alpha = .8f))
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun FamilyRewardHistoryCard(row: FamilyRewardHistoryRow, repository: ParentRepository, open: (() -> Unit)? = null) {
    // The card is made clickable only when an open callback is passed.
    OverviewDetailCard(Modifier.then(open?.let { Modifier.clickable(onClick = it) } ?: Modifier), padding = 13.dp) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // An UNSET outcome gets a faded gift placeholder instead of artwork.
            if (row.outcome == "UNSET") Box(Modifier.width(80.dp).height(56.dp).background(border.copy(alpha = 0.35f), RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) { QuestIcon("gift", Modifier, 25.dp, detailMuted.copy(alpha = 0.5f)) }
            else RewardArtwork(row.artwork, repository, Modifier.width(80.dp).height(56.dp), snapshot = row.record != null)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                // Rows backed by a record read the snapshot title, and other rows read the live
                // title.
                Text(row.artwork.s(if (row.record != null) "titleSnapshot" else "title"), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(if (row.type == "WEEKLY") tr("周奖励 · ", "Weekly · ") + archiveWeekRange(row.start) else tr("月奖励 · ${row.start.year}年${row.start.monthValue}月", "Monthly · ${YearMonth.from(row.start)}"), color = detailMuted, fontSize = 11.sp)
                // A null target or actual shows as a placeholder instead of a number.
                Text(tr("目标 ${row.target?.let { "$it 天" } ?: "未设置"} · 实际 ${row.actual?.let { "$it 天" } ?: "暂无记录"}", "Goal ${row.target ?: "—"} days · Actual ${row.actual ?: "—"} days"), color = detailMuted, fontSize = 11.sp)
                // The else case covers UNLOCKED_PENDING_FULFILLMENT and any unknown outcome.
                // Reached, fulfilled and pending outcomes are green, and all others are muted.
                Text(
                    when (row.outcome) {
                        "REACHED" -> tr("已达成", "Achieved")
                        "FULFILLED" -> tr("已达成 · 已兑现", "Achieved · Fulfilled")
                        "UNSET" -> tr("未设置", "Not set")
                        "EXPIRED" -> tr("已达成 · 已过期", "Achieved · Expired")
                        "MISSED" -> tr("未达成", "Not achieved")
                        "IN_PROGRESS" -> tr("进行中", "In progress")
                        "UPCOMING" -> tr("未开始", "Upcoming")
                        "DISABLED" -> tr("未启用", "Disabled")
                        else -> tr("已达成 · 待兑现", "Achieved · Awaiting fulfillment")
                    },
                    color = if (row.outcome in setOf("REACHED", "FULFILLED", "UNLOCKED_PENDING_FULFILLMENT")) sheetGreen else detailMuted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // The chevron is shown only when the card is clickable.
            if (open != null) QuestIcon("chevron.right", Modifier, 12.dp, detailMuted)
        }
    }
}
