/*
 * Confirms the parent entry through a no-argument repository call.
 */
package com.milador.questu.parent.ui

import com.milador.questu.parent.data.ParentRepository

internal suspend fun confirmParentEntry(repository: ParentRepository) {
    repository.confirmParentEntry()
}
