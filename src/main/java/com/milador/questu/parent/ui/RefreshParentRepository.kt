/*
 * Private suspend helper that asks the given parent repository to refresh.
 */
package com.milador.questu.parent.ui

import com.milador.questu.parent.data.ParentRepository

private suspend fun refreshParentRepository(repository: ParentRepository) {
    repository.refresh()
}
