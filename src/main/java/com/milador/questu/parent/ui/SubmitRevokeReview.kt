package com.milador.questu.parent.ui

import androidx.compose.runtime.MutableState
import com.milador.questu.parent.data.ParentRepository

/** Revokes a prior review with the repository's default reason. */
internal suspend fun submitRevokeReview(
    repository: ParentRepository,
    current: Editor,
    editorState: MutableState<Editor?>
) {
    // The !! throws if the editor has no value, before any revoke is sent.
    repository.revokeReview(current.value!!)
    if (editorState.value === current) editorState.value = null
}
