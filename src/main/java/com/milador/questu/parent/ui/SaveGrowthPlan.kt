/*
 * Forwards the plan, child, period and next flag to saveRewardPlan, along with plan.s results for
 * "title" and "note".
 */
package com.milador.questu.parent.ui

import com.milador.questu.parent.data.ParentRepository
import org.json.JSONObject

internal suspend fun saveGrowthPlan(
    repository: ParentRepository,
    plan: JSONObject,
    childId: String?,
    period: String,
    next: Boolean,
) {
    // Throws if childId is null.
    repository.saveRewardPlan(
        plan,
        childId!!,
        period,
        plan.s("title"),
        plan.s("note"),
        false,
        next,
    )
}
