/*
 * Forwards the given family name unchanged to the repository's createFamily call.
 */
package com.milador.questu.parent.ui

import com.milador.questu.parent.data.ParentRepository

suspend fun createFamilyAction(repository: ParentRepository, name: String) {
    repository.createFamily(name)
}
