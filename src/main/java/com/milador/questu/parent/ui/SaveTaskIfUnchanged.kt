/*
 * Saves a task for a child, re-checking account state first when the task is inactive and either
 * new or built from a template. In that case the repository is refreshed. The save then goes ahead
 * only if the selected child, push scope, write permission, unlocked child access, FREE billing
 * and a daily schedule limit of 5 all still match. Otherwise check throws IDENTITY_CHANGED and
 * nothing is saved.
 */
package com.milador.questu.parent.ui

import androidx.compose.runtime.MutableState
import com.milador.questu.parent.data.ParentRepository
import com.milador.questu.parent.data.PushScope
import org.json.JSONObject

internal suspend fun saveTaskIfUnchanged(
    options: JSONObject,
    current: Editor,
    repository: ParentRepository,
    id: String,
    draftScope: PushScope?,
    title: String,
    detail: String,
    minutes: Int,
    mode: String,
    repeat: String,
    days: List<Int>,
    proof: Boolean,
    childIdState: MutableState<String?>,
    editorState: MutableState<Editor?>,
) {
    // An inactive task created from scratch or from a template needs a fresh state check first
    val blocked = !options.optBoolean("isActive", true) &&
        (current.value == null || current.value!!.optBoolean("_template"))
    if (blocked) {
        // Refreshing first means the checks below read current state rather than the state from
        // when the editor opened.
        repository.refresh()
        val latest = repository.state.value
        // Every condition must hold, so a null draftScope or a missing entitlement fails the
        // check.
        val identityStillCurrent =
            childIdState.value == id &&
            draftScope != null &&
            repository.pushScope == draftScope &&
            latest.canWrite &&
            latest.children.any {
                it.s("childId") == id &&
                    it.s("entitlementAccess") != "LOCKED"
            } &&
            latest.entitlement?.s("billingState") == "FREE" &&
            latest.entitlement
                ?.optJSONObject("capabilities")
                ?.optJSONObject("limits")
                ?.optInt("dailyScheduleLimit") == 5
        check(identityStillCurrent) { "IDENTITY_CHANGED" }
    }
    // Template editors pass null, so saveTask gets no existing task to update.
    repository.saveTask(
        current.value.takeUnless { current.kind == "taskTemplate" },
        id,
        title,
        detail,
        minutes,
        mode,
        repeat,
        days,
        proof,
        options,
    )
    // Clears only if the editor was not replaced during the suspending save.
    if (editorState.value === current) editorState.value = null
}
