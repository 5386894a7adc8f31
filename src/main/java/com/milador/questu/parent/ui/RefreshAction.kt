/*
 * Suspending wrapper that delegates straight to the repository's refresh call.
 */
package com.milador.questu.parent.ui

import com.milador.questu.parent.data.ParentRepository

suspend fun refreshAction(repository: ParentRepository) {
    repository.refresh()
}
