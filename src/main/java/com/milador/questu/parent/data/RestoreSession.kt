/*
 * Returns the JSON object stored under the vault's "session" key, or null.
 */
package com.milador.questu.parent.data

import org.json.JSONObject

internal fun ParentRepository.restoreSession(): JSONObject? = vault.get("session")
