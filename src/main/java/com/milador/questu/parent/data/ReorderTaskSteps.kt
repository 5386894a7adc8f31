/*
 * Saves a child's custom task order, default or for one weekday, as a TASK_ORDER mutation, reusing
 * a matching scope's ID and revision.
 */
package com.milador.questu.parent.data

import java.util.UUID
import org.json.JSONArray

internal suspend fun ParentRepository.reorderTaskSteps(weekday: Int?, childId: String, taskIds: List<String>) {
        // Weekday, when given, must be 1 to 7; null means the default scope.
        require(weekday == null || weekday in 1..7)
        val snapshot = state.value.snapshot
        val existing = snapshot?.objects("orderScopes")?.firstOrNull {
            it.str("childId") == childId &&
                it.str("scopeKind") == (if (weekday == null) "DEFAULT" else "WEEKDAY") &&
                (weekday == null || it.optInt("weekday") == weekday)
        }
        // List position becomes sortIndex, so [a, b] gives a at 0 and b at 1; a fresh orderVersion
        // is sent each call.
        mutate(
            "TASK_ORDER",
            existing?.str("taskOrderScopeId") ?: UUID.randomUUID().toString(),
            json(
                "childId" to childId,
                "scopeKind" to if (weekday == null) "DEFAULT" else "WEEKDAY",
                "weekday" to weekday,
                "usesCustomOrder" to true,
                "orderVersion" to UUID.randomUUID().toString(),
                "entries" to JSONArray(taskIds.mapIndexed { index, taskId ->
                    json("taskId" to taskId, "sortIndex" to index)
                })
            ),
            existing?.optInt("revision")
        )
    }
