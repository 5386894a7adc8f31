/*
 * Builds a per-device SHA-256 scope tag and uses it to accept or reject a push payload's route,
 * mapping accepted route types to a screen name. The caller computes the scope tag with scopeHash
 * and passes it to destination as expectedScope, so both sides must hash the same identifiers.
 */
package com.milador.questu.parent.push

import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject

internal object PushRoutePolicy {
    /**
     * Account, family and device ids are lowercased but region is not, so a change in region case
     * alone yields a different hash; parts are newline-joined after a fixed version tag.
     */
    fun scopeHash(region: String, accountId: String, familyId: String, deviceId: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(
                listOf(
                    "questu.pending-review.v1",
                    region,
                    accountId.lowercase(Locale.ROOT),
                    familyId.lowercase(Locale.ROOT),
                    deviceId.lowercase(Locale.ROOT)
                ).joinToString("\n").toByteArray(Charsets.UTF_8)
            ).joinToString("") { "%02x".format(it) }

    fun destination(raw: String, expectedScope: String): String? {
        if (raw.length > 4096) return null
        val route = runCatching { JSONObject(raw).optJSONObject("questuRoute") }.getOrNull() ?: return null
        val scope = route.optString("scopeHash")
        // Only 64 lowercase hex characters pass, the exact shape scopeHash produces.
        if (!scope.matches(Regex("[0-9a-f]{64}"))) return null
        if (
            !MessageDigest.isEqual(
                scope.toByteArray(Charsets.US_ASCII),
                expectedScope.toByteArray(Charsets.US_ASCII)
            )
        ) return null
        return when (route.optString("type")) {
            "PENDING_REVIEW" -> "review"
            "FAMILY" -> "overview"
            else -> null
        }
    }
}
