/*
 * Calls the repository's refresh; no expiry-specific handling happens here.
 */
package com.milador.questu.parent.ui

import com.milador.questu.parent.data.ParentRepository

internal suspend fun refreshAfterExpiry(repository: ParentRepository) { repository.refresh() }
