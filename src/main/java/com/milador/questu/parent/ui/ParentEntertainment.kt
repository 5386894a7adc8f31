/*
 * Shows the parent's entertainment rules for one child and turns each edit into a policy save.
 * ParentEntertainment reads the stored policy into EntertainmentRulesValues and keeps an editable
 * draft keyed to that policy's version. Every edit goes through requestSave, which checks the end
 * time, asks EntertainmentRuleRisk whether the change is risky, and either submits it at once or
 * holds it behind a confirmation alert. DailyLimitTargetPicker and WeekdayTimeRulesCard draw the
 * two cards and pass new draft values up. A second body composable and small state read/write
 * helpers work on MutableState holders passed in as parameters.
 */
package com.milador.questu.parent.ui

import android.content.Context
import android.widget.NumberPicker
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.milador.questu.parent.data.EntertainmentRuleRisk
import com.milador.questu.parent.data.EntertainmentRulesValues
import com.milador.questu.parent.data.OperationKey
import com.milador.questu.parent.data.OperationPhase
import com.milador.questu.parent.data.ParentEntertainmentStatus
import com.milador.questu.parent.data.ParentState
import com.milador.questu.parent.data.canonicalEntertainmentPolicy
import com.milador.questu.parent.data.entertainmentRuleRisk
import com.milador.questu.parent.data.parentEntertainmentStatus
import java.time.LocalDate
import java.time.LocalTime
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The state parameter supplies family, children, wallets, role and operation status. The save
 * parameter gets the raw policy JSON together with the edited values, and refresh reloads data.
 * When no policy resolves for the child, saved and draft stay null and section is false, so both
 * cards render but take no edits.
 */
@Composable
fun ParentEntertainment(
    state: ParentState, childId: String?,
    save: suspend (JSONObject, EntertainmentRulesValues) -> Unit, refresh: suspend () -> Unit,
) {
    val policy = canonicalEntertainmentPolicy(state, childId)
    // saved is null exactly when policy is null. Everything below treats a null draft as "nothing
    // to edit" and returns early from callbacks.
    val saved = policy?.let { EntertainmentRulesValues.read(it) }
    // A change in any part of this key recreates every state remembered with it: the draft, the
    // confirmation flags, the pending save and the open sheet. A refreshed policy with a different
    // revision therefore replaces unsaved edits with the new stored values.
    val versionKey = listOf(state.family?.s("familyId"), childId, policy?.s("childEntertainmentPolicyId"), policy?.optInt("revision"))
    // draft is the single copy the cards edit. Callbacks write it before requestSave decides
    // whether to send it.
    var draft by remember(versionKey) { mutableStateOf(saved) }
    // Monday is 0, Sunday is 6.
    var selectedWeekday by remember(childId) { mutableIntStateOf(LocalDate.now().dayOfWeek.value - 1) }
    // saving is not keyed on versionKey. A save still running when the policy changes keeps it
    // true until the launched coroutine's finally block clears it.
    var saving by remember { mutableStateOf(false) }
    var confirmReset by remember(versionKey) { mutableStateOf(false) }
    // Set by requestSave when the end time is not valid, and read only by the invalid-window alert
    // further down.
    var confirmInvalidEnd by remember(versionKey) { mutableStateOf(false) }
    // pendingSave and pendingRisk are set together when a change needs confirmation and cleared
    // together by either alert button. The alert is shown only while pendingSave is non-null.
    var pendingSave by remember(versionKey) { mutableStateOf<EntertainmentRulesValues?>(null) }
    var pendingRisk by remember(versionKey) { mutableStateOf<EntertainmentRuleRisk?>(null) }
    // Holds the field name ("start" or "end") of the open time sheet, or null when no sheet is
    // open.
    var visibleSheet by remember(versionKey) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Editing needs all three: write access, a policy, and a child entry whose s("childId")
    // matches and whose entitlementAccess is not "LOCKED". If no entry matches, the comparison is
    // null != "LOCKED", which counts as editable.
    val section = state.canWrite && policy != null && state.children.firstOrNull { it.s("childId") == childId }?.s("entitlementAccess") != "LOCKED"
    // Adds two run-time conditions to section: no blocked entertainment operation for this child,
    // and no save of this screen in flight.
    val enabled = section && !state.blocked(OperationKey.entertainment(childId.orEmpty())) && !saving
    // These updated-state holders let lambdas created in earlier compositions read the current
    // values. This matters most for the catch block of a running save, which restores whatever
    // persistedDraft holds when the failure arrives.
    val entertainmentPolicy by rememberUpdatedState(policy)
    val persistedDraft by rememberUpdatedState(saved)
    val editable by rememberUpdatedState(section)
    // Runs when section changes and on first composition. Losing edit rights drops any pending
    // confirmation, closes the sheet and resets the draft to the stored values, so nothing edited
    // under the old rights can be submitted later.
    LaunchedEffect(section) {
        if (!section) {
            pendingSave = null
            pendingRisk = null
            visibleSheet = null
            draft = saved
        }
    }
    // submitPolicy is the only path that calls save in this composable. It silently does nothing
    // without a policy, without edit rights, while another save runs, or when the current draft is
    // missing or has an invalid end time.
    val submitPolicy: (EntertainmentRulesValues) -> Unit = { values ->
        val policyPayload = entertainmentPolicy
        if (policyPayload != null && editable && !saving && draft != null && draft!!.isValidEndTime && !confirmReset) {
            // saving is set before the coroutine starts, so a second call in the same frame fails
            // the !saving guard instead of launching a parallel save.
            saving = true
            confirmReset = false
            // The finally block clears saving even if save throws or the scope is cancelled.
            // A failed save is reported through state.error by the repository, and the draft goes
            // back to the stored values.
            scope.launch { try { save(policyPayload, values) } catch (e: Exception) { if (e is CancellationException) throw e; draft = persistedDraft } finally { saving = false } }
        }
    }
    // Invalid end times raise the alert and leave the draft unchanged. A blocked operation drops
    // the request entirely. Otherwise the draft takes the new values and the risk check chooses
    // between an immediate save and a confirmation. Passing confirmed = true skips the risk
    // result.
    val requestSave: (EntertainmentRulesValues, Boolean) -> Unit = { values, confirmed ->
        if (values.isValidEndTime) {
            if (!state.blocked(OperationKey.entertainment(childId.orEmpty()))) {
                // With no stored values, the new values are compared against themselves, so the
                // risk depends only on the new values and the current state.
                val base = saved ?: values
                val risk = EntertainmentRuleRisk.of(base, values, state, childId.orEmpty())
                // The draft is updated before submitPolicy runs. Its isValidEndTime guard then
                // checks these same values, which already passed the test above.
                draft = values
                when {
                    confirmed || risk == null -> submitPolicy(values)
                    else -> {
                        // A risky change waits here. The alert's Save button later hands
                        // pendingSave to submitPolicy, and its cancel button restores the draft.
                        pendingSave = values
                        pendingRisk = risk
                    }
                }
            }
        } else confirmInvalidEnd = true
    }
    // Uses the single-character labels when tr returns its first argument for this probe pair,
    // otherwise English initials. Both lists run Monday to Sunday so they index like
    // selectedWeekday.
    val dayNames = if (tr("中", "en") == "中") listOf("一", "二", "三", "四", "五", "六", "日") else listOf("M", "T", "W", "T", "F", "S", "S")
    // Index 0 is Monday, matching selectedWeekday.
    val fullDayNames = listOf(tr("周一", "Monday"), tr("周二", "Tuesday"), tr("周三", "Wednesday"), tr("周四", "Thursday"), tr("周五", "Friday"), tr("周六", "Saturday"), tr("周日", "Sunday"))
    // Every text below inherits a 1.2em line height and no extra font padding, unless it overrides
    // these itself.
    CompositionLocalProvider(LocalTextStyle provides LocalTextStyle.current.copy(lineHeight = 1.2.em, platformStyle = PlatformTextStyle(includeFontPadding = false))) {
    // The 110dp bottom padding and imePadding keep the last card reachable by scrolling when the
    // keyboard or bottom UI covers the screen.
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
                // Weight 1 lets the title take the remaining width, so the overflow button stays
                // at the end of the row.
                Text(
                    text = tr("娱乐时间", "Entertainment Time"),
                    modifier = Modifier.weight(1f),
                    color = rewardOrange,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Black,
                    lineHeight = 30.sp,
                    letterSpacing = (-.5).sp,
                    maxLines = 1,
                )
                // Only members whose membershipRole is "OWNER" get the overflow menu with the
                // refresh action.
                val isOwner = state.membershipRole == "OWNER"
                if (isOwner) {
                    var menuOpen by remember { mutableStateOf(false) }
                    val refreshOperation = OperationKey.entertainment(childId.orEmpty())
                    // While the entertainment operation for this child is blocked, the button is
                    // dimmed to 42% opacity and disabled.
                    val refreshBusy = state.blocked(refreshOperation)
                    Box {
                        IconButton(
                            onClick = { menuOpen = true },
                            modifier = Modifier.alpha(if (refreshBusy) .42f else 1f),
                            enabled = !refreshBusy,
                        ) { Icon(Icons.Rounded.MoreHoriz, tr("更多操作", "More actions"), Modifier.size(24.dp), tint = rootInk) }
                        DropdownMenu(
                            expanded = menuOpen,
                            onDismissRequest = { menuOpen = false },
                            containerColor = Color.White,
                            shape = RoundedCornerShape(10.dp),
                        ) {
                            // The blocked check runs again at click time, since the menu may have
                            // opened before the operation started.
                            DropdownMenuItem(
                                text = { Text(tr("刷新数据", "Refresh data"), fontSize = 14.sp, fontWeight = FontWeight.Bold) },
                                onClick = {
                                    menuOpen = false
                                    // A failed refresh is reported through state.error by the repository.
                                    if (!state.blocked(refreshOperation)) scope.launch { runCatching { refresh() } }
                                },
                            )
                        }
                    }
                }
            }
        }
        // A fixed-size header holding two labels. The second label is drawn on rewardOrange with
        // white text, and the row has no click handling.
        Row(Modifier.width(820.dp).height(58.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFFF0E4D0)), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
            listOf(tr("每日额度", "Daily limits"), tr("各天游玩开始和结束时间", "Session times")).forEachIndexed { index, label ->
                Row(
                    Modifier.width(369.dp).height(38.dp).clip(RoundedCornerShape(7.dp)).background(if (index == 1) rewardOrange else Color.Transparent),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center,
                ) { Text(label, color = if (index == 1) Color.White else rootInk, fontSize = 15.sp, fontWeight = FontWeight.Black, lineHeight = 18.sp, style = LocalTextStyle.current.copy(platformStyle = PlatformTextStyle(includeFontPadding = false))) }
                // Puts a 1dp gap after the first label only, between the two segments.
                if (index == 0) Spacer(Modifier.width(1.dp))
            }
        }
        // onSelected writes both the weekday and the draft. onApply then reads draft, which
        // already returns the value just written, and sends it through requestSave unconfirmed. So
        // the toggle and the end of a slider drag save the updated limits.
        DailyLimitTargetPicker(
            selectedWeekday = selectedWeekday,
            saved = persistedDraft,
            draft = draft,
            busy = saving,
            editable = enabled,
            locked = state.blocked(OperationKey.entertainment(childId.orEmpty())),
            onSelected = { selected, updated ->
                selectedWeekday = selected
                draft = updated
            },
            onApply = { requestSave(draft ?: return@DailyLimitTargetPicker, false) },
        )
        // The window section counts as on only when the draft has it on and the screen is
        // editable. While locked or saving, the day chips and times are hidden, not just disabled.
        WeekdayTimeRulesCard(
            dayNames = dayNames,
            fullDayNames = fullDayNames,
            weekdayTimesEnabled = draft?.windowEnabled == true && enabled,
            selectedWeekdays = draft?.selectedWeekdays.orEmpty(),
            starts = draft?.weekdayStarts.orEmpty(),
            ends = draft?.weekdayEnds.orEmpty(),
            enabled = enabled,
            onEnabledChange = { checked -> if (enabled) requestSave(draft?.copy(windowEnabled = checked) ?: return@WeekdayTimeRulesCard, false) },
            onToggleDay = { weekday -> if (enabled) {
                val current = draft ?: return@WeekdayTimeRulesCard
                // Adds an unselected day and removes a selected one, but never removes the last
                // remaining day. For example, [0, 2] with a tap on 2 becomes [0]; a tap on 0 then
                // leaves [0]; a tap on 4 gives [0, 4]. The result is always sorted.
                val updated = current.selectedWeekdays.let { if (weekday !in it) it + weekday else if (it.size > 1) it - weekday else it }.sorted()
                // Start and end times of days no longer selected are dropped, so the maps only
                // hold keys in selectedWeekdays.
                requestSave(current.copy(selectedWeekdays = updated, weekdayStarts = current.weekdayStarts.filterKeys { it in updated }, weekdayEnds = current.weekdayEnds.filterKeys { it in updated }), false)
            } },
            onEdit = { _, field -> if (enabled) {
                // Only the field name is kept and the weekday is ignored. The sheet below then
                // edits the session start or end through withSessionTime.
                visibleSheet = field
            } },
            onClear = { weekday, field -> if (enabled) {
                // Clears that weekday's start or end by passing null to withWeekdayTime, then
                // saves the result like any other edit.
                requestSave(draft?.withWeekdayTime(weekday, field, null) ?: return@WeekdayTimeRulesCard, false)
            } },
        )
    }
    }
    // Passing null whenever the screen is not enabled closes the sheet if edit rights are lost or
    // a save starts. The sheet edits the draft captured as current when it is composed.
    RetainedModal(if (enabled) visibleSheet else null) { field ->
        draft?.let { current ->
            EntertainmentTimeSheet(
                title = if (field == "start") tr("开始时间", "Start time") else tr("结束时间", "End time"),
                minutes = if (field == "start") current.start else current.end,
                dismiss = { visibleSheet = null },
                save = { minute -> if (editable) {
                    // The sheet closes even if requestSave rejects the time. In that case the
                    // invalid-window alert takes its place.
                    requestSave(current.withSessionTime(field, minute), false)
                    visibleSheet = null
                } },
            )
        }
    }
    // Both the dismiss action and the OK button only clear the flag. The draft keeps its last
    // valid values, because requestSave never stored the invalid ones.
    if (confirmInvalidEnd) TaskAlert(tr("时间段无效", "Invalid time window"), tr("娱乐结束时间需要晚于开始时间，当前暂不支持跨夜设置。", "The end time must be later than the start time. Overnight windows are not supported."), { confirmInvalidEnd = false }, tr("好的", "OK"), { confirmInvalidEnd = false }, null)
    // Shown only while section holds, which matches the effect above that clears pendingSave when
    // section turns false. CLEAR_BALANCE gets the destructive "end today's entertainment" wording.
    // Any other risk gets the pause wording.
    if (pendingSave != null && section) {
        TaskAlert(
            if (pendingRisk == EntertainmentRuleRisk.CLEAR_BALANCE) tr("保存将结束今日娱乐", "Saving will end today's entertainment")
            else tr("暂停当前娱乐？", "Pause current entertainment?"),
            if (pendingRisk == EntertainmentRuleRisk.CLEAR_BALANCE) tr("新的娱乐结束时间已经过去。保存后将结束当前娱乐，并清零今天剩余的娱乐时间。规则会在孩子设备同步后执行。", "The new end time has passed. Saving ends entertainment and clears today's remaining time when the child device syncs.")
            else tr("保存后，当前娱乐将暂停，剩余时间会保留。规则会在孩子设备同步后执行。", "Entertainment will pause and remaining time will be kept when the child device syncs."),
            {
                // Cancelling drops the held change and puts the draft back to the stored values,
                // so the cards stop showing the unconfirmed edit.
                pendingSave = null
                pendingRisk = null
                draft = saved
            },
            tr("保存", "Save"),
            {
                // Confirming submits through submitPolicy's guards, then clears the pending pair
                // whether or not a save was actually launched.
                submitPolicy(pendingSave ?: return@TaskAlert)
                pendingSave = null
                pendingRisk = null
            },
            busy = saving || state.busy,
            destructive = pendingRisk == EntertainmentRuleRisk.CLEAR_BALANCE,
        )
    }
}

/**
 * These accessors each read or write one state holder's value. The holder-based helpers below use
 * them instead of touching .value directly.
 */
private fun readValues(state: MutableState<EntertainmentRulesValues>): EntertainmentRulesValues = state.value

private fun readIntValue(state: MutableIntState): Int = state.intValue

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readSaving(state: MutableState<Boolean>): Boolean = state.value

internal fun writeSaving(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readCommitting(state: MutableState<Boolean>): Boolean = state.value

private fun writeCommitting(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readDraftValues(state: MutableState<EntertainmentRulesValues>): EntertainmentRulesValues = state.value

private fun readRisk(state: MutableState<EntertainmentRuleRisk?>): EntertainmentRuleRisk? = state.value

private fun readText(state: MutableState<String>): String = state.value

private fun readJson(state: State<JSONObject?>): JSONObject? = state.value

private fun readReady(state: State<Boolean>): Boolean = state.value

private fun writeValues(state: MutableState<EntertainmentRulesValues>, value: EntertainmentRulesValues) {
  state.value = value
}

/**
 * Same write as writeValues. The separate name is used for the holder that keeps values waiting on
 * a risk confirmation.
 */
private fun writeBlockedValues(state: MutableState<EntertainmentRulesValues>, value: EntertainmentRulesValues) {
  state.value = value
}

private fun writeRisk(state: MutableState<EntertainmentRuleRisk?>, value: EntertainmentRuleRisk?) {
  state.value = value
}

/**
 * Returns without effect when there is no base rules JSON, the rules are not ready, or a commit is
 * already running. Otherwise it marks saving, clears the pending flag, shows the new values and
 * commits them in scope. On failure it raises the pending flag and shows the saved values again.
 */
private fun onCommitValues(
  scope: CoroutineScope,
  baseRulesState: State<JSONObject?>,
  baseRulesReadyState: State<Boolean>,
  savingState: MutableState<Boolean>,
  pendingState: MutableState<Boolean>,
  pendingValuesState: MutableState<EntertainmentRulesValues>,
  commitRules: suspend (JSONObject, EntertainmentRulesValues) -> Unit,
  savedValuesState: State<EntertainmentRulesValues>,
  values: EntertainmentRulesValues,
) {
  val rules = readJson(baseRulesState) ?: return
  if (!readReady(baseRulesReadyState) || readFlag(savingState)) return
  // The saving flag is written before launch, so a repeated call returns at the guard above
  // instead of starting a second commit.
  writeFlag(savingState, true)
  writeSaving(pendingState, false)
  writeValues(pendingValuesState, values)
  scope.launch {
    try {
      commitRules(rules, values)
    } catch (e: Exception) {
      // Roll the shown values back to the last saved ones.
      writeSaving(pendingState, true)
      writeValues(pendingValuesState, savedValuesState.value)
    } finally {
      // Runs after both success and failure, so the saving flag never stays set once the commit
      // ends.
      writeFlag(savingState, false)
    }
  }
}

/**
 * Invalid values are not committed. Instead the committing flag is raised and the committed holder
 * is reset to pendingValues. Valid values are checked for risk, and only risk-free values reach
 * onCommitValue.
 */
private fun onRuleValuesChanged(
  guardianEditable: Boolean,
  pendingValues: EntertainmentRulesValues,
  state: ParentState,
  childId: String,
  onCommitValue: (EntertainmentRulesValues) -> Unit,
  confirmedBlockedValuesState: MutableState<EntertainmentRulesValues>,
  committedValuesState: MutableState<EntertainmentRulesValues>,
  committingState: MutableState<Boolean>,
  pendingRuleState: MutableState<EntertainmentRuleRisk?>,
  values: EntertainmentRulesValues,
) {
  if (!values.valid()) {
    writeCommitting(committingState, true)
    writeValues(committedValuesState, pendingValues)
    return
  }
  // Converted below to minutes since midnight. For example, 14:35 becomes 14 * 60 + 35 = 875.
  val nowLocal = LocalTime.now()
  // Latest live wallet of this child; without one the balance is treated as unlimited.
  val balance = state.wallets
    .filter { s(it, "childId") == childId && s(it, "familyId") == state.family?.let { family -> s(family, "familyId") } }
    .filter { s(it, "serviceRegion") == "mainlandChina" && it.isNull("deletedAt") }
    .maxByOrNull { it.optInt("revision") }
    ?.optInt("balanceSeconds")
    ?: Int.MAX_VALUE
  // The balance comes from the matching wallet with the highest revision. With revisions 2 and 5,
  // the one with 5 wins. optInt gives 0 when that wallet has no balanceSeconds, and no matching
  // wallet gives Int.MAX_VALUE. Without guardian edit rights the risk is null, so the change
  // commits directly.
  val risk = if (guardianEditable) {
    entertainmentRuleRisk(
      values,
      nowLocal.hour * 60 + nowLocal.minute,
      balance,
      parentEntertainmentStatus(state, childId) == ParentEntertainmentStatus.RUNNING,
    )
  } else {
    null
  }
  // A risky change is parked with its risk for a confirmation step and not committed here.
  if (risk != null) {
    writeBlockedValues(confirmedBlockedValuesState, values)
    writeRisk(pendingRuleState, risk)
    return
  }
  onCommitValue(values)
}

/**
 * Only moves the selected weekday. The limits themselves are not touched.
 */
private fun onLimitIndexChange(
    index: Int,
    selectedIndex: MutableIntState,
) {
    selectedIndex.intValue = index
}

/**
 * Replaces the selected day's limit in a copy of the limits and applies it unconfirmed. Does
 * nothing without current rules. selectedIndex must be within the limits list, or the assignment
 * throws IndexOutOfBoundsException.
 */
private fun updateLimit(
    currentRules: MutableState<EntertainmentRulesValues?>,
    applyRules: (EntertainmentRulesValues, Boolean) -> Unit,
    selectedIndex: MutableIntState,
    minutes: Int,
) {
    val rules = currentRules.value ?: return
    applyRules(
        rules.copy(
            limits =
                rules.limits.toMutableList().also {
                    it[selectedIndex.intValue] = minutes
                },
        ),
        false,
    )
}

/**
 * Wraps saveRules in a coroutine. saveRules itself does not suspend, so the launch only moves the
 * call out of the current frame.
 */
private fun launchSave(
    scope: CoroutineScope,
    onRulesChanged: (EntertainmentRulesValues) -> Unit,
    pendingRules: MutableState<EntertainmentRulesValues?>,
    pendingRisk: MutableState<EntertainmentRuleRisk?>,
    isConfirming: State<Boolean>,
    pendingError: MutableState<String?>,
) {
    scope.launch {
        saveRules(onRulesChanged, pendingRules, pendingRisk, isConfirming, pendingError)
    }
}

// The pending change is submitted only while confirming; the error is cleared either way.
private fun saveRules(
    onRulesChanged: (EntertainmentRulesValues) -> Unit,
    pendingRules: MutableState<EntertainmentRulesValues?>,
    pendingRisk: MutableState<EntertainmentRuleRisk?>,
    isConfirming: State<Boolean>,
    pendingError: MutableState<String?>,
) {
    pendingError.value = null
    if (isConfirming.value) submitPending(onRulesChanged, pendingRules, pendingRisk)
}

// The refresh button of ParentEntertainmentBody: refreshEntertainmentDraft with onSave as the
// refresh and the pending values as the latest stored ones.
@Suppress("UNCHECKED_CAST")
private fun saveRules(
    scope: CoroutineScope,
    onSave: (Any?) -> Unit,
    saving: MutableState<Boolean>,
    saveUnconfirmed: MutableState<Boolean>,
    pendingSave: State<*>,
    rulesState: MutableState<EntertainmentRulesValues?>,
) {
    // Runs the refresh in scope. The casts are unchecked because of generic erasure, so a holder
    // of another type would fail only when its value is used.
    scope.launch {
        refreshEntertainmentDraft({ onSave(null) }, saving, saveUnconfirmed, pendingSave as State<EntertainmentRulesValues>, rulesState as MutableState<EntertainmentRulesValues>)
    }
}

/**
 * "start" sets the start time. Any other updateKind sets the end. For example, "end" with
 * restMinutes 1260 gives an end of 21:00. The result is passed as confirmed, and only while
 * isConfirming is true. The error is cleared either way.
 */
private fun confirmChange(
    onRulesChanged: (EntertainmentRulesValues, Boolean) -> Unit,
    updateKind: String,
    values: EntertainmentRulesValues,
    pendingError: MutableState<String?>,
    isConfirming: State<Boolean>,
    restMinutes: Int,
) {
    pendingError.value = null
    if (isConfirming.value) {
        onRulesChanged(
            when (updateKind) {
                "start" -> values.copy(start = restMinutes)
                else -> values.copy(end = restMinutes)
            },
            true,
        )
    }
}

/**
 * Clears the pending change and its risk, then installs the confirmed values as the current rules.
 */
private fun applyRules(
    confirmed: EntertainmentRulesValues,
    pendingRules: MutableState<EntertainmentRulesValues?>,
    pendingRisk: MutableState<EntertainmentRuleRisk?>,
    currentRules: MutableState<EntertainmentRulesValues?>,
) {
    pendingRules.value = null
    pendingRisk.value = null
    currentRules.value = confirmed
}

/**
 * Both pending holders are cleared before the callback runs, so the callback sees no pending
 * change. A null pending value clears them and calls nothing.
 */
private fun submitPending(
    onRulesChanged: (EntertainmentRulesValues) -> Unit,
    pendingRules: MutableState<EntertainmentRulesValues?>,
    pendingRisk: MutableState<EntertainmentRuleRisk?>,
) {
    val values = pendingRules.value
    pendingRules.value = null
    pendingRisk.value = null
    if (values != null) {
        onRulesChanged(values)
    }
}

/**
 * A label with a trailing switch. The test tag is "entertainment." followed by tag.
 */
@Composable
private fun EntertainmentToggle(
    title: String,
    tag: String,
    checked: Boolean,
    enabled: Boolean,
    change: (Boolean) -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        // Setting the minimum interactive size to 0dp lets the switch keep its 32dp height instead
        // of being enlarged to the default touch size.
        CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
            Switch(
                checked = checked,
                onCheckedChange = change,
                enabled = enabled,
                colors =
                    SwitchDefaults.colors(
                        checkedThumbColor = Color.White,
                        checkedTrackColor = grass,
                    ),
                modifier = Modifier.height(32.dp).testTag("entertainment.$tag"),
            )
        }
    }
}

/**
 * Formats minutes since midnight as HH:MM. For example, 545 becomes "09:05" and 1290 becomes
 * "21:30". Locale.ROOT keeps the digits ASCII.
 */
private fun Int.entertainmentTime(): String = "%02d:%02d".format(Locale.ROOT, this / 60, this % 60)

/**
 * The JvmName is needed because the extension Int.entertainmentTime and this function would
 * otherwise compile to the same JVM signature.
 */
@JvmName("entertainmentTimeOf")
private fun entertainmentTime(minutes: Int): String = minutes.entertainmentTime()

/**
 * A slider drawn on a canvas for limits from 5 to 200 minutes. onChange fires on every drag step.
 * onFinish fires once on a tap, at the end of a drag, or on an accessibility set.
 */
@Composable
private fun EntertainmentLimitSlider(
    value: Int,
    enabled: Boolean,
    modifier: Modifier,
    onChange: (Int) -> Unit,
    onFinish: (Int) -> Unit,
) {
    // The gesture blocks restart only when enabled changes. These holders let those long-lived
    // coroutines call the latest callbacks and read the latest value.
    val dragValue = rememberUpdatedState(value)
    val dragChange = rememberUpdatedState(onChange)
    val dragFinish = rememberUpdatedState(onFinish)
    // Maps a position along the track to a limit between 5 and 200 in steps of 5.
    fun quantized(fraction: Float): Int {
        val raw = 5 + fraction * (200 - 5)
        // For example, fraction 0.5 gives raw 102.5, then 20.5, which rounds to 21, giving 105. A
        // negative fraction clamps to 1 × 5 = 5, and anything past the end clamps to 40 × 5 = 200.
        return (raw / 5).roundToInt().coerceIn(1, 40) * 5
    }
    val sliderModifier = modifier
        .height(44.dp)
        .testTag("entertainment.limit")
        .semantics {
            // Forty allowed values, 5 through 200, leave 38 intermediate steps between the two
            // ends.
            progressBarRangeInfo = ProgressBarRangeInfo(
                current = value.toFloat(),
                range = 5f..200f,
                steps = 38
            )
            if (!enabled) {
                disabled()
            } else {
                setProgress { target ->
                    val next = (target / 5).roundToInt().coerceIn(1, 40) * 5
                    dragChange.value(next)
                    dragFinish.value(next)
                    true
                }
            }
        }
        .pointerInput(enabled) {
            // A tap reports the same quantized value to both callbacks. The 12dp subtraction
            // matches the track inset drawn below, and coerceAtLeast(1f) keeps the divisor
            // positive on a very narrow slider.
            if (enabled) detectTapGestures { pos ->
                dragChange.value(quantized((pos.x - 12.dp.toPx()) / (size.width - 24.dp.toPx()).coerceAtLeast(1f)))
                dragFinish.value(quantized((pos.x - 12.dp.toPx()) / (size.width - 24.dp.toPx()).coerceAtLeast(1f)))
            }
        }
        .pointerInput(enabled) {
            // onChange fires only during the drag. onDragEnd finishes with dragValue, which is the
            // value passed in at the last recomposition.
            if (enabled) detectHorizontalDragGestures(
                onHorizontalDrag = { change, _ ->
                    change.consume()
                    dragChange.value(quantized((change.position.x - 12.dp.toPx()) / (size.width - 24.dp.toPx()).coerceAtLeast(1f)))
                },
                onDragEnd = { dragFinish.value(dragValue.value) },
            )
        }
    Canvas(sliderModifier) {
        val pad = 12.dp.toPx()
        val y = size.height / 2
        // The thumb sits at the value's fraction of the 195-minute span. For example, 105 gives
        // (105 - 5) / 195 ≈ 0.51 of the inset track.
        val x = pad + (size.width - pad * 2) * (value - 5) / 195f
        drawLine(
            color = border,
            start = Offset(pad, y),
            end = Offset(size.width - pad, y),
            strokeWidth = 4.dp.toPx(),
            cap = StrokeCap.Round
        )
        // The green part runs from the left inset to the thumb, over the full grey track drawn
        // first.
        drawLine(
            color = grass,
            start = Offset(pad, y),
            end = Offset(x, y),
            strokeWidth = 4.dp.toPx(),
            cap = StrokeCap.Round
        )
        // Drawn before the thumb: a circle 1dp larger and 1dp lower acts as its shadow.
        drawCircle(
            Color.Black.copy(alpha = 0.08f),
            radius = pad + 1.dp.toPx(),
            center = Offset(x, y + 1.dp.toPx())
        )
        drawCircle(Color.White, radius = pad, center = Offset(x, y))
    }
}

/**
 * A label next to a rounded HH:MM pill. The pill is tagged "entertainment.time." followed by tag
 * and is clickable only when enabled.
 */
@Composable
private fun EntertainmentTimeButton(
    title: String,
    tag: String,
    value: Int,
    enabled: Boolean,
    click: () -> Unit
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(title, color = muted, fontSize = 13.sp)
        Text(
            entertainmentTime(value),
            color = ink,
            fontSize = 18.sp,
            fontWeight = FontWeight.Normal,
            modifier = Modifier
                .testTag("entertainment.time.$tag")
                .clip(CircleShape)
                .background(Color(0xFFEFEFEC))
                .clickable(enabled = enabled, onClick = click)
                .padding(horizontal = 12.dp, vertical = 8.dp)
        )
    }
}

// Splits the stored minutes into an hour wheel and a minute wheel.
@Composable
private fun EntertainmentTimeSheet(
    title: String,
    minutes: Int,
    dismiss: () -> Unit,
    save: (Int) -> Unit
) {
    // These are remembered without keys, so they take minutes only when the sheet is first
    // composed. For example, 1290 gives hour 21 and minute 30.
    var hour by remember { mutableIntStateOf(minutes / 60) }
    var minute by remember { mutableIntStateOf(minutes % 60) }
    // Joins the wheels back into minutes since midnight. For example, 21 and 30 give 1290.
    val confirm = { save(hour * 60 + minute) }
    TaskSheet(
        title = title,
        dismiss = dismiss,
        saveTitle = tr("完成", "Done"),
        save = confirm,
        fixedHeight = 286.dp
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The hour wheel runs from 0 to 23 and the minute wheel from 0 to 59. Each writes only
            // its own part.
            EntertainmentWheel(
                tag = "hour",
                value = hour,
                maximum = 23,
                modifier = Modifier.weight(1f)
            ) { hour = it }
            Text(":", fontSize = 24.sp)
            EntertainmentWheel(
                tag = "minute",
                value = minute,
                maximum = 59,
                modifier = Modifier.weight(1f)
            ) { minute = it }
        }
    }
}

@Composable
private fun EntertainmentWheel(
    tag: String,
    value: Int,
    maximum: Int,
    modifier: Modifier,
    change: (Int) -> Unit
) {
    // The NumberPicker listener is installed once, so it calls change through this holder to reach
    // the latest lambda.
    val state = rememberUpdatedState(change)
    val sized = modifier.height(176.dp).testTag("entertainment.wheel." + tag)
    // Exposes the wheel as an adjustable progress value for accessibility services
    val semanticsBlock = remember(value, maximum, state) {
        { receiver: androidx.compose.ui.semantics.SemanticsPropertyReceiver ->
            receiver.progressBarRangeInfo =
                ProgressBarRangeInfo(value.toFloat(), 0f..maximum.toFloat(), maximum - 1)
            // The range holds maximum + 1 values, hence maximum - 1 intermediate steps. A target
            // such as 30.6 rounds to 31 and is clamped into 0..maximum.
            receiver.setProgress { target ->
                state.value(target.roundToInt().coerceIn(0, maximum))
                true
            }
        }
    }
    val tagged = sized.semantics(properties = semanticsBlock)
    // The native picker is built once per maximum. It wraps past the ends, shows two-digit values,
    // and forwards each new value to the current change callback.
    val pickerFactory = remember(maximum, state) {
        { context: Context ->
            NumberPicker(context).apply {
                minValue = 0
                maxValue = maximum
                wrapSelectorWheel = true
                setFormatter { value -> "%02d".format(Locale.ROOT, value) }
                setOnValueChangedListener { _, _, newValue -> state.value(newValue) }
            }
        }
    }
    // Pushes the Compose-side value into the native picker whenever it changes, keeping the wheel
    // in step with the state.
    val pickerUpdate = remember(value) {
        { picker: NumberPicker -> picker.value = value }
    }
    AndroidView(pickerFactory, tagged, pickerUpdate)
}

private fun hourOf(state: MutableIntState): Int = state.intValue

private fun minuteOf(state: MutableIntState): Int = state.intValue

/**
 * Combines the two holders into minutes since midnight before calling function. For example, 7 and
 * 45 give 465.
 */
private fun confirmTime(
    function: (Int) -> Unit,
    hours: MutableIntState,
    minutes: MutableIntState
): Unit = function(
    hourOf(hours) * 60 +
        minuteOf(minutes)
)

// Body of the entertainment-rules screen: screen-time notice, daily limit, time window and save state.
@Composable
private fun ParentEntertainmentBody(
    child: JSONObject?,
    childId: String?,
    state: ParentState,
    scope: CoroutineScope,
    onSave: (Any?) -> Unit,
    saveUnconfirmed: MutableState<Boolean>,
    rulesState: MutableState<EntertainmentRulesValues?>,
    pendingSave: State<*>,
    editable: Boolean,
    onRulesSaved: (EntertainmentRulesValues, immediate: Boolean) -> Unit,
    dayLabels: List<String>,
    selectedDay: MutableIntState,
    saving: MutableState<Boolean>,
    dayNames: List<String>,
    pendingTimeField: MutableState<String?>,
) {
    // This body reads and writes rulesState directly instead of a local draft. Daily changes go
    // through onRulesSaved with immediate false, and the window toggle passes true.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = 16.dp, top = 24.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // ── 屏幕使用 Screen Time ──
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(cardSurface)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(tr("屏幕使用时间", "Screen Time"), fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text(
                tr(
                    "屏幕使用时间由孩子设备在本机执行。家长手机不会把自己的屏幕使用时间显示成孩子设备状态。",
                    "Screen Time runs on the child's device. This parent phone does not show its own Screen Time as the child's status.",
                ),
                color = muted, fontSize = 13.sp,
            )
        }

        // ── 娱乐规则 ──
        Column(
            modifier = Modifier
                .testTag("entertainment.rules")
                .fillMaxWidth()
                .questShadow(26.dp, 16.dp, 6.dp)
                .clip(RoundedCornerShape(26.dp))
                .background(cardSurface)
                .border(1.dp, border, RoundedCornerShape(26.dp))
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("⚙️", fontSize = 18.sp)
                Text(tr("娱乐规则", "Entertainment rules"), fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }

            // 每日娱乐上限
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Missing rules read as daily limit off, so the switch shows unchecked and the
                // explanation uses the disabled wording.
                val rulesValue = rulesState.value
                val dailyEnabled = rulesValue?.dailyEnabled == true
                EntertainmentToggle(
                    title = tr("每日娱乐上限", "Daily entertainment limit"),
                    tag = "daily",
                    checked = dailyEnabled,
                    enabled = editable,
                    change = { value ->
                        rulesState.value?.let { current ->
                            onRulesSaved(current.copy(dailyEnabled = value), false)
                        }
                    },
                )
                Text(
                    if (dailyEnabled) tr(
                        "开启时，孩子当天使用娱乐 App 的总时长达到下方设定的上限后会自动锁定。",
                        "When enabled, entertainment apps lock after the child reaches the daily limit.",
                    ) else tr(
                        "关闭后，每日上限不生效，孩子可以使用余额允许的全部娱乐时间（仍受娱乐时间段限制）。",
                        "When disabled, the child can use the available balance within the allowed time window.",
                    ),
                    color = muted, fontSize = 11.5.sp, lineHeight = 16.sp,
                )

                val dailyRules = rulesState.value
                // With the daily limit off, the chips and slider are dimmed to 45% opacity but
                // still drawn.
                Column(
                    modifier = Modifier.alpha(if (dailyRules?.dailyEnabled == true) 1f else 0.45f),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // 7 天 chips
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        dayLabels.forEachIndexed { index, label ->
                            val rulesVal = rulesState.value
                            // Chips accept clicks only while the daily limit is on and no save is
                            // in flight.
                            val isDailyOn = rulesVal?.dailyEnabled == true && !saving.value
                            val isSelected = selectedDay.intValue == index
                            Column(
                                modifier = Modifier
                                    .testTag("entertainment.day.$index")
                                    .weight(1f)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(if (isSelected) grass else Color.White.copy(alpha = 0.88f))
                                    .clickable(enabled = isDailyOn) {
                                        onLimitIndexChange(index, selectedDay)
                                    }
                                    .padding(vertical = 7.dp),
                                verticalArrangement = Arrangement.spacedBy(2.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Text(label, color = if (isSelected) Color.White else muted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                Text(
                                    rulesVal?.limits?.get(index)?.let { "$it" } ?: "—",
                                    color = if (isSelected) Color.White.copy(alpha = 0.9f) else muted.copy(alpha = 0.7f),
                                    fontSize = 10.sp, fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                    }

                    // Slider
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(cardSurface.copy(alpha = 0.78f), RoundedCornerShape(14.dp))
                            .padding(horizontal = 12.dp, vertical = 3.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(dayNames[selectedDay.intValue], modifier = Modifier.widthIn(min = 32.dp), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        val rulesVal = rulesState.value
                        // Falls back to 20 minutes for the slider position when no rules are
                        // loaded.
                        val sliderValue = rulesVal?.limits?.get(selectedDay.intValue) ?: 20
                        EntertainmentLimitSlider(
                            value = sliderValue,
                            enabled = editable && rulesState.value?.dailyEnabled == true,
                            modifier = Modifier.weight(1f),
                            onChange = { v ->
                                rulesState.value?.let { current ->
                                    val l = current.limits.toMutableList(); l[selectedDay.intValue] = v
                                    // Dragging only rewrites rulesState locally. The save happens
                                    // in onFinish through updateLimit.
                                    rulesState.value = current.copy(limits = l)
                                }
                            },
                            onFinish = { v ->
                                updateLimit(rulesState, onRulesSaved, selectedDay, v)
                            },
                        )
                        Text(
                            rulesState.value?.limits?.get(selectedDay.intValue)?.let { "$it " + tr("分钟", "min") } ?: "—",
                            color = green, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        )
                    }
                    Text(
                        tr("范围 5–200 分钟，步进 5 分钟；逐天分别设置。", "5–200 minutes in 5-minute steps; set each day separately."),
                        color = muted, fontSize = 11.5.sp,
                    )
                }
            }

            HorizontalDivider(modifier = Modifier.padding(vertical = 2.dp), color = border)

            // 娱乐时间段
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                val windowEnabled = rulesState.value?.windowEnabled == true
                EntertainmentToggle(
                    title = tr("启用娱乐时间段", "Use a time window"),
                    tag = "window",
                    checked = windowEnabled,
                    enabled = editable,
                    change = { value ->
                        rulesState.value?.let { current ->
                            onRulesSaved(current.copy(windowEnabled = value), true)
                        }
                    },
                )
                Text(
                    if (windowEnabled) tr(
                        "开启时，孩子只能在设定时段内使用娱乐 App。", "When enabled, entertainment apps are available only in this time window.",
                    ) else tr(
                        "关闭后，孩子当天可以随时使用已经获得的娱乐时间，当天未使用的剩余时间仍会在当天结束时清零。",
                        "When disabled, earned time can be used throughout the day. Unused time still expires at the end of the day.",
                    ),
                    color = muted, fontSize = 11.5.sp, lineHeight = 16.sp,
                )

                // Start and end rows appear only when rules exist and the window is on.
                rulesState.value?.takeIf { it.windowEnabled }?.let { windowRules ->
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Text(tr("允许娱乐时间段", "Allowed time"), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        Text("${entertainmentTime(windowRules.start)} - ${entertainmentTime(windowRules.end)}", color = green, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    }
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        // The buttons only record which field to edit. Opening a sheet for
                        // pendingTimeField happens outside this composable.
                        EntertainmentTimeButton(tr("开始", "Start"), "start", windowRules.start, editable) { pendingTimeField.value = "start" }
                        EntertainmentTimeButton(tr("结束", "End"), "end", windowRules.end, editable) { pendingTimeField.value = "end" }
                    }
                }
            }
        }

        // 只读提示
        if (child == null) {
            Text(
                text = if (childId == null) tr("请先添加孩子，再设置娱乐规则。", "Add a child to set entertainment rules.")
                else tr("娱乐规则尚未同步，请联网刷新后再修改。", "Entertainment rules have not synced. Refresh online before editing."),
                color = muted, fontSize = 12.sp,
            )
        }
        if (state.children.find { it.s("childId") == childId }?.s("entitlementAccess") == "LOCKED") {
            Text(tr("该孩子当前为只读状态，无法修改娱乐规则。", "This child is read-only; entertainment rules cannot be edited."), color = muted, fontSize = 12.sp)
        }

        // 写入权限提示
        WriteAccessNotice(state)

        // 保存反馈
        if (saving.value) {
            // Shows the operation's current phase, or SAVING when no operation is recorded for
            // this child.
            val operation = state.operations[OperationKey.entertainment(childId.orEmpty())]
            OperationFeedback(operation ?: OperationPhase.SAVING)
        }
        if (saveUnconfirmed.value) {
            Text(tr("保存未确认，请刷新规则后重试。", "Save was not confirmed. Refresh the rules and try again."), color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }
        // Refresh is offered after an unconfirmed save, when no child rules are loaded, or without
        // write access. It is disabled while anything is busy or saving.
        if (saveUnconfirmed.value || child == null || !state.canWrite) {
            TextButton(
                onClick = { saveRules(scope, onSave, saving, saveUnconfirmed, pendingSave, rulesState) },
                enabled = !state.busy && !saving.value,
            ) {
                Text(
                    text = tr("刷新", "Refresh"),
                    fontSize = 14.sp, fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

// One card for the daily limits: the day chips pick the weekday, and the slider edits that day's
// limit in the draft while dragging and applies it when the drag ends. The toggle applies at once.
@Composable
private fun DailyLimitTargetPicker(
    selectedWeekday: Int,
    saved: EntertainmentRulesValues?,
    draft: EntertainmentRulesValues?,
    busy: Boolean,
    editable: Boolean,
    locked: Boolean,
    onSelected: (Int, EntertainmentRulesValues?) -> Unit,
    onApply: () -> Unit,
) {
    // The cards display the draft when there is one and the stored values otherwise. Edits always
    // start from draft.
    val shown = draft ?: saved
    val dayNames = listOf(tr("周一", "Mon"), tr("周二", "Tue"), tr("周三", "Wed"), tr("周四", "Thu"), tr("周五", "Fri"), tr("周六", "Sat"), tr("周日", "Sun"))
    // Returns null when there is no draft. Otherwise it returns a copy whose limit for the
    // selected weekday is replaced.
    val withLimit = { minutes: Int -> draft?.let { it.copy(limits = it.limits.toMutableList().also { limits -> limits[selectedWeekday] = minutes }) } }
    Column(
        Modifier.fillMaxWidth().questShadow(26.dp, 16.dp, 6.dp).clip(RoundedCornerShape(26.dp)).background(cardSurface)
            .border(1.dp, border, RoundedCornerShape(26.dp)).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Without a draft the toggle returns before onApply, so nothing is saved.
        EntertainmentToggle(tr("每日娱乐上限", "Daily entertainment limit"), "daily", shown?.dailyEnabled == true, editable) { checked ->
            onSelected(selectedWeekday, draft?.copy(dailyEnabled = checked) ?: return@EntertainmentToggle)
            onApply()
        }
        Column(Modifier.alpha(if (shown?.dailyEnabled == true) 1f else .45f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                dayNames.forEachIndexed { index, label ->
                    val selected = index == selectedWeekday
                    Column(
                        Modifier.testTag("entertainment.day.$index").weight(1f).clip(RoundedCornerShape(12.dp))
                            .background(if (selected) grass else Color.White.copy(alpha = .88f))
                            .clickable(enabled = !busy && !locked) { onSelected(index, draft) }.padding(vertical = 7.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(label, color = if (selected) Color.White else muted, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                        // getOrNull shows "—" for a limits list shorter than seven instead of
                        // throwing.
                        Text(shown?.limits?.getOrNull(index)?.let { "$it" } ?: "—", color = if (selected) Color.White.copy(alpha = .9f) else muted.copy(alpha = .7f), fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
            Row(
                Modifier.fillMaxWidth().background(cardSurface.copy(alpha = .78f), RoundedCornerShape(14.dp)).padding(horizontal = 12.dp, vertical = 3.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(dayNames[selectedWeekday], modifier = Modifier.widthIn(min = 32.dp), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // The slider falls back to 20 minutes without values, and it is enabled only when
                // the draft's daily limit is on.
                EntertainmentLimitSlider(
                    value = shown?.limits?.getOrNull(selectedWeekday) ?: 20,
                    enabled = editable && draft?.dailyEnabled == true,
                    modifier = Modifier.weight(1f),
                    onChange = { minutes -> onSelected(selectedWeekday, withLimit(minutes) ?: return@EntertainmentLimitSlider) },
                    onFinish = { minutes ->
                        onSelected(selectedWeekday, withLimit(minutes) ?: return@EntertainmentLimitSlider)
                        onApply()
                    },
                )
                Text(shown?.limits?.getOrNull(selectedWeekday)?.let { "$it " + tr("分钟", "min") } ?: "—", color = green, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            Text(tr("范围 5–200 分钟，步进 5 分钟；逐天分别设置。", "5–200 minutes in 5-minute steps; set each day separately."), color = muted, fontSize = 11.5.sp)
        }
    }
}

// The play window card: the toggle switches the window on or off, the chips pick the weekdays,
// and each picked weekday shows its start and end, which open the time sheet or are cleared.
@Composable
private fun WeekdayTimeRulesCard(
    dayNames: List<String>,
    fullDayNames: List<String>,
    weekdayTimesEnabled: Boolean,
    selectedWeekdays: List<Int>,
    starts: Map<Int, Int>,
    ends: Map<Int, Int>,
    enabled: Boolean,
    onEnabledChange: (Boolean) -> Unit,
    onToggleDay: (Int) -> Unit,
    onEdit: (Int, String) -> Unit,
    onClear: (Int, String) -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().questShadow(26.dp, 16.dp, 6.dp).clip(RoundedCornerShape(26.dp)).background(cardSurface)
            .border(1.dp, border, RoundedCornerShape(26.dp)).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The switch reports through onEnabledChange. In the caller that applies the change at
        // once.
        EntertainmentToggle(tr("启用娱乐时间段", "Use a time window"), "window", weekdayTimesEnabled, enabled, onEnabledChange)
        Text(
            if (weekdayTimesEnabled) tr("开启时，孩子只能在设定时段内使用娱乐 App。", "When enabled, entertainment apps are available only in this time window.")
            else tr("关闭后，孩子当天可以随时使用已经获得的娱乐时间，当天未使用的剩余时间仍会在当天结束时清零。", "When disabled, earned time can be used throughout the day. Unused time still expires at the end of the day."),
            color = muted, fontSize = 11.5.sp, lineHeight = 16.sp,
        )
        // The day chips and per-day times are drawn only while weekdayTimesEnabled is true.
        if (weekdayTimesEnabled) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                dayNames.forEachIndexed { index, label ->
                    val selected = index in selectedWeekdays
                    Text(
                        label,
                        modifier = Modifier.testTag("entertainment.weekday.$index").weight(1f).clip(RoundedCornerShape(12.dp))
                            .background(if (selected) grass else Color.White.copy(alpha = .88f))
                            .clickable(enabled = enabled) { onToggleDay(index) }.padding(vertical = 7.dp),
                        color = if (selected) Color.White else muted, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            // One block per selected weekday, in list order. fullDayNames must cover every index
            // in selectedWeekdays.
            selectedWeekdays.forEach { day ->
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(fullDayNames[day], fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        // A time button appears only when that day has a value for the field. The
                        // clear "×" is always drawn, even when there is nothing to clear.
                        listOf("start" to tr("开始", "Start"), "end" to tr("结束", "End")).forEach { (field, title) ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                (if (field == "start") starts else ends)[day]?.let { time ->
                                    EntertainmentTimeButton(title, "$field.$day", time, enabled) { onEdit(day, field) }
                                }
                                Text(
                                    "×",
                                    modifier = Modifier.testTag("entertainment.clear.$field.$day").clip(CircleShape)
                                        .clickable(enabled = enabled) { onClear(day, field) }.padding(horizontal = 8.dp, vertical = 4.dp),
                                    color = muted, fontSize = 16.sp,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
