package com.milador.questu.parent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import com.milador.questu.parent.data.EntertainmentRuleRisk
import com.milador.questu.parent.data.EntertainmentRulesValues
import com.milador.questu.parent.data.OperationKey
import com.milador.questu.parent.data.canonicalEntertainmentPolicy
import com.milador.questu.parent.data.ParentState

import kotlinx.coroutines.launch

import org.json.JSONObject

import java.time.LocalDate

@Composable
fun ParentEntertainment(
    state: ParentState, childId: String?,
    save: suspend (JSONObject, EntertainmentRulesValues) -> Unit, refresh: suspend () -> Unit,
) {
    val policy = canonicalEntertainmentPolicy(state, childId)
    val saved = policy?.let { EntertainmentRulesValues.read(it) }
    // Any change to family, child, policy id or revision gives a new key, which discards the local
    // draft and any open dialog or sheet. After a save bumps the revision, the draft restarts from
    // the stored values.
    val versionKey = listOf(state.family?.s("familyId"), childId, policy?.s("childEntertainmentPolicyId"), policy?.optInt("revision"))
    var draft by remember(versionKey) { mutableStateOf(saved) }
    // Monday is 0, Sunday is 6.
    var submittedWeekday by remember(childId) { mutableIntStateOf(LocalDate.now().dayOfWeek.value - 1) }
    // Not keyed by version, so a save still in flight keeps blocking input after the policy
    // reloads.
    var saving by remember { mutableStateOf(false) }
    var confirmReset by remember(versionKey) { mutableStateOf(false) }
    var confirmInvalidEnd by remember(versionKey) { mutableStateOf(false) }
    var pendingSave by remember(versionKey) { mutableStateOf<EntertainmentRulesValues?>(null) }
    var pendingRisk by remember(versionKey) { mutableStateOf<EntertainmentRuleRisk?>(null) }
    var visibleSheet by remember(versionKey) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // If childId matches no child, the lookup yields null, which is not "LOCKED", so the section
    // stays open.
    val section = state.canWrite && policy != null && state.children.firstOrNull { it.s("childId") == childId }?.s("entitlementAccess") != "LOCKED"
    val enabled = section && !state.blocked(OperationKey.entertainment(childId.orEmpty())) && !saving
    // These are read when a callback runs rather than when it was built, so callbacks held by
    // child composables see the current policy, stored values and write access.
    val entertainmentPolicy by rememberUpdatedState(policy)
    val persistedDraft by rememberUpdatedState(saved)
    val editable by rememberUpdatedState(section)
    // When write access is lost, pending confirmations and the sheet are dropped and the draft
    // returns to the stored values. This also runs on first composition, where the draft already
    // equals the stored values.
    LaunchedEffect(section) {
        if (!section) {
            pendingSave = null
            pendingRisk = null
            visibleSheet = null
            draft = saved
        }
    }
    val submitPolicy: (EntertainmentRulesValues) -> Unit = { values ->
        val policyPayload = entertainmentPolicy
        if (policyPayload != null && editable && !saving && draft != null && draft!!.isValidEndTime && !confirmReset) {
            saving = true
            confirmReset = false
            // The finally block clears saving even if save throws or the scope is cancelled.
            scope.launch { try { save(policyPayload, values) } finally { saving = false } }
        }
    }
    val requestSave: (EntertainmentRulesValues, Boolean) -> Unit = { values, confirmed ->
        if (values.isValidEndTime) {
            // While this child's entertainment operation is blocked, the edit is dropped and draft
            // keeps its previous value.
            if (!state.blocked(OperationKey.entertainment(childId.orEmpty()))) {
                // Risk is judged against the stored policy, not the previous draft, so a chain of
                // edits is compared with what is persisted. With nothing stored, values are
                // compared with themselves.
                val base = saved ?: values
                val risk = EntertainmentRuleRisk.of(base, values)
                // The draft shows the edit while it waits for confirmation. Cancelling restores
                // the stored values.
                draft = values
                when {
                    confirmed || risk == null -> submitPolicy(values)
                    else -> {
                        pendingSave = values
                        pendingRisk = risk
                    }
                }
            }
        } else confirmInvalidEnd = true
    }
    // The language is detected from which string tr returns.
    val dayNames = if (tr("中", "en") == "中") listOf("一", "二", "三", "四", "五", "六", "日") else listOf("M", "T", "W", "T", "F", "S", "S")
    // Index 0 is Monday, matching submittedWeekday.
    val preferredDayNames = listOf(tr("周一", "Monday"), tr("周二", "Tuesday"), tr("周三", "Wednesday"), tr("周四", "Thursday"), tr("周五", "Friday"), tr("周六", "Saturday"), tr("周日", "Sunday"))
    CompositionLocalProvider(LocalTextStyle provides LocalTextStyle.current.copy(lineHeight = 1.2.em, platformStyle = PlatformTextStyle(includeFontPadding = false))) {
    Column(
        Modifier.fillMaxWidth().imePadding().verticalScroll(rememberScrollState()).padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 110.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = tr("娱乐时间", "Entertainment Time"),
                    modifier = Modifier.weight(1f),
                    color = UcCoral,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Black,
                    lineHeight = 30.sp,
                    letterSpacing = (-.5).sp,
                    maxLines = 1,
                )
                val pwaAdmin = state.mode.s("mode") == "PWA_ADMIN"
                if (pwaAdmin) {
                    var menuOpen by remember { mutableStateOf(false) }
                    val refreshOperation = OperationKey.ParentRefresh
                    val refreshBusy = state.isBusy(refreshOperation)
                    Box {
                        IconButton(
                            onClick = { menuOpen = true },
                            modifier = Modifier.alpha(if (refreshBusy) .42f else 1f),
                            enabled = !refreshBusy,
                        ) { Icon(Icons.Rounded.MoreHoriz, tr("更多操作", "More actions"), Modifier.size(24.dp), tint = UcText) }
                        DropdownMenu(
                            expanded = menuOpen,
                            onDismissRequest = { menuOpen = false },
                            containerColor = Color.White,
                            shape = RoundedCornerShape(10.dp),
                        ) {
                            DropdownMenuItem(
                                text = { Text(tr("刷新数据", "Refresh data"), fontSize = 14.sp, fontWeight = FontWeight.Bold) },
                                onClick = {
                                    menuOpen = false
                                    if (!state.isBusy(refreshOperation)) scope.launch { refresh() }
                                },
                            )
                        }
                    }
                }
            }
        }
        // Two 369 dp labels plus a 1 dp spacer take 739 dp, centred in 820 dp. Index 1 is always
        // the highlighted one.
        Row(Modifier.width(820.dp).height(58.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFFF0E4D0)), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
            listOf(tr("每日额度", "Daily limits"), tr("各天游玩开始和结束时间", "Session times")).forEachIndexed { index, label ->
                Row(
                    Modifier.width(369.dp).height(38.dp).clip(RoundedCornerShape(7.dp)).background(if (index == 1) UcCoral else Color.Transparent),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center,
                ) { Text(label, color = if (index == 1) Color.White else UcText, fontSize = 15.sp, fontWeight = FontWeight.Black, lineHeight = 18.sp, style = LocalTextStyle.current.copy(platformStyle = PlatformTextStyle(includeFontPadding = false))) }
                if (index == 0) Spacer(Modifier.width(1.dp))
            }
        }
        DailyLimitTargetPicker(
            selectedWeekday = submittedWeekday,
            saved = persistedDraft,
            draft = draft,
            busy = saving,
            editable = enabled,
            locked = state.blocked(OperationKey.entertainment(childId.orEmpty())),
            onSelected = { selected, updated ->
                submittedWeekday = selected
                draft = updated
            },
            onApply = { requestSave(draft ?: return@DailyLimitTargetPicker, false) },
        )
        WeekdayTimeRulesCard(
            dayNames = dayNames,
            preferredDayNames = preferredDayNames,
            weekdayTimesEnabled = draft?.weekdayTimesEnabled == true && enabled,
            selectedWeekdays = draft?.selectedWeekdays.orEmpty(),
            starts = draft?.weekdayStarts.orEmpty(),
            ends = draft?.weekdayEnds.orEmpty(),
            enabled = enabled,
            onEnabledChange = { checked -> if (enabled) requestSave(draft?.copy(weekdayTimesEnabled = checked) ?: return@WeekdayTimeRulesCard, false) },
            onToggleDay = { weekday -> if (enabled) {
                val current = draft ?: return@WeekdayTimeRulesCard
                // The last remaining weekday can't be deselected, and the result is kept in
                // ascending order.
                val updated = current.selectedWeekdays.let { if (weekday in it && it.size > 1) it - weekday else it + weekday }.sorted()
                // Start and end times for deselected days are removed with them.
                requestSave(current.copy(selectedWeekdays = updated, weekdayStarts = current.weekdayStarts.filterKeys { it in updated }, weekdayEnds = current.weekdayEnds.filterKeys { it in updated }), false)
            } },
            onEdit = { _, field -> if (enabled) {
                visibleSheet = field
            } },
            onClear = { weekday, field -> if (enabled) {
                requestSave(draft?.withWeekdayTime(weekday, field, null) ?: return@WeekdayTimeRulesCard, false)
            } },
        )
    }
    }
    // The sheet hides while editing is disabled, including during a save. visibleSheet itself is
    // kept.
    RetainedModal(if (enabled) visibleSheet else null) { field ->
        draft?.let { current ->
            EntertainmentTimeSheet(
                label = if (field == "start") tr("开始时间", "Start time") else tr("结束时间", "End time"),
                time = if (field == "start") current.start else current.end,
                onClear = { visibleSheet = null },
                onTimeChanged = { minute -> if (editable) {
                    // field is "start" or "end", as chosen for the label above.
                    requestSave(current.withSessionTime(field, minute), false)
                    visibleSheet = null
                } },
            )
        }
    }
    if (confirmInvalidEnd) TaskAlert(tr("时间段无效", "Invalid time window"), tr("娱乐结束时间需要晚于开始时间，当前暂不支持跨夜设置。", "The end time must be later than the start time. Overnight windows are not supported."), { confirmInvalidEnd = false }, tr("好的", "OK"), { confirmInvalidEnd = false }, null)
    // The confirmation shows only while write access holds.
    if (pendingSave != null && section) {
        TaskAlert(
            if (pendingRisk == EntertainmentRuleRisk.CLEAR_BALANCE) tr("保存将结束今日娱乐", "Saving will end today's entertainment")
            else tr("暂停当前娱乐？", "Pause current entertainment?"),
            if (pendingRisk == EntertainmentRuleRisk.CLEAR_BALANCE) tr("新的娱乐结束时间已经过去。保存后将结束当前娱乐，并清零今天剩余的娱乐时间。规则会在孩子设备同步后执行。", "The new end time has passed. Saving ends entertainment and clears today's remaining time when the child device syncs.")
            else tr("保存后，当前娱乐将暂停，剩余时间会保留。规则会在孩子设备同步后执行。", "Entertainment will pause and remaining time will be kept when the child device syncs."),
            {
                pendingSave = null
                pendingRisk = null
                draft = saved
            },
            tr("保存", "Save"),
            {
                // Pending state is cleared even if submitPolicy declines, and the edited values
                // then stay in draft.
                submitPolicy(pendingSave ?: return@TaskAlert)
                pendingSave = null
                pendingRisk = null
            },
            busy = saving || state.busy,
            destructive = pendingRisk == EntertainmentRuleRisk.CLEAR_BALANCE,
        )
    }
}
