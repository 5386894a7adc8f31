/*
 * Deletes a task through the repository, then closes the editor it came from.
 */
package com.milador.questu.parent.ui

import androidx.compose.runtime.MutableState
import com.milador.questu.parent.data.ParentRepository
import org.json.JSONObject

internal suspend fun removeTask(
    repository: ParentRepository,
    current: Editor,
    task: JSONObject,
    editor: MutableState<Editor?>
) {
    repository.deleteTask(task)
    // Identity comparison leaves open any editor that replaced this one during the suspending
    // delete.
    if (editor.value === current) { editor.value = null }
}
