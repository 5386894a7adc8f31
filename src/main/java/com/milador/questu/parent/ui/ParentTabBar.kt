/*
 * Holds small read and write helpers over Compose state holders, a handler that checks a picked
 * child against the current parent state and persists the choice, an action runner, and the tab
 * bar composable. The action runner is the core: it takes the current editor, stops a second
 * action for the same editor while one runs, launches the suspending work on the given scope, and
 * posts its message or error. It records the repository's push scope before launching and compares
 * it again afterwards, so a result that arrives after the scope changed is discarded.
 */
package com.milador.questu.parent.ui

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.milador.questu.parent.data.ParentRepository
import com.milador.questu.parent.data.ParentState
import com.milador.questu.parent.data.PushScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal fun parentStateOf(state: State<ParentState>): ParentState = state.value

private fun setSelectedChild(state: MutableState<String?>, id: String) {
    state.value = id
}

private fun setFeedback(state: MutableState<String?>, text: String?) {
    state.value = text
}

private fun setErrorText(state: MutableState<String?>, text: String?) {
    state.value = text
}

private fun setLastEditor(state: MutableState<Editor?>, editor: Editor) {
    state.value = editor
}

private fun isSheetOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setSheetOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun isDrawerOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setDrawerOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun selectedChildId(state: MutableState<String?>): String? = state.value

private fun currentEditor(state: MutableState<Editor?>): Editor? = state.value

private fun childrenJson(state: MutableState<JSONObject?>): JSONObject? = state.value

private fun lastEditor(state: MutableState<Editor?>): Editor? = state.value

private fun pendingEdit(state: MutableState<Pair<Editor, String>?>): Pair<Editor, String>? = state.value

private fun feedbackText(state: MutableState<String?>): String? = state.value

private fun errorText(state: MutableState<String?>): String? = state.value

private fun draftName(state: MutableState<String?>): String? = state.value

private fun draftEmail(state: MutableState<String?>): String? = state.value

private fun draftPhone(state: MutableState<String?>): String? = state.value

private fun draftCode(state: MutableState<String?>): String? = state.value

private fun isSaving(state: MutableState<Boolean>): Boolean = state.value

private fun setSaving(state: MutableState<Boolean>, saving: Boolean) {
    state.value = saving
}

private fun searchText(state: MutableState<String>): String = state.value

private fun filterText(state: MutableState<String>): String = state.value

/** Select the picked child if it is one of the known children, and remember it under the given key. */
private fun onChildPicked(
    parentId: String?,
    state: State<ParentState>,
    preference: MutableState<String?>,
    preferences: SharedPreferences,
    id: String,
) {
    // The id is checked against the children in the state at the moment of the pick; an unknown id
    // leaves both the selection and the stored preference unchanged.
    val picked = parentStateOf(state).children.any { it.s("childId") == id }
    if (!picked) return
    setSelectedChild(preference, id)
    // The choice is stored under the parent's id, so each parent on the device keeps its own
    // child; apply() writes asynchronously, and with no parent id only the in-memory selection
    // changes.
    if (parentId != null) preferences.edit().putString(parentId, id).apply()
}

/** Run a parent action unless the same editor already has one in flight. */
private fun runParentAction(
    repository: ParentRepository,
    scope: CoroutineScope,
    editorState: MutableState<Editor?>,
    lastEditorState: MutableState<Editor?>,
    feedback: MutableState<String?>,
    error: MutableState<String?>,
    parentId: String?,
    snackbarHostState: SnackbarHostState,
    pendingEditState: MutableState<Pair<Editor, String>?>,
    work: suspend () -> String?,
) {
    val editor = currentEditor(editorState)
    // Captured before launching so the scope can be compared once the work ends.
    val pushScope: PushScope? = repository.pushScope
    // The comparison is by identity: tapping twice for editor E sets lastEditor to E on the first
    // tap, and the second finds E === E and does nothing; a null editor never blocks.
    if (editor == null || lastEditor(lastEditorState) !== editor) {
        // Old messages are cleared only when a new action actually starts.
        setFeedback(feedback, null)
        setErrorText(error, null)
        if (editor != null) {
            setLastEditor(lastEditorState, editor)
        }
        scope.launch {
            val outcome = runCatching { work() }
            // Results for a scope that is no longer current are dropped.
            if (repository.pushScope == pushScope) outcome
                .onSuccess { message ->
                    if (message != null) {
                        setFeedback(feedback, message)
                        if (editor != null) pendingEditState.value = editor to message
                        // showSnackbar suspends until the snackbar goes away, so the editor
                        // release below waits for it too.
                        snackbarHostState.showSnackbar(message)
                    }
                }
                .onFailure { setErrorText(error, it.message) }
            // The editor is freed only if it is still the current one; otherwise lastEditor keeps
            // the old editor, which never matches a different one.
            if (currentEditor(editorState) === editor) lastEditorState.value = null
        }
    }
}

@Composable
fun ParentTabBar(
    selected: String,
    onSelect: (String) -> Unit,
) {
    // The padding keeps the capsule above the system navigation bar.
    Box(Modifier.navigationBarsPadding()) {
        ParentTabCapsule(selected, onSelect)
    }
}
