/*
 * Writes null over the vault's "auth_pending" entry, which restoreAuthPending reads.
 */
package com.milador.questu.parent.data

internal fun ParentRepository.clearReplayedAuthPending() {
        vault.put("auth_pending", null)
    }
