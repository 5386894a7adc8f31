/*
 * Sends the current and new password to the repository, then closes the editor if it still shows
 * this request.
 */
package com.milador.questu.parent.ui

import androidx.compose.runtime.MutableState
import com.milador.questu.parent.data.ParentRepository

/** Changes the parent password. */
internal suspend fun submitPasswordChange(
    repository: ParentRepository,
    currentPassword: String,
    newPassword: String,
    current: Editor,
    editorState: MutableState<Editor?>
) {
    // A throw here leaves the editor open.
    repository.changePassword(currentPassword, newPassword)
    if (editorState.value === current) editorState.value = null
}
