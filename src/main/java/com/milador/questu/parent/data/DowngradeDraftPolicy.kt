/*
 * Builds a string fingerprint of a task list, so two lists can be compared for schedule-relevant
 * changes.
 */
package com.milador.questu.parent.data

import org.json.JSONObject

object DowngradeDraftPolicy {
    /**
     * Sorting by taskId makes input order irrelevant. A missing field prints as "null", so
     * {taskId:"a", revision:2} gives "a:2" followed by seven ":null".
     */
    fun fingerprint(tasks: List<JSONObject>) = tasks.sortedBy { str(it, "taskId") }.joinToString("|") { task ->
        listOf(
            "taskId",
            "revision",
            "updatedAt",
            "isActive",
            "repeatType",
            "repeatDays",
            "oneTimeScheduleKind",
            "oneTimeScheduledDate",
            "oneTimeCycleStartedAt"
        ).joinToString(":") { field -> task.opt(field)?.toString() ?: "null" }
    }
}
