/*
 * Pairs a task's JSON with an optional completion record and status text.
 */
package com.milador.questu.parent.ui

import org.json.JSONObject

data class TodayTaskRow(
    val task: JSONObject,
    val completion: JSONObject?,
    val status: String,
)
