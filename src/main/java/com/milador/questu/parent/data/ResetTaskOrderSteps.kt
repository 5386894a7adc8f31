/*
 * Resets a child's task order for one weekday, or for the default scope when weekday is null,
 * through a TASK_ORDER mutation with empty entries.
 */
package com.milador.questu.parent.data

import org.json.JSONArray
import java.util.UUID

internal suspend fun ParentRepository.resetTaskOrderSteps(weekday: Int?, childId: String) {
        // Weekday must be null or 1..7, so 0 or 8 throws IllegalArgumentException.
        require(weekday == null || weekday in 1..7)
        // With no snapshot or no matching scope, it returns without changing anything.
        val snapshot = state.value.snapshot ?: return
        // Default scope when no weekday is given, otherwise the scope for that weekday
        val scope = snapshot.objects("orderScopes")?.firstOrNull {
            it.str("childId") == childId &&
                it.str("scopeKind") == (if (weekday == null) "DEFAULT" else "WEEKDAY") &&
                (weekday == null || it.optInt("weekday") == weekday)
        } ?: return
        // Passes the scope's current revision and a fresh random orderVersion to mutate.
        mutate(
            "TASK_ORDER",
            scope.str("taskOrderScopeId"),
            json(
                "childId" to childId,
                "scopeKind" to if (weekday == null) "DEFAULT" else "WEEKDAY",
                "weekday" to weekday,
                "usesCustomOrder" to false,
                "orderVersion" to UUID.randomUUID().toString(),
                "entries" to JSONArray()
            ),
            scope.optInt("revision")
        )
    }
