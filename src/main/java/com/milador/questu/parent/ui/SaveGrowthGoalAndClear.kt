/*
 * Saves a growth goal through the repository, then closes the editor only if it is still the one
 * that started the save.
 */
package com.milador.questu.parent.ui

import androidx.compose.runtime.MutableState
import com.milador.questu.parent.data.GrowthGoalStart
import com.milador.questu.parent.data.ParentRepository

internal suspend fun saveGrowthGoalAndClear(
    repository: ParentRepository,
    id: String,
    type: String,
    value: Int,
    mode: GrowthGoalStart,
    current: Editor,
    editorState: MutableState<Editor?>,
) {
    repository.saveGrowthGoal(id, type, value, mode)
    // The save suspends, so the user may have opened another editor meanwhile; the identity check
    // keeps that newer editor open, and a failing save throws before this line, leaving the editor
    // shown.
    if (editorState.value === current) editorState.value = null
}
