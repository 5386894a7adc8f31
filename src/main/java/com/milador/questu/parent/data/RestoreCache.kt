/*
 * Returns the JSON object the vault holds under "cache", possibly null.
 */
package com.milador.questu.parent.data

import org.json.JSONObject

internal fun ParentRepository.restoreCache(): JSONObject? = vault.get("cache")
