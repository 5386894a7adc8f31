package com.milador.questu.parent.ui

import androidx.compose.runtime.MutableState
import com.milador.questu.parent.data.ParentRepository

/** Deletes a child, dissolves the family or deletes the account, confirmed with the given password. */
internal suspend fun deleteFamilyItem(
    current: Editor,
    repository: ParentRepository,
    editorState: MutableState<Editor?>,
    id: String
) {
    // Every kind other than deleteChild and dissolve deletes the account; id is passed as the
    // confirming password.
    when (current.kind) {
        "deleteChild" -> repository.deleteChild(current.value!!.s("childId"), id)
        "dissolve" -> repository.dissolveFamily(id)
        else -> repository.deleteAccount(id)
    }
    if (editorState.value === current) editorState.value = null
}
