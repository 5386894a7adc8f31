package com.milador.questu.parent.ui

import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.milador.questu.parent.data.GrowthGoalStart
import com.milador.questu.parent.data.ImageCrop
import com.milador.questu.parent.data.ParentRepository
import com.milador.questu.parent.data.ParentState
import com.milador.questu.parent.data.PushScope
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Starts a coroutine for an action of the parent app screen.
private typealias LaunchAction = (suspend CoroutineScope.() -> Unit) -> Unit

// Closes the editor dialog, but only when it is still the one being shown.
private fun closeEditorIfActive(editor: Editor, activeEditor: MutableState<Editor?>) {
    // This keeps a late callback from an earlier editor from closing a newer one.
    if (activeEditor.value == editor) {
        activeEditor.value = null
    }
}

private fun saveEditorValues(
    launch: LaunchAction,
    values: List<*>,
    save: suspend CoroutineScope.(List<*>) -> Unit,
) {
    launch { save(values) }
}

// Asks for confirmation before deleting, or explains why deleting is not allowed.
private fun requestChildDeletion(
    editor: Editor,
    parentState: State<ParentState>,
    pendingDeletion: MutableState<JSONObject?>,
    message: MutableState<String?>,
) {
    // Without write access, no pending deletion is set; the message depends only on whether the
    // state is an offline snapshot.
    if (parentState.value.canWrite) {
        // The pending deletion holds the editor's object, which may be null.
        pendingDeletion.value = editor.value
    } else {
        message.value = if (parentState.value.isOfflineSnapshot) {
            "\u8bf7\u8054\u7f51\u540e\u9a8c\u8bc1\u5e76\u5220\u9664\u5b69\u5b50"
        } else {
            "\u5f53\u524d\u5bb6\u5ead\u6743\u76ca\u4e0d\u652f\u6301\u6b64\u64cd\u4f5c\uff0c\u8bf7\u67e5\u770b\u5bb6\u5ead\u6743\u76ca"
        }
    }
}

// The number and the second text are part of the callback but are not needed here.
@Suppress("UNUSED_PARAMETER")
private fun saveProfile(
    launch: LaunchAction,
    name: String,
    number: Int?,
    text: String?,
    imagePath: String?,
    imageUri: Uri?,
    crop: ImageCrop?,
    save: suspend CoroutineScope.(String, String?, Uri?, ImageCrop?) -> Unit,
) {
    launch { save(name, imagePath, imageUri, crop) }
}

private fun submitEditorValue(
    editor: Editor,
    launch: LaunchAction,
    submit: suspend CoroutineScope.(JSONObject) -> Unit,
) {
    val value = editor.value
    // An editor without a value submits nothing.
    if (value != null) {
        launch { submit(value) }
    }
}

private fun saveTask(
    selectedChildId: MutableState<String?>,
    repository: ParentRepository,
    launch: LaunchAction,
    title: String,
    detail: String,
    points: Int,
    mode: String,
    repeat: String,
    days: List<*>,
    flag: Boolean,
    options: JSONObject,
    save: suspend CoroutineScope.(
        childId: String,
        pushScope: PushScope,
        title: String,
        detail: String,
        points: Int,
        mode: String,
        repeat: String,
        days: List<*>,
        flag: Boolean,
        options: JSONObject,
    ) -> Unit,
) {
    // With no selected child, nothing is saved and no coroutine is started.
    val childId = selectedChildId.value
    if (childId != null) {
        // The push scope is read at tap time, before the coroutine starts, so the save uses the
        // value current when the user confirmed.
        val pushScope = repository.pushScope
        launch { save(childId, pushScope, title, detail, points, mode, repeat, days, flag, options) }
    }
}

private fun saveReward(
    selectedChildId: MutableState<String?>,
    launch: LaunchAction,
    period: String,
    title: String,
    note: String,
    firstFlag: Boolean,
    secondFlag: Boolean,
    imagePath: String?,
    imageUri: Uri?,
    crop: ImageCrop?,
    save: suspend CoroutineScope.(
        childId: String,
        period: String,
        secondFlag: Boolean,
        title: String,
        note: String,
        firstFlag: Boolean,
        imagePath: String?,
        imageUri: Uri?,
        crop: ImageCrop?,
    ) -> Unit,
) {
    val childId = selectedChildId.value
    if (childId != null) {
        // The callback takes secondFlag third, ahead of title, unlike this function's own
        // parameter order; keep both in step when either changes.
        launch { save(childId, period, secondFlag, title, note, firstFlag, imagePath, imageUri, crop) }
    }
}

private fun saveGrowthGoal(
    selectedChildId: MutableState<String?>,
    launch: LaunchAction,
    type: String,
    target: Int,
    mode: GrowthGoalStart,
    save: suspend CoroutineScope.(childId: String, type: String, target: Int, mode: GrowthGoalStart) -> Unit,
) {
    val childId = selectedChildId.value
    if (childId != null) {
        launch { save(childId, type, target, mode) }
    }
}

private fun changePassword(
    launch: LaunchAction,
    currentPassword: String,
    newPassword: String,
    change: suspend CoroutineScope.(String, String) -> Unit,
) {
    launch { change(currentPassword, newPassword) }
}

private fun resolveDecision(
    launch: LaunchAction,
    decision: String,
    reason: String,
    resolve: suspend CoroutineScope.(String, String) -> Unit,
) {
    launch { resolve(decision, reason) }
}

private fun runEditorAction(launch: LaunchAction, action: suspend CoroutineScope.() -> Unit) {
    launch(action)
}

// Closes the editor unless it is still saving.
private fun closeEditorIfIdle(
    editor: Editor,
    savingEditor: MutableState<Editor?>,
    activeEditor: MutableState<Editor?>,
) {
    // Both checks are needed: an editor that is still saving stays open, and a callback from an
    // editor that is no longer active cannot close the one now shown.
    if (savingEditor.value != editor && activeEditor.value == editor) {
        activeEditor.value = null
    }
}

@Composable
private fun EditorConfirmButton(
    editor: Editor,
    launch: LaunchAction,
    repository: ParentRepository,
    savingEditor: MutableState<Editor?>,
    confirm: suspend CoroutineScope.() -> Unit,
    label: @Composable RowScope.() -> Unit,
) {
    // While this editor is saving, its button is disabled, so a second tap cannot start another
    // save.
    val enabled = savingEditor.value != editor
    // The click handler is rebuilt only when launch, editor or repository changes; confirm is not
    // a key.
    val onClick = remember(launch, editor, repository) {
        { launch(confirm) }
    }
    TextButton(onClick = onClick, enabled = enabled, content = label)
}

private fun selectEntry(
    key: String,
    selectedKey: MutableState<String?>,
    selectedValue: MutableState<String?>,
    next: String,
) {
    selectedKey.value = key
    selectedValue.value = next
}

private fun highlightEntry(key: String, highlightedKey: MutableState<String?>) {
    highlightedKey.value = key
}

private fun submitObject(
    launch: LaunchAction,
    value: JSONObject,
    submit: suspend CoroutineScope.(JSONObject) -> Unit,
) {
    launch { submit(value) }
}

@Composable
private fun RevocationMessage(message: String, parentState: State<ParentState>) {
    // The reset notice is added after a blank line only when the revocation also needs the
    // installation reset; otherwise the message is shown alone.
    val resetNotice = if (parentState.value.revocationNeedsInstallationReset) {
        "\n\n" + tr(
            "\u6b64\u5b89\u88c5\u5df2\u5931\u6548\u3002\u786e\u8ba4\u540e\u4f1a\u91cd\u65b0\u521d\u59cb\u5316\u672c\u673a\u5b89\u88c5\uff0c\u60a8\u9700\u8981\u91cd\u65b0\u767b\u5f55\u5e76\u7ed1\u5b9a\u5bb6\u957f\u8bbe\u5907\u3002",
            "This installation is no longer valid. Acknowledge to reinitialize it, then sign in and bind this parent device again.",
        )
    } else {
        ""
    }
    Text(message + resetNotice)
}

private fun acknowledgeRevocation(launch: LaunchAction, acknowledge: suspend CoroutineScope.() -> Unit) {
    launch(acknowledge)
}
