package com.milador.questu.parent.data

import org.json.JSONObject

/**
 * Reads "auth_pending", which clearAuthPending and clearReplayedAuthPending set to null.
 */
internal fun ParentRepository.restoreAuthPending(): JSONObject? = vault.get("auth_pending")
