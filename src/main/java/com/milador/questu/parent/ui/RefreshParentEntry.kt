/*
 * Delegates to the repository's refresh, like the other refresh wrappers here.
 */
package com.milador.questu.parent.ui

import com.milador.questu.parent.data.ParentRepository

internal suspend fun refreshParentEntry(repository: ParentRepository) { repository.refresh() }
