/*
 * Passes a child's task ids, in the order given, and an optional weekday on to the repository.
 */
package com.milador.questu.parent.ui

import com.milador.questu.parent.data.ParentRepository

suspend fun reorderTasksAction(repository: ParentRepository, childId: String, orderedTaskIds: List<String>, weekday: Int?) {
    repository.reorderTasks(childId, orderedTaskIds, weekday)
}
