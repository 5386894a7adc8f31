package com.milador.questu.parent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milador.questu.parent.data.EntertainmentRulesValues
import com.milador.questu.parent.data.OperationKey
import com.milador.questu.parent.data.OperationPhase
import com.milador.questu.parent.data.ParentState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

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
                val rulesValue = rulesState.value
                // Rules that have not loaded yet (null) count as disabled, so the toggle shows off
                // and the dependent controls are dimmed.
                val dailyEnabled = rulesValue?.dailyEnabled == true
                // The callback does nothing while rules are null. A daily toggle change passes
                // immediate = false to onRulesSaved, while the window toggle passes true.
                EntertainmentToggle(
                    title = tr("每日娱乐上限", "Daily entertainment limit"),
                    key = "daily",
                    checked = dailyEnabled,
                    enabled = editable,
                    onCheckedChange = { value ->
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

                // Dims the per-day controls to 45% opacity when the daily limit is off. The
                // controls stay visible, so the stored values can still be read.
                val dailyRules = rulesState.value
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
                            // Day chips accept taps only while the daily limit is on and no save
                            // is running. This keeps the selected day fixed while a save is in
                            // progress.
                            val isDailyOn = rulesVal?.dailyEnabled == true && !saving.value
                            val isSelected = selectedDay.intValue == index
                            Column(
                                modifier = Modifier
                                    .testTag("entertainment.day.$index")
                                    .weight(1f)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(if (isSelected) grass else Color.White.copy(alpha = 0.88f))
                                    .clickable(enabled = isDailyOn) {
                                        // Selecting a day changes only which limit the slider
                                        // below edits. It does not change any rule.
                                        selectDay(index, selectedDay)
                                    }
                                    .padding(vertical = 7.dp),
                                verticalArrangement = Arrangement.spacedBy(2.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Text(label, color = if (isSelected) Color.White else muted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                // Shows "—" for a day when rules are not loaded.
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
                        // selectedDay indexes dayNames and limits directly, so it must stay within
                        // the bounds of both lists or this throws.
                        Text(dayNames[selectedDay.intValue], modifier = Modifier.widthIn(min = 32.dp), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        val rulesVal = rulesState.value
                        // Falls back to 20 when rules are not loaded, so the slider always has a
                        // value to draw.
                        val sliderValue = rulesVal?.limits?.get(selectedDay.intValue) ?: 20
                        EntertainmentLimitSlider(
                            value = sliderValue,
                            enabled = editable && rulesState.value?.dailyEnabled == true,
                            modifier = Modifier.weight(1f),
                            onValueChange = { v ->
                                rulesState.value?.let { current ->
                                    val l = current.limits.toMutableList(); l[selectedDay.intValue] = v
                                    // While dragging, only the local rules state is replaced with
                                    // a copied list. Persisting happens once, in
                                    // onValueChangeFinished, so a drag does not trigger a save for
                                    // every step.
                                    rulesState.value = current.copy(limits = l)
                                }
                            },
                            onValueChangeFinished = { v ->
                                onLimitChanged(rulesState, onRulesSaved, selectedDay, v)
                            },
                        )
                        Text(
                            rulesState.value?.limits?.get(selectedDay.intValue)?.let { "$it " + tr("分钟", "min") } ?: "—",
                            color = green, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        )
                    }
                    // Describes the 5–200 minute range in 5-minute steps; this text is not what
                    // enforces those limits.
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
                    key = "window",
                    checked = windowEnabled,
                    enabled = editable,
                    onCheckedChange = { value ->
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

                // The time window rows appear only when rules are loaded and the window is
                // enabled.
                rulesState.value?.takeIf { it.windowEnabled }?.let { windowRules ->
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Text(tr("允许娱乐时间段", "Allowed time"), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        Text("${entertainmentTime(windowRules.start)} - ${entertainmentTime(windowRules.end)}", color = green, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    }
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        // The buttons only record which field is being edited, as the keys "start"
                        // or "end". The actual time change is applied wherever pendingTimeField is
                        // consumed.
                        EntertainmentTimeButton(tr("开始", "Start"), "start", windowRules.start, editable) { pendingTimeField.value = "start" }
                        EntertainmentTimeButton(tr("结束", "End"), "end", windowRules.end, editable) { pendingTimeField.value = "end" }
                    }
                }
            }
        }

        // 只读提示
        if (child == null) {
            // Distinguishes two cases: no child selected at all, and a known child whose rules
            // have not synced yet.
            Text(
                text = if (childId == null) tr("请先添加孩子，再设置娱乐规则。", "Add a child to set entertainment rules.")
                else tr("娱乐规则尚未同步，请联网刷新后再修改。", "Entertainment rules have not synced. Refresh online before editing."),
                color = muted, fontSize = 12.sp,
            )
        }
        // Matches the child by its "childId" string. The notice appears only when that child's
        // entitlementAccess is exactly "LOCKED".
        if (state.children.find { it.s("childId") == childId }?.s("entitlementAccess") == "LOCKED") {
            Text(tr("该孩子当前为只读状态，无法修改娱乐规则。", "This child is read-only; entertainment rules cannot be edited."), color = muted, fontSize = 12.sp)
        }

        // 写入权限提示
        WriteAccessNotice(state)

        // 保存反馈
        if (saving.value) {
            // Operations are keyed by child id, with an empty id when childId is null. Without a
            // recorded entry, the feedback shows the SAVING phase.
            val operation = state.operations[OperationKey.entertainment(childId.orEmpty())]
            OperationFeedback(operation ?: OperationPhase.SAVING)
        }
        if (saveUnconfirmed.value) {
            Text(tr("保存未确认，请刷新规则后重试。", "Save was not confirmed. Refresh the rules and try again."), color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }
        // Refresh is offered when a save was not confirmed, when the child's rules are missing, or
        // when the parent cannot write.
        if (saveUnconfirmed.value || child == null || !state.canWrite) {
            // Disabled while the state is busy or a save is running, so only one save or refresh
            // request is in flight at a time.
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
