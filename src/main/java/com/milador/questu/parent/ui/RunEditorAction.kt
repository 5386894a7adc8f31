package com.milador.questu.parent.ui

import androidx.compose.runtime.MutableState
import com.milador.questu.parent.data.ParentRepository
import com.milador.questu.parent.push.ParentPush

/** A confirmed action, dispatched by the editor's kind. */
internal suspend fun runEditorAction(
    current: Editor,
    repository: ParentRepository,
    editorState: MutableState<Editor?>
) {
    // An unmatched kind runs no action but still closes the editor below.
    when (current.kind) {
        "deleteTask" -> repository.deleteTask(current.value!!)
        "fulfill" -> repository.fulfillReward(current.value!!)
        "approve" -> repository.review(current.value!!.s("completionId"), "APPROVED")
        "logout" -> {
            // Push is disabled first; if it throws, logout never runs and the editor stays open.
            ParentPush.disable(repository)
            repository.logout()
        }
        "leave" -> repository.leaveFamily()
        "removeMember" -> repository.removeMember(current.value!!.s("familyMembershipId"))
        "replaceDevice" -> repository.bindParent(current.value!!.s("deviceBindingId"))
        "removeDevice" -> repository.removeDevice(current.value!!.s("deviceBindingId"))
    }
    if (editorState.value === current) editorState.value = null
}
