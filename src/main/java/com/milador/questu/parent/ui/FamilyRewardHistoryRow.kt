/*
 * Defines an immutable row of a reward period, its JSON data, outcome and counts.
 */
package com.milador.questu.parent.ui

import java.time.LocalDate
import org.json.JSONObject

/**
 * Only record, target and actual may be null.
 */
internal data class FamilyRewardHistoryRow(val type: String, val start: LocalDate, val end: LocalDate, val artwork: JSONObject, val record: JSONObject?, val outcome: String, val target: Int?, val actual: Int?)
