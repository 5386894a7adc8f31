/*
 * Builds and checks a child's entertainment policy for the mainlandChina region.
 * canonicalEntertainmentPolicy picks the single live policy record from the snapshot.
 * entertainmentPolicyPayload uses that record as the base for an update request after permission,
 * lock, revision and validation checks. entertainmentRuleRisk reports which effect an enabled time
 * window has at a given minute.
 */
package com.milador.questu.parent.data

import org.json.JSONObject

/**
 * Order matches values.limits by index, Monday first, because the payload writes limits[index]
 * under the key at the same index.
 */
internal val entertainmentLimitKeys = listOf(
    "mondayLimitMinutes",
    "tuesdayLimitMinutes",
    "wednesdayLimitMinutes",
    "thursdayLimitMinutes",
    "fridayLimitMinutes",
    "saturdayLimitMinutes",
    "sundayLimitMinutes",
)

/**
 * Returns null unless a family, a child id and a live child all exist and exactly one undeleted
 * matching policy is found; two matches also give null through singleOrNull.
 */
internal fun canonicalEntertainmentPolicy(state: ParentState, childId: String?): JSONObject? {
    val familyId = state.family?.let { str(it, "familyId") } ?: return null
    childId ?: return null
    if (state.children.none { child -> str(child, "childId") == childId && child.isNull("deletedAt") }) return null
    return state.snapshot?.optJSONObject("domainEntities")?.objects("childEntertainmentPolicies")
        ?.filter {
            str(it, "childId") == childId &&
                str(it, "familyId") == familyId &&
                str(it, "serviceRegion") == "mainlandChina" &&
                it.isNull("deletedAt")
        }
        ?.singleOrNull()
        ?.takeIf {
            // A usable policy also needs a non-empty id, a positive revision and values that
            // EntertainmentRulesValues.read accepts.
            str(it, "childEntertainmentPolicyId").isNotEmpty() &&
                it.optInt("revision") > 0 &&
                EntertainmentRulesValues.read(it) != null
        }
}

internal fun entertainmentPolicyPayload(
    state: ParentState,
    childId: String,
    policyId: String,
    revision: Int,
    values: EntertainmentRulesValues,
): JSONObject {
    // Checks run in this order, so a read-only state gets 403 FORBIDDEN before child lock,
    // existence or revision are looked at.
    if (!state.canWrite) throw ApiException(403, "FORBIDDEN")
    if (state.children.firstOrNull { str(it, "childId") == childId }?.let { str(it, "entitlementAccess") } == "LOCKED") {
        throw ApiException(403, "CHILD_LOCKED")
    }
    val source = canonicalEntertainmentPolicy(state, childId)
        ?: throw ApiException(409, "ENTITY_NOT_FOUND")
    // The caller's id and revision must equal the stored ones; for example, a stored revision of 3
    // and a sent revision of 2 gives 409.
    if (str(source, "childEntertainmentPolicyId") != policyId || source.optInt("revision") != revision) {
        throw ApiException(409, "REVISION_CONFLICT")
    }
    // Buffer minutes cannot change here: any value other than the stored bufferMinutes fails
    // validation.
    if (!values.valid() || values.buffer != source.optInt("bufferMinutes")) throw ApiException(400, "VALIDATION_FAILED")
    return json(
        "childId" to childId,
        "familyId" to str(state.family!!, "familyId"),
        "serviceRegion" to "mainlandChina",
        "dailyLimitEnabled" to values.dailyEnabled,
        "windowEnabled" to values.windowEnabled,
        "allowedWindowStartMinutes" to values.start,
        "allowedWindowEndMinutes" to values.end,
        "bufferMinutes" to values.buffer,
    ).also { payload -> entertainmentLimitKeys.forEachIndexed { index, key -> payload.put(key, values.limits[index]) } }
}

internal fun entertainmentRuleRisk(
    values: EntertainmentRulesValues,
    nowMinute: Int,
    balanceSeconds: Int,
    running: Boolean,
): EntertainmentRuleRisk? = when {
    // Example: end 1200, now 1230 and balance 60 gives CLEAR_BALANCE; this case is tested first,
    // so it wins even if a session is running before start.
    !values.windowEnabled -> null
    balanceSeconds > 0 && nowMinute >= values.end -> EntertainmentRuleRisk.CLEAR_BALANCE
    running && nowMinute < values.start -> EntertainmentRuleRisk.PAUSE_SESSION
    else -> null
}
