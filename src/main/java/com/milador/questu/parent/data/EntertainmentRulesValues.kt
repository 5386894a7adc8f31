package com.milador.questu.parent.data

import org.json.JSONObject

// The stored policy has one play window for every weekday. selectedWeekdays, weekdayStarts and
// weekdayEnds are the screen's per-weekday view of it: they start from that window and are not
// part of the saved payload, so a new revision brings them back to every day at start..end.
data class EntertainmentRulesValues(val dailyEnabled: Boolean, val limits: List<Int>, val windowEnabled: Boolean, val start: Int, val end: Int, val buffer: Int,
    val selectedWeekdays: List<Int> = (0..6).toList(), val weekdayStarts: Map<Int, Int> = selectedWeekdays.associateWith { start }, val weekdayEnds: Map<Int, Int> = selectedWeekdays.associateWith { end }) {
    /** Only the window start and end are checked, for the screen's invalid-end alert. */
    val isValidEndTime: Boolean get() = start < end

    /** Sets the window's "start" or (any other field) end, shown on every selected weekday. */
    fun withSessionTime(field: String, minute: Int): EntertainmentRulesValues =
        if (field == "start") copy(start = minute, weekdayStarts = selectedWeekdays.associateWith { minute })
        else copy(end = minute, weekdayEnds = selectedWeekdays.associateWith { minute })

    /**
     * The window is shared by all weekdays, so a weekday's time is the window's. A cleared (null)
     * start opens the window at 00:00 and a cleared end closes it at 23:59.
     */
    fun withWeekdayTime(@Suppress("UNUSED_PARAMETER") weekday: Int, field: String, minute: Int?): EntertainmentRulesValues =
        withSessionTime(field, minute ?: if (field == "start") 0 else 1439)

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
