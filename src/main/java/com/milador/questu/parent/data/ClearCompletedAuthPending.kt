/*
 * Writes null under auth_pending, the same key clearAuthPending and storeAuthPending use.
 */
package com.milador.questu.parent.data

suspend fun ParentRepository.clearCompletedAuthPending() {
    vault.put("auth_pending", null)
}
