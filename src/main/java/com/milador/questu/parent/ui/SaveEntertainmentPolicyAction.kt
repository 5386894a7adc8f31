/*
 * Saves a child's entertainment rules by combining the selected child id, the existing policy's id
 * and revision, and the new values in one repository call.
 */
package com.milador.questu.parent.ui

import androidx.compose.runtime.MutableState
import com.milador.questu.parent.data.EntertainmentRulesValues
import com.milador.questu.parent.data.ParentRepository
import org.json.JSONObject

suspend fun saveEntertainmentPolicyAction(
    childId: MutableState<String?>,
    repository: ParentRepository,
    policy: JSONObject,
    values: EntertainmentRulesValues,
) {
    // With no child selected the function returns early and nothing is saved.
    val id = childId.value ?: return
    // optInt yields 0 when the policy has no revision field.
    repository.saveEntertainmentPolicy(
        id,
        policy.s("childEntertainmentPolicyId"),
        policy.optInt("revision"),
        values,
    )
}
