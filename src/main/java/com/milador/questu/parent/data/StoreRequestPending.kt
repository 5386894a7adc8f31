/*
 * Records a pending request's path, body text and key under request_pending in vault.
 */
package com.milador.questu.parent.data

import org.json.JSONObject

internal fun ParentRepository.storeRequestPending(path: String, body: JSONObject, key: String) {
    vault.put("request_pending", json("path" to path, "body" to body.toString(), "key" to key))
}
