/*
 * Records a review decision with an optional reason for the editor's completion, then closes that
 * editor if still shown.
 */
package com.milador.questu.parent.ui

import androidx.compose.runtime.MutableState
import com.milador.questu.parent.data.ParentRepository

/** Records the parent's review decision for a completion. */
internal suspend fun submitReviewDecision(
    repository: ParentRepository,
    current: Editor,
    decision: String,
    reason: String?,
    editorState: MutableState<Editor?>
) {
    // Throws if the editor has no value.
    repository.review(current.value!!.s("completionId"), decision, reason)
    if (editorState.value === current) editorState.value = null
}
