package com.milador.questu.parent.ui

import com.milador.questu.parent.data.ParentRepository

/**
 * Confirms without a device binding id, unlike confirmDeviceEntry.
 */
private suspend fun confirmParentEntry(repository: ParentRepository) {
    repository.confirmParentEntry()
}
