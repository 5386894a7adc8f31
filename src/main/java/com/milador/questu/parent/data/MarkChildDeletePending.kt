/*
 * Saves the caller's marker under child_delete_pending, replacing any earlier marker there.
 */
package com.milador.questu.parent.data

import org.json.JSONObject

suspend fun ParentRepository.markChildDeletePending(marker: JSONObject) {
    vault.put("child_delete_pending", marker)
}
