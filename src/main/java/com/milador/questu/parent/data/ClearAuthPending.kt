/*
 * Overwrites the vault's auth_pending entry with null, discarding any stored marker.
 */
package com.milador.questu.parent.data

suspend fun ParentRepository.clearAuthPending() {
    vault.put("auth_pending", null)
}
