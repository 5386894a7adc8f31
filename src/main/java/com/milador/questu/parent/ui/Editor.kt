/*
 * Pairs an editor kind string with an optional JSON value.
 */
package com.milador.questu.parent.ui

import org.json.JSONObject

data class Editor(
    val kind: String,
    val value: JSONObject? = null,
)
