/*
 * Builds a parent's growth screen for one child. It shows three goal tiles, an entry to the growth
 * archive, and a reward-plan card with weekly and monthly slots for the current and the next
 * period. Growth derives day counts and edit rights from ParentState, asks growthRewardSlot for
 * each slot and hands it to GrowthRewardRow, which picks its buttons by slot kind. Writes leave
 * through callbacks, except skipping, which passes repository.skipReward to the action wrapper.
 * Sheet flags and the selected slot are remembered per childId, so switching child closes any open
 * sheet.
 */
package com.milador.questu.parent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.milador.questu.parent.data.OperationKey
import com.milador.questu.parent.data.ParentRepository
import com.milador.questu.parent.data.ParentState

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

import org.json.JSONObject

/**
 * Data for one goal tile; type is both the value passed to the goals callback and the suffix of
 * the tile's test tag.
 */
private data class Goal(val title: String, val value: String, val unit: String, val hint: String, val type: String, val color: Color, val emoji: String)

/**
 * childId may be null, which disables goal-tile clicks and every slot edit; action receives a
 * suspend block, and here it is only used to skip a reward.
 */
@Composable
fun Growth(
    state: ParentState,
    childId: String?,
    repository: ParentRepository,
    action: (suspend () -> Unit) -> Unit,
    goals: (String) -> Unit,
    newReward: (String, Boolean) -> Unit,
    editReward: (JSONObject) -> Unit,
    fulfill: (JSONObject) -> Unit,
) {
    /**
     * Keyed on childId, so a new child starts with the archive, records and detail sheets closed.
     */
    var archiveOpen by remember(childId) { mutableStateOf(false) }
    var recordsOpen by remember(childId) { mutableStateOf(false) }
    var selectedSlot by remember(childId) { mutableStateOf<GrowthRewardSlot?>(null) }
    /**
     * Above 1.15 font scale the tiles stack the value over its unit and allow two-line hints.
     */
    val largeFont = LocalDensity.current.fontScale > 1.15f
    /**
     * Read on every recomposition from the system clock and default zone, so the week and month
     * windows follow the device date.
     */
    val today = LocalDate.now()
    /**
     * Monday of the current week: a Monday maps to itself, and a Sunday maps to six days earlier.
     */
    val weekStart = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    val monthStart = today.withDayOfMonth(1)
    // Achieved growth days of this child, one per date key.
    val achieved = state.growthDays.filter { it.s("childId") == childId && it.isNull("deletedAt") && it.optBoolean("achieved") }.distinctBy { it.s("dateKey") }
    /**
     * Compares dateKey text with LocalDate.toString, so it matches date order only if dateKey uses
     * the same zero-padded year-month-day form. The upper bound of today leaves out any days dated
     * later.
     */
    val weekCount = achieved.count { it.s("dateKey") >= weekStart.toString() && it.s("dateKey") <= today.toString() }
    val monthCount = achieved.count { it.s("dateKey") >= monthStart.toString() && it.s("dateKey") <= today.toString() }
    /**
     * Null when no child matches childId or that child has no access value.
     */
    val access = state.children.firstOrNull { it.s("childId") == childId }?.let { it.s("entitlementAccess") }
    /**
     * Only the exact value "LOCKED" blocks editing, so a null access still allows writes when the
     * other conditions hold.
     */
    val editable = state.canWrite && !state.busy && childId != null && access != "LOCKED"

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(tr("成长目标", "Growth goals"), fontSize = 17.sp, fontWeight = FontWeight.Bold)
        // Min intrinsic height with fillMaxHeight on each tile makes all three tiles as tall as
        // the tallest one.
        Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A missing goal shows as an em dash. The week and month tiles read achieved/goal, so
            // 3 achieved days against a weekly goal of 5 shows "3/5", and no goal shows "3/—".
            val goalItems = listOf(
                Goal(
                    tr("每日目标", "Daily goal"),
                    (effectiveGoal(state, childId, "DAILY_MINUTES") ?: "—").toString(),
                    tr("分钟", "min"),
                    tr("任务奖励累计达标", "Task rewards accumulate"),
                    "DAILY_MINUTES",
                    Color(0.945f, 0.975f, 0.948f),
                    "⏱️",
                ),
                Goal(
                    tr("本周目标", "This week"),
                    "$weekCount/${periodGoal(state, childId, "WEEKLY") ?: "—"}",
                    tr("成长日", "days"),
                    tr("已完成 / 目标", "Completed / goal"),
                    "WEEKLY_DAYS",
                    Color(0.945f, 0.967f, 0.988f),
                    "📅",
                ),
                Goal(
                    tr("本月目标", "This month"),
                    "$monthCount/${periodGoal(state, childId, "MONTHLY") ?: "—"}",
                    tr("成长日", "days"),
                    tr("已完成 / 目标", "Completed / goal"),
                    "MONTHLY_DAYS",
                    Color(0.996f, 0.962f, 0.918f),
                    "🗓️",
                ),
            )
            // Each tile gets equal width through weight(1f), and a tap sends its type, such as
            // "WEEKLY_DAYS", to the goals callback.
            goalItems.forEach { item ->
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .testTag("growth.goal.${item.type}")
                        .questShadow(18.dp, 16.dp, 6.dp, surface = item.color)
                        .clip(RoundedCornerShape(18.dp))
                        .background(item.color)
                        .border(1.dp, border, RoundedCornerShape(18.dp))
                        .clickable(enabled = childId != null) { goals(item.type) }
                        .padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text(item.emoji, fontSize = 13.sp)
                        Text(item.title, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                    }
                    // The stacked layout keeps a long value from crowding the unit on one line
                    // when the font is enlarged.
                    if (largeFont) {
                        Column {
                            Text(item.value, color = green, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
                            Text(item.unit, color = green.copy(alpha = 0.75f), fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
                        }
                    } else {
                        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                            // Baseline alignment lines up the 20sp value and the 10.5sp unit on
                            // their text baseline instead of their bottom edges.
                            Text(item.value, modifier = Modifier.alignByBaseline(), color = green, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
                            Text(item.unit, modifier = Modifier.alignByBaseline(), color = green.copy(alpha = 0.75f), fontSize = 10.5.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                        }
                    }
                    // The hint gets a second line only in the large-font layout.
                    Text(item.hint, color = muted, fontSize = 10.sp, maxLines = if (largeFont) 2 else 1)
                }
            }
        }
    }

    /**
     * Unlike the goal tiles, this row stays clickable even when childId is null, and a tap only
     * opens the archive sheet.
     */
    Row(
        Modifier.fillMaxWidth().testTag("growth.archive").questShadow(18.dp, 16.dp, 6.dp, surface = cardSurface).clip(RoundedCornerShape(18.dp)).background(cardSurface)
            .border(1.dp, border, RoundedCornerShape(18.dp)).clickable { archiveOpen = true }.padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        QuestIcon("calendar.badge.clock", size = 18.dp, tint = grass)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(tr("成长档案", "Growth archive"), fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(tr("本月 / 上月成长月历、单日详情与兑现记录", "This/last month's calendar, daily details and fulfilled rewards"), color = muted, fontSize = 12.sp)
        }
        QuestIcon("chevron.right", size = 13.dp, tint = muted.copy(alpha = 0.5f))
    }

    /**
     * Counts this child's records waiting for fulfillment. Zero shows "Records", and 2 shows
     * "Pending 2".
     */
    val awaiting = state.rewardRecords.count { it.s("childId") == childId && it.s("status") == "UNLOCKED_PENDING_FULFILLMENT" }
    GrowthCard(11.dp) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            QuestIcon("gift", size = 18.dp, tint = apricot)
            Text(tr("奖励计划", "Reward plans"), Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Row(
                Modifier.testTag("growth.records").clip(RoundedCornerShape(50)).background(softGreen)
                    .clickable { recordsOpen = true }.padding(horizontal = 10.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    if (awaiting == 0) tr("奖励记录", "Records") else tr("待兑现 $awaiting", "Pending $awaiting"),
                    color = green, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                )
                QuestIcon("chevron.right", size = 11.dp, tint = green)
            }
        }
        // false is drawn first, so the current period comes above the next one, with a divider
        // only before the next period.
        for (next in listOf(false, true)) {
            if (next) HorizontalDivider(color = border)
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    if (next) tr("下一周期", "Next period") else tr("当前周期", "Current period"),
                    color = muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                )
                // With two periods in each of two passes, the card shows four slot rows.
                for (period in listOf("WEEKLY", "MONTHLY")) {
                    val slot = growthRewardSlot(state, childId, period, next, today)
                    val planId = slot.plan?.let { it.s("familyRewardPlanId") }.orEmpty()
                    OperationFeedback(state, OperationKey.reward(planId))
                    // A slot also locks while an operation on its own plan is running, on top of
                    // the screen-wide editable check.
                    val slotEditable = editable && !state.operating(OperationKey.reward(planId))
                    GrowthRewardRow(
                        slot = slot,
                        repository = repository,
                        writable = slotEditable,
                        details = { selectedSlot = slot },
                        edit = {
                            when {
                                // The order matters: a slot with a record opens the records sheet
                                // even when a plan also exists. With no plan, a new reward starts
                                // for this period and next flag, and otherwise the existing plan
                                // is edited.
                                slot.record != null -> recordsOpen = true
                                slot.plan == null -> newReward(period, next)
                                else -> editReward(slot.plan!!)
                            }
                        },
                        skip = {
                            slot.plan?.let { plan ->
                                action { repository.skipReward(plan, childId, period, next) }
                            }
                        },
                    )
                }
            }
        }
        // Placed after the slot rows, inside the reward card.
        WriteAccessNotice(state)
    }

    /**
     * Passing Unit or null lets the modal's visibility follow the boolean flags.
     */
    RetainedModal(if (archiveOpen) Unit else null) {
        PageSheet(tr("成长档案", "Growth archive"), { archiveOpen = false }, tr("关闭", "Close"), true) {
            Archive(state, childId, repository, action)
        }
    }
    RetainedModal(if (recordsOpen) Unit else null) {
        RewardRecordsSheet(state, childId, repository, { recordsOpen = false }, fulfill)
    }
    /**
     * Only period and next are taken from the chosen slot, and the slot is rebuilt from the
     * current state, so the sheet reflects updates such as a fulfilled record.
     */
    RetainedModal(selectedSlot) { slot ->
        val current = growthRewardSlot(state, childId, slot.period, slot.next, today)
        // This checks only write permission and whether the record's fulfillment key is blocked.
        // It does not look at the busy, childId or LOCKED conditions behind editable.
        val fulfillmentWritable = state.canWrite && !state.blocked(OperationKey.fulfillment(current.record?.let { it.s("familyRewardRecordId") }.orEmpty()))
        GrowthRewardDetail(current, repository, { selectedSlot = null }, fulfillmentWritable, fulfill)
    }
}

/**
 * Shared card frame for the screen, with 12dp between children and a padding that callers may
 * override, as the reward card does with 11dp.
 */
@Composable
fun GrowthCard(padding: Dp = 12.dp, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().questShadow(18.dp, 16.dp, 6.dp, surface = cardSurface).clip(RoundedCornerShape(18.dp)).background(cardSurface)
            .border(1.dp, border, RoundedCornerShape(18.dp)).padding(padding),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

/**
 * A tappable left area with artwork, label, title and status chip, and a fixed 76dp right column
 * of buttons chosen by slot kind.
 */
@Composable
private fun GrowthRewardRow(
    slot: GrowthRewardSlot,
    repository: ParentRepository,
    writable: Boolean,
    details: () -> Unit,
    edit: () -> Unit,
    skip: () -> Unit,
) {
    BoxWithConstraints {
        // Artwork shrinks for large fonts and narrow rows.
        val slotWidth = when {
            // Font scale is checked first, so large fonts always get 88dp. Otherwise a 360dp-wide
            // row gets 128dp and a 320dp-wide row gets 112dp.
            LocalDensity.current.fontScale > 1.15f -> 88.dp
            maxWidth >= 348.dp -> 128.dp
            else -> 112.dp
        }
        // A record takes priority over a plan, so once a reward exists its details come from the
        // record.
        val reward = slot.record ?: slot.plan
        // A skipped slot counts as having no reward even if a plan remains, so it shows the
        // placeholder and its details tap is off.
        val hasReward = reward != null && slot.kind != GrowthRewardKind.SKIPPED
        Row(
            Modifier
                .fillMaxWidth()
                .testTag("growth.slot.${slot.period}.${slot.next}")
                .heightIn(min = 94.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White)
                .border(1.dp, border, RoundedCornerShape(14.dp))
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                Modifier.weight(1f).clickable(enabled = hasReward, onClick = details),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (hasReward) {
                    // hasReward guarantees reward is non-null here, and the last argument tells
                    // the artwork whether it is drawing a record.
                    RewardArtwork(reward!!, repository, Modifier.width(slotWidth).aspectRatio(16f / 9f), slot.record != null)
                } else {
                    Box(
                        Modifier.width(slotWidth).aspectRatio(16f / 9f).background(muted.copy(alpha = 0.1f), RoundedCornerShape(10.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        QuestIcon("gift", size = 26.dp, tint = muted.copy(alpha = 0.35f))
                    }
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(slot.label, color = muted, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    Text(slot.title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    // The chip appears for PROGRESS, PENDING, FULFILLED and EXPIRED. It reads "In
                    // progress" while there is no record and "Achieved" once there is one.
                    if (slot.kind != GrowthRewardKind.EMPTY && slot.kind != GrowthRewardKind.SKIPPED) {
                        Text(
                            if (slot.record == null) tr("进行中", "In progress") else tr("已达成", "Achieved"),
                            Modifier
                                .background(if (slot.record == null) greenSurface else apricotSurface, RoundedCornerShape(50))
                                .padding(horizontal = 8.dp, vertical = 3.dp),
                            color = if (slot.record == null) green else rewardOrange,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
            // EMPTY and SKIPPED both offer "Set reward", which goes through edit and so starts a
            // new reward when no plan exists.
            Column(Modifier.width(76.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                when (slot.kind) {
                    GrowthRewardKind.EMPTY, GrowthRewardKind.SKIPPED -> GrowthSlotButton(tr("设置奖励", "Set reward"), writable, edit)
                    GrowthRewardKind.PROGRESS -> {
                        GrowthSlotButton(tr("编辑", "Edit"), writable, edit)
                        GrowthSlotButton(tr("跳过", "Skip"), writable, skip, secondary = true)
                    }
                    // Always enabled, even without write access; edit opens the records sheet
                    // because a pending slot has a record.
                    GrowthRewardKind.PENDING -> GrowthSlotButton(tr("待兑换", "Pending"), true, edit)
                    // Drawn disabled with an empty handler, so it only shows the status.
                    GrowthRewardKind.FULFILLED -> GrowthSlotButton(tr("已兑换", "Fulfilled"), false, {})
                    // Expired slots get only a note, with no action.
                    GrowthRewardKind.EXPIRED -> Text(tr("未兑现 · 已归档", "Unfulfilled · Archived"), color = muted, fontSize = 10.sp)
                }
            }
        }
    }
}

/**
 * A primary button fills with grass and fades to half alpha when disabled. A secondary button is
 * white with a border and muted text, and it does not fade.
 */
@Composable
private fun GrowthSlotButton(title: String, enabled: Boolean, click: () -> Unit, secondary: Boolean = false) {
    Box(
        Modifier.fillMaxWidth().heightIn(min = 29.dp).clip(RoundedCornerShape(9.dp))
            .background(if (secondary) Color.White else grass.copy(alpha = if (enabled) 1f else 0.5f))
            .then(if (secondary) Modifier.border(1.dp, border, RoundedCornerShape(9.dp)) else Modifier)
            .clickable(enabled = enabled, onClick = click)
            .padding(horizontal = 5.dp, vertical = 7.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(title, color = if (secondary) muted else Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

@Composable
private fun GrowthRewardDetail(
    slot: GrowthRewardSlot,
    repository: ParentRepository,
    dismiss: () -> Unit,
    writable: Boolean,
    fulfill: (JSONObject) -> Unit,
) {
    // Prefers the record over the plan, and draws nothing when the slot has neither.
    val record = slot.record ?: slot.plan ?: return
    // The status passed to the content is the record's status, or "NEXT" or "PROGRESS" for a
    // plan-only slot depending on next.
    OverviewDetailSheet(
        title = tr("奖励详情", "Reward details"),
        dismiss = dismiss,
        height = 620.dp,
        leading = tr("返回", "Back"),
        footer = if (slot.kind == GrowthRewardKind.PENDING) {
            {
                // The footer exists only for PENDING slots, and the button passes the slot's
                // record to fulfill when one is present.
                Primary(tr("确认已兑现", "Mark fulfilled"), writable) { slot.record?.let(fulfill) }
            }
        } else {
            null
        },
        content = { RewardDetailContent(record, repository, slot.record != null, slot.record?.let { it.s("status") } ?: if (slot.next) "NEXT" else "PROGRESS", slot.label) },
    )
}
