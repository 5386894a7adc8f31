/*
 * Error with a numeric status, a code reused as its message, and optional JSON details.
 */
package com.milador.questu.parent.data

import org.json.JSONObject

class ApiException(val status: Int, val code: String, val details: JSONObject? = null) : Exception(code)
