/*
 * Lets a parent edit one child's daily, weekly or monthly growth goal and a weekly or monthly
 * reward plan, each inside a TaskSheet. GrowthGoalForm keeps the chosen goal and start option in
 * remembered state and recomputes the allowed range on every recomposition; it hands the type,
 * goal and start to save. RewardForm works out the plan's period and whether it is the next one
 * from the JSON it is given, then collects a title, a note, a built-in cover or a cropped photo,
 * and passes them to save. The remaining composables are shared headings, radio rows and step
 * buttons used by both forms.
 */
package com.milador.questu.parent.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milador.questu.parent.data.BundledArtwork
import com.milador.questu.parent.data.GrowthGoalStart
import com.milador.questu.parent.data.ImageCrop
import com.milador.questu.parent.data.OperationKey
import com.milador.questu.parent.data.ParentRepository
import com.milador.questu.parent.data.ParentState
import com.milador.questu.parent.data.growthReachableDays
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import org.json.JSONObject

@Composable
fun GrowthGoalForm(
    state: ParentState,
    childId: String?,
    type: String,
    dismiss: () -> Unit,
    save: (String, Int, GrowthGoalStart) -> Unit
) {
    // The busy flag is looked up per child and goal type, so a pending save of one goal type does
    // not lock the other editors; a null childId is looked up under an empty id.
    val blocked = state.blocked(OperationKey.goal(childId.orEmpty(), type))
    // Any type other than the two named strings is handled as the monthly goal.
    val isDaily = type == "DAILY_MINUTES"
    val isWeekly = type == "WEEKLY_DAYS"
    val today = LocalDate.now()
    // TemporalAdjusters.next is strictly after today, so on a Monday this gives the Monday seven
    // days later; for the monthly goal it is the first day of next month.
    val targetPeriodDate = if (isDaily || isWeekly) today.with(TemporalAdjusters.next(DayOfWeek.MONDAY)) else today.withDayOfMonth(1).plusMonths(1)
    // Keyed on type and childId, so switching child or goal type resets the start; the daily form
    // never offers CURRENT_PERIOD, which is why it starts at TOMORROW.
    var effectiveFrom by remember(type, childId) { mutableStateOf(if (isDaily) GrowthGoalStart.TOMORROW else GrowthGoalStart.CURRENT_PERIOD) }
    // Without a child the reachable count falls back to 1, so the current-period range collapses
    // to exactly one growth day.
    val reachableGrowthDays = childId?.let { growthReachableDays(state, it, type, today) } ?: 1
    // Upper limit of the stepper and of validation for weekly and monthly goals: the reachable
    // days for the current period, 7 for a next week, or the length of next month (for example
    // 30). The daily form does not use it for validation.
    val periodBounds = if (effectiveFrom == GrowthGoalStart.CURRENT_PERIOD) reachableGrowthDays else if (isWeekly) 7 else targetPeriodDate.lengthOfMonth()
    // Starting goal when no stored goal applies: 15 minutes, 5 weekly days or 20 monthly days; the
    // current-period notice also quotes it.
    val initialFallback = if (isDaily) 15 else if (isWeekly) 5 else 20

    // Goal for the chosen start, clamped to the days that period allows.
    fun initial(start: GrowthGoalStart): Int {
        // NEXT_PERIOD reads the stored goal at the start of the next period; every other start
        // reads it at today.
        val periodDate = if (start == GrowthGoalStart.NEXT_PERIOD) targetPeriodDate else today
        val maxDays = if (start == GrowthGoalStart.CURRENT_PERIOD) reachableGrowthDays else if (isWeekly) 7 else targetPeriodDate.lengthOfMonth()
        // Example: weekly, current period, stored goal 5, 3 reachable days gives 3; weekly next
        // period with no stored goal gives the fallback 5, within 1..7.
        return (effectiveGoal(state, childId, type, periodDate) ?: initialFallback).coerceIn(1, maxDays)
    }

    // The daily goal is taken as stored or 15 without clamping; a stored value outside the six
    // chip values leaves the sheet invalid until a chip is picked.
    var goal by remember(type, childId) { mutableIntStateOf(if (isDaily) (effectiveGoal(state, childId, type) ?: 15) else initial(effectiveFrom)) }
    // A child missing from state.children still counts as writable here, because the comparison
    // with "LOCKED" then sees null.
    val writable = state.canWrite && childId != null &&
        state.children.firstOrNull { it.s("childId") == childId }?.s("entitlementAccess") != "LOCKED"
    // The sheet's save only forwards the current state; validity below decides whether it can be
    // triggered.
    TaskSheet(
        title = if (isDaily) tr("每日目标", "Daily goal") else if (isWeekly) tr("每周目标", "Weekly goal") else tr("每月目标", "Monthly goal"),
        dismiss = dismiss,
        busy = blocked,
        save = { save(type, goal, effectiveFrom) },
        valid = writable && (if (isDaily) goal in listOf(10, 15, 20, 25, 30, 35) else goal in 1..periodBounds),
        fixedHeight = if (isDaily) 620.dp else 560.dp,
        padding = PaddingValues(12.dp),
        spacing = 10.dp
    ) {
        GrowthCard {
            GrowthEditorHeading(
                if (isDaily) {
                    tr("每日成长目标", "Daily growth goal")
                } else if (isWeekly) {
                    tr("周成长目标", "Weekly growth goal")
                } else {
                    tr("月成长目标", "Monthly growth goal")
                },
                if (isDaily) "clock.fill" else "leaf.fill"
            )
            if (isDaily) {
                // The six minute options are split into two rows of three, each chip weighted
                // equally so the rows share the width.
                listOf(10, 15, 20, 25, 30, 35).chunked(3).forEach { rowValues ->
                    Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                        rowValues.forEach { value ->
                            val selected = goal == value
                            Box(
                                Modifier
                                    .weight(1f)
                                    .heightIn(min = 40.dp)
                                    .testTag("growth.minutes.$value")
                                    .clip(RoundedCornerShape(11.dp))
                                    .background(if (selected) sheetGreen else Color.White)
                                    .border(1.dp, if (selected) sheetGreen else border, RoundedCornerShape(11.dp))
                                    .selectable(selected, role = Role.RadioButton, enabled = writable && !blocked) { goal = value }
                                    .padding(vertical = 10.dp),
                                contentAlignment = Alignment.Center
                            ) { Text("$value ${tr("分钟", "min")}", color = if (selected) Color.White else ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
                        }
                    }
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                    Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Bottom) {
                        Text(
                            goal.toString(),
                            color = green,
                            fontSize = 29.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier
                                .alignByBaseline()
                                .testTag("growth.days")
                        )
                        Text(
                            tr("个成长日", "growth days"),
                            color = muted,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.alignByBaseline()
                        )
                    }
                    // The step buttons keep the goal within 1..periodBounds; each tap changes it
                    // by one.
                    GrowthStep("minus", writable && !blocked && goal > 1) { goal-- }
                    GrowthStep("plus", writable && !blocked && goal < periodBounds) { goal++ }
                }
            }
            Text(
                if (isDaily) {
                    tr("每天达到所选娱乐时间，即记为一个成长日。", "Reaching this task-reward total counts as a growth day.")
                } else {
                    // The range shown follows periodBounds, so it changes as soon as the start
                    // option changes.
                    tr("可设置 1–$periodBounds 个成长日", "Set 1–$periodBounds growth days")
                },
                color = muted,
                fontSize = 11.sp
            )
        }
        GrowthCard {
            GrowthEditorHeading(tr("生效时间", "Effective from"), "calendar")
            // The daily form offers today, tomorrow or next Monday; the weekly and monthly forms
            // offer only the current or the next period.
            val options = if (isDaily) listOf(
                GrowthGoalStart.TODAY to tr("今日开始", "Today"),
                GrowthGoalStart.TOMORROW to tr("明天开始", "Tomorrow"),
                GrowthGoalStart.NEXT_WEEK to tr("下周一开始", "Next Monday")
            ) else listOf(
                GrowthGoalStart.CURRENT_PERIOD to tr(if (isWeekly) "本周立即生效" else "本月立即生效", if (isWeekly) "This week immediately" else "This month immediately"),
                GrowthGoalStart.NEXT_PERIOD to tr(if (isWeekly) "下周一开始生效" else "下月 1 日开始生效", if (isWeekly) "Next Monday" else "First day of next month")
            )
            Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                options.forEach { (value, label) ->
                    val selected = effectiveFrom == value
                    GrowthRadio(label, selected, enabled = writable && !blocked, tag = "growth.mode.$value") {
                        effectiveFrom = value
                        // Changing the start of a weekly or monthly goal discards any stepper edit
                        // and re-derives the goal clamped to the new range; the daily goal is
                        // kept.
                        if (!isDaily) {
                            goal = initial(value)
                        }
                    }
                }
            }
        }
        // The notice in the Chinese text names the start day only for the daily goal; the
        // current-period text states the reachable maximum and the fallback used when the next
        // period has no goal.
        val targetImpact = when {
            isDaily -> {
                val day = when (effectiveFrom) {
                    GrowthGoalStart.TODAY -> "今天"
                    GrowthGoalStart.TOMORROW -> "明天"
                    else -> "下周一"
                }
                tr("每日成长目标将从${day}开始调整为 $goal 分钟。", "The daily goal will be $goal minutes from the selected date.")
            }
            effectiveFrom == GrowthGoalStart.CURRENT_PERIOD -> tr(
                "根据已完成的成长日和剩余日期，最多可设置为 $periodBounds 个成长日。\n本次调整仅影响${if (isWeekly) "本周" else "本月"}，下一周期按已设置的目标继续；尚未设置时恢复为 ${initialFallback} 个成长日。",
                "Up to $periodBounds growth days are reachable. This change affects only this period; the next uses its configured goal or the $initialFallback-day baseline."
            )
            else -> tr(
                "从${if (isWeekly) "下周" else "下月"}起，成长目标将设为 $goal 个成长日，直到再次修改。",
                "From the next period, the goal is $goal growth days until changed."
            )
        }
        Text(
            targetImpact,
            color = muted,
            fontSize = 11.sp,
            lineHeight = 16.sp,
            modifier = Modifier
                .fillMaxWidth()
                .background(greenSurface.copy(alpha = 0.35f), RoundedCornerShape(9.dp))
                .border(1.dp, softGreen, RoundedCornerShape(9.dp))
                .padding(9.dp)
        )
        // Shown in place of an error when the account cannot write or the child's access is
        // locked.
        if (!writable) WriteAccessNotice(state)
    }
}

/**
 * Draws a 24dp tinted tile holding a 14dp icon beside a semibold title; both forms use it to head
 * their cards.
 */
@Composable
fun GrowthEditorHeading(title: String, icon: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(
            Modifier
                .size(24.dp)
                .background(softGreen, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center
        ) { QuestIcon(icon, size = 14.dp, tint = sheetGreen) }
        Text(title, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * A 36dp button tagged growth.step.<icon>; when disabled, taps are ignored and the icon fades to
 * 30% alpha.
 */
@Composable
private fun GrowthStep(icon: String, enabled: Boolean, action: () -> Unit) {
    Box(
        Modifier
            .size(36.dp)
            .testTag("growth.step.$icon")
            .clip(RoundedCornerShape(10.dp))
            .background(softGreen)
            .clickable(enabled, onClick = action),
        contentAlignment = Alignment.Center
    ) { QuestIcon(icon, size = 16.dp, tint = sheetGreen.copy(alpha = if (enabled) 1f else 0.3f)) }
}

/**
 * Full-width row acting as one radio option; selection, enabled state and the click action all
 * come from the caller, and tag sets its test tag.
 */
@Composable
fun GrowthRadio(label: String, selected: Boolean, enabled: Boolean, tag: String, click: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 38.dp)
            .testTag(tag)
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) Color(0xFFEAF8EE) else Color.White)
            .border(1.dp, if (selected) sheetGreen.copy(alpha = 0.5f) else border, RoundedCornerShape(10.dp))
            .selectable(selected, role = Role.RadioButton, enabled = enabled, onClick = click)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The outer ring always shows; the inner 9dp dot is drawn only for the selected option.
        Box(Modifier.size(16.dp).border(1.5.dp, if (selected) sheetGreen else border, CircleShape), contentAlignment = Alignment.Center) {
            if (selected) Box(Modifier.size(9.dp).background(sheetGreen, CircleShape))
        }
        Text(label, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * Sets or edits the reward plan of one weekly or monthly period. A draft carries the slot's period
 * type and whether it is the next period; a stored plan gives its period through its start date.
 * save receives title, note, period type, next period, enabled, the bundled artwork key (null
 * keeps the current cover), and the picked photo with its crop.
 */
@Composable
fun RewardForm(
    value: JSONObject?,
    repository: ParentRepository,
    busy: Boolean,
    dismiss: () -> Unit,
    writable: Boolean,
    save: (String, String, String, Boolean, Boolean, String?, Uri?, ImageCrop?) -> Unit,
) {
    // A null value is a new plan; a value flagged _draft is a slot that still has no stored plan.
    val draft = value == null || value.optBoolean("_draft")
    // Falls back to WEEKLY when value is null or the read periodType is empty.
    val period = value?.s("periodType")?.ifEmpty { null } ?: "WEEKLY"
    val today = LocalDate.now()
    // previousOrSame keeps today when it is a Monday; monthly periods start on the first of the
    // month.
    val currentStart = if (period == "WEEKLY") today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)) else today.withDayOfMonth(1)
    // A stored plan counts as next only if its start date is strictly after the current period
    // start; a start date localDate cannot turn into a date counts as the current period.
    val nextPeriod = if (draft) value?.optBoolean("_nextPeriod") == true else localDate(value?.s("periodStartDate").orEmpty())?.let { it > currentStart } == true
    // Every field is keyed on value, so opening a different plan resets the edits.
    var title by remember(value) { mutableStateOf(if (draft) "" else value?.s("title").orEmpty()) }
    var note by remember(value) { mutableStateOf(if (draft) "" else value?.s("note").orEmpty()) }
    // null means no built-in cover was picked in this session, so the stored cover is kept on
    // save.
    var artwork by remember(value) { mutableStateOf<String?>(null) }
    var photo by remember(value) { mutableStateOf<Uri?>(null) }
    var crop by remember(value) { mutableStateOf<ImageCrop?>(null) }
    // The photo just picked, shown in the crop dialog until it is confirmed or cancelled.
    var picked by remember(value) { mutableStateOf<Uri?>(null) }
    var titleMissing by remember(value) { mutableStateOf(false) }
    // Cancelling the picker returns null and leaves the form unchanged; a picked URI only opens
    // the crop dialog.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> if (uri != null) picked = uri }
    val editable = writable && !busy
    TaskSheet(
        title = if (draft) tr("设置奖励", "Set reward") else tr("编辑奖励", "Edit reward"),
        dismiss = dismiss,
        busy = busy,
        save = {
            titleMissing = title.isBlank()
            if (!titleMissing) save(title.trim(), note.trim(), period, nextPeriod, true, artwork, photo, crop)
        },
        valid = writable,
        padding = PaddingValues(12.dp),
        spacing = 10.dp
    ) {
        GrowthCard {
            GrowthEditorHeading(
                when {
                    period == "WEEKLY" && nextPeriod -> tr("下周奖励", "Next week")
                    period == "WEEKLY" -> tr("本周奖励", "This week")
                    nextPeriod -> tr("下月奖励", "Next month")
                    else -> tr("本月奖励", "This month")
                },
                "gift"
            )
            val shownPhoto = photo
            val shownCrop = crop
            // The photo preview needs both a photo and its crop, which the crop dialog sets
            // together.
            if (shownPhoto != null && shownCrop != null) {
                PhotoThumbnail(shownPhoto, shownCrop, true, Modifier.testTag("reward.photo").clip(RoundedCornerShape(12.dp)))
            } else {
                // A picked bundled artwork replaces the stored image in the preview, as it does
                // when saved.
                val cover = JSONObject(value?.toString() ?: "{}")
                // A stored plan with no new pick keeps its own cover fields; a draft falls back to
                // the default reward artwork.
                if (artwork != null || draft) cover.put("defaultArtworkKey", artwork ?: BundledArtwork.DEFAULT_REWARD_KEY).remove("imageMediaAssetId")
                RewardArtwork(cover, repository)
            }
            Box(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 40.dp)
                    .testTag("reward.pickPhoto")
                    .clip(RoundedCornerShape(11.dp))
                    .background(softGreen)
                    .clickable(editable) { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.Center
            ) { Text(tr("选择照片", "Choose photo"), color = sheetGreen.copy(alpha = if (editable) 1f else 0.5f), fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
        }
        GrowthCard {
            Box(Modifier.testTag("reward.title")) {
                // Typing clears the missing-title error at once.
                Field(title, { title = it; titleMissing = false }, tr("奖励名称", "Reward title"), enabled = editable)
            }
            if (titleMissing) Text(tr("请填写奖励名称", "Enter a reward title"), Modifier.testTag("reward.titleMissing"), color = rewardOrange, fontSize = 12.sp)
            Box(Modifier.testTag("reward.note")) {
                Field(note, { note = it }, tr("备注（选填）", "Note (optional)"), multiline = true, enabled = editable)
            }
        }
        GrowthCard {
            GrowthEditorHeading(tr("内置封面", "Built-in covers"), "photo")
            BundledArtwork.rewards.chunked(3).forEach { rowItems ->
                Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                    rowItems.forEach { item ->
                        val selected = artwork == item.key && photo == null
                        Column(
                            Modifier
                                .weight(1f)
                                .testTag("reward.artwork.${item.key}")
                                .clip(RoundedCornerShape(11.dp))
                                .border(if (selected) 2.dp else 1.dp, if (selected) sheetGreen else border, RoundedCornerShape(11.dp))
                                .selectable(selected, role = Role.RadioButton, enabled = editable) {
                                    artwork = item.key
                                    // Picking a built-in cover drops the photo and crop, so save
                                    // then sends the artwork key alone.
                                    photo = null
                                    crop = null
                                }
                                .padding(4.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(3.dp)
                        ) {
                            val label = tr(item.labelZh, item.labelEn)
                            BundledImage(item.drawableId, label, Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(8.dp)))
                            Text(label, fontSize = 11.sp, maxLines = 1)
                        }
                    }
                }
            }
        }
    }
    // The crop dialog is drawn after the sheet and stays open while picked is set; dismissing it
    // clears picked without touching an earlier photo.
    picked?.let { uri ->
        PhotoCropDialog(uri, busy, { picked = null }, rewardCover = true) { result ->
            photo = uri
            crop = result
            // The photo and crop only take effect on confirm, after which the dialog closes.
            picked = null
        }
    }
}
