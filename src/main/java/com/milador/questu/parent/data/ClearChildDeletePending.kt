/*
 * Overwrites child_delete_pending with null, undoing what markChildDeletePending stored there.
 */
package com.milador.questu.parent.data

suspend fun ParentRepository.clearChildDeletePending() {
    vault.put("child_delete_pending", null)
}
