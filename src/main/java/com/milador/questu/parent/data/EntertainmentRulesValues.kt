package com.milador.questu.parent.data

import org.json.JSONObject

data class EntertainmentRulesValues(val dailyEnabled: Boolean, val limits: List<Int>, val windowEnabled: Boolean, val start: Int, val end: Int, val buffer: Int) {
    /**
     * Seven limits, each a multiple of 5 from 5 to 200. Start must be strictly before end, so the
     * window can't wrap past midnight.
     */
    fun valid(): Boolean = limits.size == 7 && limits.all { it in 5..200 && it % 5 == 0 } && start in 0..1439 && end in 0..1439 && start < end && buffer in 0..1439

    companion object {
        fun read(row: JSONObject): EntertainmentRulesValues? {
            // Rejects non-numbers and fractions: 30.5 fails because optInt gives 30.
            val integerKey = { key: String -> row.opt(key) is Number && row.optDouble(key) == row.optInt(key).toDouble() }
            if ((entertainmentLimitKeys + listOf("allowedWindowStartMinutes", "allowedWindowEndMinutes", "bufferMinutes")).any { !integerKey(it) }) return null
            if (row.opt("dailyLimitEnabled") !is Boolean || row.opt("windowEnabled") !is Boolean) return null
            return EntertainmentRulesValues(row.getBoolean("dailyLimitEnabled"), entertainmentLimitKeys.map { row.getInt(it) }, row.getBoolean("windowEnabled"), row.getInt("allowedWindowStartMinutes"), row.getInt("allowedWindowEndMinutes"), row.getInt("bufferMinutes")).takeIf { it.valid() }
        }
    }
}
