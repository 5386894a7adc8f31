/*
 * Creates a child, passing the avatar string as the avatarSymbol argument.
 */
package com.milador.questu.parent.ui

import com.milador.questu.parent.data.ParentRepository

internal suspend fun createChildEntry(repository: ParentRepository, name: String, avatar: String) {
    repository.createChild(name, avatarSymbol = avatar)
}
