/*
 * Checks whether an account may take part in a family invitation. validateContext throws
 * ApiException when the account identity, region, family data, membership or device role is wrong.
 * blockReason returns the first reason an invitation preview cannot be accepted, or null if none
 * applies. permanent marks which ApiException codes count as permanent.
 */
package com.milador.questu.parent.data

import org.json.JSONObject

object FamilyInvitationPolicy {
    @Throws(ApiException::class)
    fun validateContext(account: JSONObject, accountId: String) {
        if (account.str("accountId") != accountId) throw ApiException(409, "IDENTITY_CHANGED")
        if (account.str("serviceRegion") != "mainlandChina") {
            throw ApiException(409, "SERVICE_REGION_MISMATCH")
        }
        val family = account.optJSONObject("family")
        // The hasFamily flag must agree with whether a family object is present. A disagreement is
        // reported as a bad response with code 502.
        if (account.optBoolean("hasFamily") != (family != null)) {
            throw ApiException(502, "INVALID_RESPONSE")
        }
        family?.let {
            val membership = it.optJSONObject("membership")
            // A family with a missing membership also fails here, because both membership checks
            // then compare null.
            if (it.str("serviceRegion") != "mainlandChina" ||
                membership?.str("status") != "ACTIVE" ||
                membership?.str("role") !in setOf("OWNER", "PARENT")
            ) {
                throw ApiException(409, "FAMILY_MEMBERSHIP_CONFLICT")
            }
        }
        // An account without a deviceBinding passes this check.
        val deviceRole = account.optJSONObject("deviceBinding")?.str("deviceRole")
        if (deviceRole == "CHILD") {
            throw ApiException(409, "FAMILY_INVITE_CHILD_DEVICE")
        }
    }

    fun blockReason(
        account: JSONObject,
        preview: JSONObject,
        ownsTarget: Boolean = false,
        creationPending: Boolean = false,
        otherAcceptancePending: Boolean = false,
    ): String? = when {
        // Order sets precedence: a region mismatch is reported before the invite's own status.
        preview.str("serviceRegion") != account.str("serviceRegion") ->
            "SERVICE_REGION_MISMATCH"
        // When ownsTarget is true and the account has a family, ALREADY_JOINED is returned even if
        // the invite is revoked or expired.
        ownsTarget && account.optJSONObject("family") != null -> "FAMILY_INVITE_ALREADY_JOINED"
        // Any other status, including a blank one, maps to NOT_FOUND.
        preview.str("status") != "ACTIVE" -> when (preview.str("status")) {
            "REVOKED" -> "FAMILY_INVITE_REVOKED"
            "USED" -> "FAMILY_INVITE_USED"
            "EXPIRED" -> "FAMILY_INVITE_EXPIRED"
            else -> "FAMILY_INVITE_NOT_FOUND"
        }
        account.optJSONObject("family") != null -> "ACCOUNT_ALREADY_HAS_FAMILY"
        creationPending -> "FAMILY_CREATION_PENDING"
        otherAcceptancePending -> "FAMILY_INVITE_ACCEPTANCE_PENDING"
        else -> null
    }

    /**
     * Anything that is not an ApiException, or carries another code, returns false.
     */
    fun permanent(error: Throwable) = when ((error as? ApiException)?.code) {
        "FAMILY_INVITE_EXPIRED",
        "FAMILY_INVITE_REVOKED",
        "FAMILY_INVITE_USED",
        "FAMILY_INVITE_NOT_FOUND",
        "ENTITLEMENT_REQUIRED",
            -> true
        else -> false
    }
}
