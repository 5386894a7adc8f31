/*
 * Pairs a growth goal row with its edit payload and a delete flag.
 */
package com.milador.questu.parent.data

import org.json.JSONObject

data class GrowthGoalEdit(
    val row: JSONObject?,
    val payload: JSONObject,
    val delete: Boolean = false,
)
