/*
 * Sets the request_pending vault entry to null via vault.put.
 */
package com.milador.questu.parent.data

internal fun ParentRepository.clearRequestPending() {
        vault.put("request_pending", null)
    }
