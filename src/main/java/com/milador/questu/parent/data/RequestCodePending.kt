/*
 * Looks up the vault's "request_pending" entry as a nullable JSON object.
 */
package com.milador.questu.parent.data

import org.json.JSONObject

internal fun ParentRepository.requestCodePending(): JSONObject? = vault.get("request_pending")
