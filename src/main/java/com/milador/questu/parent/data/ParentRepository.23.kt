package com.milador.questu.parent.data

import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

class ParentRepository {
    private val mutable = MutableStateFlow(ParentState())
suspend fun renameFamily(name: String) = action(operation = "family_name") {
        val payload = request(
            "PATCH",
            "account/family/display-name",
            json("displayName" to name.trim()),
        )
        val accountId = payload.str("accountId")
        // The reply is applied only if it names the current account and family, both in the
        // mainlandChina region, with a non-blank name; anything else is treated as
        // INVALID_RESPONSE.
        if (accountId != mutable.value.accountContext?.str("accountId") ||
            payload.str("serviceRegion") != "mainlandChina" ||
            payload.optJSONObject("family")?.str("familyId") != familyId() ||
            payload.optJSONObject("family")?.str("serviceRegion") != "mainlandChina" ||
            payload.optJSONObject("family")?.str("displayName").isNullOrBlank()
        ) throw ApiException(502, "INVALID_RESPONSE")
        val displayName = payload.getJSONObject("family").getString("displayName")
        // Copies the context and snapshot instead of editing them in place, so the state flow
        // receives new objects and emits the change.
        val context = JSONObject(mutable.value.accountContext.toString()).apply { getJSONObject("family").put("displayName", displayName) }
        val snapshot = mutable.value.snapshot?.let { JSONObject(it.toString()) }
        snapshot?.optJSONObject("family")?.put("displayName", displayName)
        // The confirmed name is applied to the local state without a reload.
        mutable.value = mutable.value.copy(accountContext = context, snapshot = snapshot)
        OperationTiming.mark("canonical_published")
    }
suspend fun removeDevice(id: String) = action {
        canonicalId(id); request("DELETE", "account/family/devices/$id"); reload()
    }

suspend fun removeMember(id: String) = action {
        canonicalId(id); request("DELETE", "account/family/members/$id"); reload()
    }

suspend fun leaveFamily() = action {
        request("POST", "account/family/leave", json()); reload()
    }

suspend fun confirmDowngrade(
        childId: String?,
        deviceBindingId: String?,
        retainedTaskIds: List<String>,
        expectedRevision: Int,
        adjustments: List<JSONObject>,
        expectedTasks: List<JSONObject>,
    ) = action {
        val identity = mutable.value.accountContext?.str("accountId")
        val family = familyId()
        // Account and family are captured before the reload, so a switch during the reload aborts
        // with IDENTITY_CHANGED.
        reload()
        if (identity != mutable.value.accountContext?.str("accountId") ||
            family != familyId()
        ) throw ApiException(409, "IDENTITY_CHANGED")
        val entitlement = mutable.value.entitlement
            ?: throw ApiException(409, "ENTITLEMENT_UNCONFIRMED")
        // The downgrade is confirmed only while it is still pending at the revision the caller
        // saw.
        if (entitlement.str("billingState") != "DOWNGRADE_PENDING" ||
            entitlement.optInt("revision") != expectedRevision
        ) throw ApiException(409, "DOWNGRADE_REVISION_CONFLICT")
        val current = mutable.value.tasks.filter {
            it.str("childId") == childId && it.isNull("deletedAt")
        }
        // Aborts if the child's undeleted tasks differ from those the draft was built from.
        if (DowngradeDraftPolicy.fingerprint(current) !=
            DowngradeDraftPolicy.fingerprint(expectedTasks)
        ) throw ApiException(409, "DOWNGRADE_REVISION_CONFLICT")
        val body = json(
            "familyId" to family,
            "expectedRevision" to expectedRevision,
            "retainedTaskIds" to JSONArray(retainedTaskIds),
            "scheduleAdjustments" to JSONArray(adjustments),
        )
        // Null choices are left out of the body rather than sent as null.
        if (childId != null) body.put("retainedChildId", childId)
        if (deviceBindingId != null) body.put("retainedDeviceBindingId", deviceBindingId)
        request("POST", "account/family/downgrade", body)
        reload()
    }
}
