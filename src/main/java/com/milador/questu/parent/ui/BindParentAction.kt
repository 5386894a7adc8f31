/*
 * Suspending wrapper that asks the repository to bind the parent and does nothing else.
 */
package com.milador.questu.parent.ui

import com.milador.questu.parent.data.ParentRepository

suspend fun bindParentAction(repository: ParentRepository) {
    repository.bindParent()
}
