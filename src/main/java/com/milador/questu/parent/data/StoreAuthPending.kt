/*
 * Records a pending auth request under auth_pending for authPendingLookup.
 */
package com.milador.questu.parent.data

import org.json.JSONObject

// ---------- auth pending marker ----------

suspend fun ParentRepository.storeAuthPending(
    path: String,
    body: JSONObject,
    key: String,
) {
    // The body is passed as its JSON text, not the object.
    vault.put(
        "auth_pending",
        json(
            "path" to path,
            "body" to body.toString(),
            "key" to key,
        ),
    )
}
