/*
 * Reads the auth_pending marker from the vault as a nullable JSONObject.
 */
package com.milador.questu.parent.data

import org.json.JSONObject

suspend fun ParentRepository.authPendingLookup(): JSONObject? = vault.get("auth_pending")
