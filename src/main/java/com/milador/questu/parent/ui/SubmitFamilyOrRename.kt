package com.milador.questu.parent.ui

import androidx.compose.runtime.MutableState
import com.milador.questu.parent.data.ParentRepository

/** Creates the family for the "family" editor and renames it for any other editor kind. */
internal suspend fun submitFamilyOrRename(
    current: Editor,
    repository: ParentRepository,
    values: List<String>,
    editorState: MutableState<Editor?>
) {
    // Only the first value is read; an empty list throws here, before the repository is called.
    val name = values[0]
    if (current.kind == "family") repository.createFamily(name) else repository.renameFamily(name)
    // Close the editor only if it still shows this request.
    if (editorState.value === current) editorState.value = null
}
