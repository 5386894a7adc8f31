/*
 * Checks that PushRoutePolicy.destination turns a payload's questuRoute type into a screen name
 * only when the payload's scopeHash equals the scope built from region, account, family and
 * device, and returns null for anything else.
 */
package com.milador.questu.parent.push

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PushRoutePolicyTest {
    private val scope = PushRoutePolicy.scopeHash("cn", "ACCOUNT-1", "family-1", "device-1")

    /**
     * Builds the JSON string that destination parses. The hash defaults to this test's own scope.
     */
    private fun payload(type: String, hash: String = scope) =
        JSONObject().put("questuRoute", JSONObject().put("type", type).put("scopeHash", hash)).toString()

    @Test
    fun destinationFollowsTheRouteOnlyForThisScope() {
        assertEquals("review", PushRoutePolicy.destination(payload("PENDING_REVIEW"), scope))
        assertEquals("overview", PushRoutePolicy.destination(payload("FAMILY"), scope))
        // The account id is lower-cased before hashing, so case does not change the scope.
        assertEquals(scope, PushRoutePolicy.scopeHash("cn", "account-1", "FAMILY-1", "DEVICE-1"))
        val other = PushRoutePolicy.scopeHash("cn", "account-1", "family-1", "device-2")
        assertNull(PushRoutePolicy.destination(payload("PENDING_REVIEW", other), scope))
        // The hash comparison is exact, so an upper-cased copy of the correct hash is refused.
        assertNull(PushRoutePolicy.destination(payload("PENDING_REVIEW", scope.uppercase()), scope))
    }

    @Test
    fun destinationRefusesUnknownTypesOversizeAndMalformedPayloads() {
        assertNull(PushRoutePolicy.destination(payload("SOMETHING_ELSE"), scope))
        // The 4096 padding characters push an otherwise valid payload over the size limit.
        val padded = JSONObject(payload("PENDING_REVIEW")).put("pad", "x".repeat(4096)).toString()
        assertNull(PushRoutePolicy.destination(padded, scope))
        assertNull(PushRoutePolicy.destination("not json", scope))
    }
}
