/*
 * Asks the repository to reset one child's task order for one weekday, which here cannot be null.
 */
package com.milador.questu.parent.ui

import com.milador.questu.parent.data.ParentRepository

suspend fun resetTaskOrderAction(repository: ParentRepository, childId: String, weekday: Int) {
    repository.resetTaskOrder(childId, weekday)
}
