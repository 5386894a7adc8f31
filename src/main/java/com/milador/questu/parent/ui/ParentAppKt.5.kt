package com.milador.questu.parent.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.milador.questu.parent.data.ChildProfilePolicy
import com.milador.questu.parent.data.ParentRepository
import com.milador.questu.parent.data.ParentState
import org.json.JSONObject

// Renders the form, sheet or confirmation dialog for the editor that is currently open.
@Composable
private fun editorContent(dispatch: (suspend () -> Unit) -> Unit, repository: ParentRepository, stateHolder: State<ParentState>, deviceId: String, inviteInputState: MutableState<String>, inviteCodeState: MutableState<String?>, submittingEditorState: MutableState<Editor?>, editorState: MutableState<Editor?>, childDeleteState: MutableState<JSONObject?>, pendingChildState: MutableState<Pair<String, String?>?>, formFeedbackState: MutableState<String>, selectedChildIdState: MutableState<String>, rewardDraftState: MutableState<String?>, current: Editor) {
    val state by stateHolder
    // Assignments through these delegates write into the state objects passed in by the caller, so
    // the values outlive this composable.
    var inviteInput by inviteInputState
    var inviteCode by inviteCodeState
    // Busy flags compare by identity, so only this exact editor instance shows as submitting.
    val submittingEditor by submittingEditorState
    var editor by editorState
    val formFeedback by formFeedbackState
    val selectedChildId by selectedChildIdState
    when (current.kind) {
        "deleteChild", "deleteAccount", "dissolve" -> SensitiveDialog(current.kind, state, repository, dispatch, { if (editor == current) editor = null }) { sensitiveDialogBlock(current, repository, editorState) }
        "family", "renameFamily" -> SimpleForm(tr("家庭名称", "Family name"), listOf(tr("名称", "Name")), listOf(if (current.kind == "renameFamily") state.family?.s("displayName") ?: "" else ""), submittingEditor === current, { if (editor == current) editor = null }) { values -> renameFamilySubmit(dispatch, current, repository, editorState, values) }
        "join" -> SimpleForm(tr("加入家庭", "Join a family"), listOf(tr("邀请链接或邀请码", "Invitation link or code")), listOf(inviteInput), submittingEditor === current, { if (editor == current) editor = null }) { values ->
            runCatching {
                // Only a successful receive updates the input and the code. A failure leaves both
                // unchanged and is rethrown inside dispatch, so it goes through the same error
                // handling as the other submits. The raw text is kept for the field, and the
                // trimmed text is kept as the code.
                repository.receiveInvitation(values[0])
                inviteInput = values[0]
                inviteCode = values[0].trim()
            }.exceptionOrNull()?.let { error -> dispatch { throw error } }
        }
        "child", "editChild" -> ChildForm(current.value, repository, submittingEditor === current, { if (editor == current) editor = null }, ChildProfilePolicy.editable(state, current.value), if (current.value != null && ChildProfilePolicy.deleteVisible(state)) { { childDeleteAction(current, stateHolder, childDeleteState, pendingChildState) } } else null) { displayName, age, avatar, note, photo, crop -> childFormSubmit(dispatch, current, repository, deviceId, pendingChildState, editorState, displayName, age, avatar, note, photo, crop) }
        "templates" -> TaskTemplatePicker({ if (editor == current) editor = null }) { editor = Editor("taskTemplate", it) }
        "task", "taskTemplate" -> TaskForm(
            current.value,
            submittingEditor === current,
            { if (editor == current) editor = null },
            state.canWrite && current.value?.s("entitlementAccess") != "LOCKED",
            { toggleTaskActive(current, dispatch, repository, editorState) },
            state.pendingReviews.any { it.s("taskId") == current.value?.s("taskId") },
            current.value?.shouldReopenOneTime(state) ?: false,
            mayOfferInactiveTaskSave(formFeedback, current.value?.optBoolean("_template") ?: true, state.canWrite, state.entitlement?.s("billingState"), state.entitlement?.optJSONObject("capabilities")?.optJSONObject("limits")?.optInt("dailyScheduleLimit") ?: -1),
        ) { title, description, minutes, schedule, category, reminders, activate, extras -> taskFormSubmit(selectedChildIdState, repository, dispatch, current, editorState, title, description, minutes, schedule, category, reminders, activate, extras) }
        "reward" -> RewardForm(current.value, repository, submittingEditor === current, { if (editor == current) editor = null }, state.canWrite && state.rewardRecords.none { record -> !current.value?.s("familyRewardPlanId").isNullOrBlank() && record.s("familyRewardPlanId") == current.value?.s("familyRewardPlanId") }) { title, description, price, repeatable, requiresApproval, note, image, crop -> rewardFormSubmit(selectedChildIdState, dispatch, current, repository, rewardDraftState, editorState, title, description, price, repeatable, requiresApproval, note, image, crop) }
        "goal" -> GrowthGoalForm(state, selectedChildId, current.value?.s("goalType") ?: "DAILY_MINUTES", { if (editor == current) editor = null }) { goalType, targetMinutes, startMode -> goalFormSubmit(selectedChildIdState, dispatch, repository, current, editorState, goalType, targetMinutes, startMode) }
        "reject" -> ReviewOutcomeForm(current.value!!, submittingEditor === current, { if (editor == current) editor = null }) { reason, comment -> rejectSubmit(dispatch, repository, current, editorState, reason, comment) }
        "completion" -> CompletionDetailSheet(state, current.value!!, repository) { if (editor == current) editor = null }
        "bindIdentity", "replaceIdentity" -> IdentityForm(current.value?.takeUnless { it.optBoolean("_draft") }, state, repository, dispatch, { if (editor == current) editor = null }, current.value?.s("type"))
        "password" -> PasswordChange(submittingEditor === current, state.accountContext?.optBoolean("hasPassword") == true, { if (editor == current) editor = null }) { currentPassword, newPassword -> passwordSubmit(dispatch, repository, current, editorState, currentPassword, newPassword) }
        "revokeReview" -> {
            // The completion is looked up by id in the current state. It can be absent, for
            // example when it is not in the loaded list.
            val completion = state.completions.firstOrNull { it.s("completionId") == current.value?.s("completionId") }
            // When the completion is found, the minutes come from the current state. Otherwise the
            // snapshot on the editor value is used, and it falls back to 0 when the field or the
            // value is missing.
            val minutes = if (completion != null) completionRewardMinutes(state, completion, current.value) else current.value?.optInt("rewardMinutesSnapshot") ?: 0
            // Both language variants interpolate the same minutes value, so the two texts always
            // state the same amount.
            TaskAlert(tr("撤销本次完成？", "Revoke this completion?"), tr("将取消这条完成记录，并扣回对应的 $minutes 分钟娱乐时间。任务本身和其它记录不受影响。", "This completion and its $minutes minutes will be revoked. The task and other records are unchanged."), { if (editor == current) editor = null }, tr("撤销", "Revoke"), { revokeConfirm(dispatch, repository, current, editorState) }, busy = submittingEditor === current, destructive = true)
        }
        else -> {
            // Any kind not listed here gets the generic confirmation title.
            val title = when (current.kind) {
                "approve" -> tr("通过审核", "Approve task")
                "fulfill" -> tr("确认奖励已兑现", "Confirm reward fulfilled")
                "deleteTask" -> tr("删除任务", "Delete task")
                "removeDevice" -> tr("移除设备", "Remove device")
                "replaceDevice" -> tr("替换家长设备", "Replace parent device")
                "removeMember" -> tr("移除家长", "Remove parent")
                "leave" -> tr("退出家庭", "Leave family")
                "logout" -> tr("退出账号", "Sign out")
                else -> tr("确认操作", "Confirm action")
            }
            // Kinds without their own entry, including "deleteTask", get the generic server-side
            // permission text.
            val body = when (current.kind) {
                "approve" -> tr("以服务器最新状态完成审核，奖励将按原任务规则结算。", "Approve using the latest server state and the task's reward rules.")
                "fulfill" -> tr("请确认已把约定的奖励交给孩子。此操作不能撤回。", "Confirm the promised reward has been given. This cannot be undone.")
                "replaceDevice" -> tr("原设备会退出家庭服务。本设备使用当前账号的家长身份。", "The previous device will lose access. This device keeps your parent membership.")
                "removeDevice" -> tr("该设备的家庭绑定、会话及推送接收关系将失效。", "This device's family binding, sessions and push registration will end.")
                "removeMember" -> tr("该家长及其设备将失去当前家庭权限。", "This parent and their devices will lose access to this family.")
                "leave" -> tr("退出后将失去当前家庭资料与设备访问权限。", "You will lose access to this family's records and devices.")
                "logout" -> tr("退出当前账号并停用本设备的业务通知。", "Sign out and disable business notifications for this device.")
                else -> tr("服务器会验证权限，历史记录按现有规则保留。", "The server checks permissions. Existing history follows the retention rules.")
            }
            // Dismissing outside the dialog and Cancel are both blocked while this editor is
            // submitting. Each close only clears the editor if it still holds this one, so a stale
            // callback cannot close an editor opened later.
            AlertDialog(onDismissRequest = { if (submittingEditor !== current && editor == current) editor = null }, confirmButton = { alertContent(current, dispatch, repository, submittingEditorState, editorState) }, dismissButton = { TextButton(onClick = { if (editor == current) editor = null }, enabled = submittingEditor !== current) { Text(tr("取消", "Cancel")) } }, title = { Text(title) }, text = { Text(body) })
        }
    }
}
