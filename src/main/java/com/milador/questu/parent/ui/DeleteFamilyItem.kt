package com.milador.questu.parent.ui

import androidx.compose.runtime.MutableState
import com.milador.questu.parent.data.ParentRepository

/** Deletes a child, dissolves the family or deletes the account, confirmed with the given re-authentication proof. */
internal suspend fun deleteFamilyItem(
    current: Editor,
    repository: ParentRepository,
    editorState: MutableState<Editor?>,
    proof: String
) {
    // Every kind other than deleteChild and dissolve deletes the account; each sends the proof that
    // re-authentication returned.
    when (current.kind) {
        "deleteChild" -> repository.deleteChild(current.value!!.s("childId"), proof)
        "dissolve" -> repository.dissolveFamily(proof)
        else -> repository.deleteAccount(proof)
    }
    if (editorState.value === current) editorState.value = null
}
