/*
 * Defines one suspending request call taking method, path, body, token and key.
 */
package com.milador.questu.parent.data

import org.json.JSONObject

interface ParentTransport { suspend fun execute(method: String, path: String, body: JSONObject?, token: String?, key: String?): JSONObject }
