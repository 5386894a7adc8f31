/*
 * Two suspend helpers for confirmed editor actions. The first maps the editor's kind to one
 * repository call, then closes the editor. The second wraps any such work: it turns a
 * non-cancellation failure into form error state, and into a snackbar when no editor was open. Its
 * finally block clears the saving and override markers. Every write is guarded by identity (===)
 * against the originating editor, so a request that finishes late does not close or mark an editor
 * opened after it.
 */
package com.milador.questu.parent.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.milador.questu.parent.data.ApiException
import com.milador.questu.parent.data.ParentRepository
import com.milador.questu.parent.data.PushScope
import com.milador.questu.parent.push.ParentPush
import java.util.concurrent.CancellationException

/** A confirmed action, dispatched by the editor's kind. */
internal suspend fun runEditorAction(
    current: Editor,
    repository: ParentRepository,
    editorState: MutableState<Editor?>
) {
    // An unlisted kind makes no repository call, but the editor still closes below.
    when (current.kind) {
        "deleteTask" -> repository.deleteTask(current.value!!)
        "fulfill" -> repository.fulfillReward(current.value!!)
        "approve" -> repository.review(current.value!!.s("completionId"), "APPROVED")
        "logout" -> {
            // If disabling push throws, the exception propagates and logout is skipped.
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

internal suspend fun runEditorAction(
    work: suspend () -> Unit,
    origin: Editor?,
    repository: ParentRepository,
    originIdentity: PushScope?,
    genericFailure: String,
    snackbar: SnackbarHostState,
    editor: MutableState<Editor?>,
    editorFailureCode: MutableState<String?>,
    editorError: MutableState<String?>,
    editorSavingFor: MutableState<Editor?>,
    editorOperationOverride: MutableState<Pair<Editor?, String?>?>
) {
    try {
        // Cancellation is rethrown so coroutine cancellation propagates instead of becoming a form
        // error.
        work()
    } catch (error: CancellationException) { throw error } catch (error: Exception) {
        // Only report the failure if the user is still on the same editor and account scope.
        if (editor.value === origin && repository.pushScope == originIdentity) {
            // Only an ApiException whose code is in taskCapacityErrorCodes keeps its code; any
            // other failure stores null, replacing an earlier code.
            val code = (error as? ApiException)?.code?.takeIf { it in taskCapacityErrorCodes }
            editorFailureCode.value = code
            val safeMessage = safeFormError(repository.message(error), genericFailure)
            editorError.value = safeMessage
            // The snackbar shows only when no editor was open and the repository state holds no
            // error of its own.
            if (origin == null && repository.state.value.error.isNullOrBlank()) {
                snackbar.showSnackbar(safeMessage)
            }
        }
    } finally {
        // This runs on success, failure and cancellation alike.
        if (editorSavingFor.value === origin) {
            editorSavingFor.value = null
        }
        if (editorOperationOverride.value?.first === origin) {
            editorOperationOverride.value = null
        }
    }
}
