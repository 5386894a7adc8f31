package com.milador.questu.parent.data

internal fun ParentRepository.clearAuthPending() {
        // Stores null under "auth_pending", the key restoreAuthPending reads.
        vault.put("auth_pending", null)
    }
