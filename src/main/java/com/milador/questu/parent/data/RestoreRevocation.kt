/*
 * Returns the vault's "device_revocation" JSON object, whose type allows null.
 */
package com.milador.questu.parent.data

import org.json.JSONObject

internal fun ParentRepository.restoreRevocation(): JSONObject? = vault.get("device_revocation")
