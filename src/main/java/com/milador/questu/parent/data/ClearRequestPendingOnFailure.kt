/*
 * Same as clearRequestPending: puts null under the request_pending vault key.
 */
package com.milador.questu.parent.data

internal fun ParentRepository.clearRequestPendingOnFailure() {
    vault.put("request_pending", null)
}
