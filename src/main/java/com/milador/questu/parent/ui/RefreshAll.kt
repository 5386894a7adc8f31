/*
 * Private wrapper around refresh, callable only from within this file.
 */
package com.milador.questu.parent.ui

import com.milador.questu.parent.data.ParentRepository

private suspend fun refreshAll(repository: ParentRepository) { repository.refresh() }
