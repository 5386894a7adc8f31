/*
 * Tests the pure rules behind the parent app on hand-built JSON. Covered are
 * ParentEntryPolicy.stage, ParentState.canWrite, ParentProtocol's checks on replayed account
 * operations, mutation acknowledgements and token refresh merges, SyncSnapshotMerge.apply, and
 * parentWalletUsage. The helpers entitlement, context and ready build a state for a bound owner on
 * a FREE plan with writes unpaused and one child. Each case then changes one field with copy or an
 * argument, so the result shows which rule decides.
 */
package com.milador.questu.parent.data

import java.time.Instant
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ParentRulesTest {
    /**
     * With paused = null the mutationsPaused key is left out of capabilities entirely; each key of
     * extra, such as expiresAt, is copied onto the entitlement.
     */
    private fun entitlement(billing: String = "FREE", paused: Boolean? = false, extra: JSONObject = JSONObject()) =
        json("billingState" to billing, "capabilities" to JSONObject().apply { paused?.let { put("mutationsPaused", it) } })
            .also { e -> extra.keys().forEach { e.put(it, extra.get(it)) } }

    private fun context(role: String = "OWNER", entitlement: JSONObject? = entitlement(), bound: Boolean = true) = json(
        "accountId" to "a1",
        "family" to json("familyId" to "f1", "membership" to json("role" to role), "entitlement" to entitlement),
        "deviceBinding" to json("isBound" to bound, "deviceRole" to "PARENT", "familyId" to "f1", "deviceBindingId" to "b1"),
    )

    /**
     * A state that passes every entry check: signed in, a bound owner, one child and entry
     * confirmed, so stage gives READY for it.
     */
    private fun ready(role: String = "OWNER", entitlement: JSONObject? = entitlement()) = ParentState(
        loggedIn = true,
        accountContext = context(role, entitlement),
        snapshot = json("children" to JSONArray().put(json("childId" to "c1"))),
        entryConfirmed = true,
    )

    @Test
    fun entryStagesComeInTheirOrder() {
        // Each case takes away one step or breaks one condition of ready(). Not signed in gives
        // LOGIN, signed in without an account context gives RESTORING, and an account without a
        // family gives FAMILY.
        val stage = ParentEntryPolicy::stage
        assertEquals(ParentEntryStage.LOGIN, stage(ParentState()))
        assertEquals(ParentEntryStage.RESTORING, stage(ParentState(loggedIn = true)))
        assertEquals(ParentEntryStage.FAMILY, stage(ParentState(loggedIn = true, accountContext = json("accountId" to "a1"))))
        // DOWNGRADE_PENDING leads to EXPIRY, while a missing entitlement or an EXPIRED one leads
        // to VERIFY_ACCESS.
        assertEquals(ParentEntryStage.EXPIRY, stage(ready(entitlement = entitlement("DOWNGRADE_PENDING"))))
        assertEquals(ParentEntryStage.VERIFY_ACCESS, stage(ready(entitlement = null)))
        assertEquals(ParentEntryStage.VERIFY_ACCESS, stage(ready(entitlement = entitlement("EXPIRED"))))
        assertEquals(ParentEntryStage.CONFIRM_PARENT, stage(ready().copy(entryConfirmed = false)))
        // An unconfirmed entry and an unbound device both stop at CONFIRM_PARENT.
        assertEquals(ParentEntryStage.CONFIRM_PARENT, stage(ready().copy(accountContext = context(bound = false))))
        assertEquals(ParentEntryStage.FIRST_CHILD, stage(ready().copy(snapshot = json("children" to JSONArray()))))
        // A second parent with no children goes straight on.
        assertEquals(ParentEntryStage.READY, stage(ready("PARENT").copy(snapshot = json("children" to JSONArray()))))
        // onboardingNeedsFinish on an otherwise ready owner gives WELCOME.
        assertEquals(ParentEntryStage.WELCOME, stage(ready().copy(onboardingNeedsFinish = true)))
        assertEquals(ParentEntryStage.READY, stage(ready()))
    }

    @Test
    fun canWriteNeedsABoundOnlineOwnerOrAllowedParentWithUnpausedAccess() {
        assertTrue(ready().canWrite)
        // Each false case changes one thing: an offline snapshot, a revocation reason,
        // mutationsPaused absent or true, or a PAID entitlement whose expiresAt has passed.
        assertFalse(ready().copy(isOfflineSnapshot = true).canWrite)
        assertFalse(ready().copy(revocationReason = "DEVICE_REVOKED").canWrite)
        assertFalse(ready(entitlement = entitlement(paused = null)).canWrite)
        assertFalse(ready(entitlement = entitlement(paused = true)).canWrite)
        val past = json("expiresAt" to "2000-01-01T00:00:00Z")
        assertFalse(ready(entitlement = entitlement("PAID", extra = past)).canWrite)
        assertTrue(ready(entitlement = entitlement("PAID", extra = json("expiresAt" to "2999-01-01T00:00:00Z"))).canWrite)
        // The PARENT role is refused unless capabilities carry secondParentWrites set to true.
        assertFalse(ready("PARENT").canWrite)
        val secondParent = entitlement().also { it.getJSONObject("capabilities").put("secondParentWrites", true) }
        assertTrue(ready("PARENT", secondParent).canWrite)
    }

    @Test
    fun accountOperationReplayOnlyReplaysSafePathsForTheSameAccount() {
        val path = "auth/identities/phone/verification-challenges"
        // The body is stored as a JSON string, and replay parses it back into an object.
        val pending = json("scope" to "a1", "path" to path, "body" to "{\"phoneNumber\":\"+8613900000000\"}", "key" to "k1")
        val replay = ParentProtocol.accountOperationReplay(pending, "a1")
        assertEquals(path, replay.path)
        assertEquals("+8613900000000", replay.body.getString("phoneNumber"))
        // Replaying for an account other than the stored scope fails with IDENTITY_CHANGED.
        assertEquals("IDENTITY_CHANGED", assertThrows(ApiException::class.java) { ParentProtocol.accountOperationReplay(pending, "a2") }.code)
        val unsafe = JSONObject(pending.toString()).put("path", "account/deletion")
        // A path outside those allowed for replay, or an empty key, fails with
        // PENDING_OPERATION_INVALID.
        assertEquals("PENDING_OPERATION_INVALID", assertThrows(ApiException::class.java) { ParentProtocol.accountOperationReplay(unsafe, "a1") }.code)
        val noKey = JSONObject(pending.toString()).put("key", "")
        assertEquals("PENDING_OPERATION_INVALID", assertThrows(ApiException::class.java) { ParentProtocol.accountOperationReplay(noKey, "a1") }.code)
    }

    @Test
    fun mutationAcknowledgementMustEchoTheRequestWithARevision() {
        val request = json("mutationId" to "m1", "entityType" to "TASK_ITEM", "entityId" to "t1", "operation" to "UPSERT")
        // A valid acknowledgement repeats the request's fields and adds a revision and the entity;
        // revision 1 passes here and 0 is refused below.
        val good = JSONObject(request.toString()).put("revision", 1).put("entity", json("taskId" to "t1"))
        ParentProtocol.requireMutationAcknowledgement(request, good)
        // Each bad response throws ApiException with status 502: revision 0, a different
        // operation, or no entity.
        listOf(
            JSONObject(good.toString()).put("revision", 0),
            JSONObject(good.toString()).put("operation", "DELETE"),
            JSONObject(good.toString()).apply { remove("entity") },
        ).forEach { response ->
            assertEquals(502, assertThrows(ApiException::class.java) { ParentProtocol.requireMutationAcknowledgement(request, response) }.status)
        }
    }

    @Test
    fun refreshMergeReplacesTokensAndKeepsTheRest() {
        val current = json("account" to json("accountId" to "a1"), "tokens" to json("accessToken" to "old"))
        val refreshed = json(
            "accessToken" to "new", "accessTokenExpiresAt" to "x1", "refreshToken" to "r2", "refreshTokenExpiresAt" to "x2",
            "authSessionId" to "s1", "sessionRollingExpiresAt" to "x3",
        )
        // The token fields of the refresh go under tokens and the session fields under session,
        // while other keys such as account are kept.
        val merged = ParentProtocol.mergeRefresh(current, refreshed)
        assertEquals("new", merged.getJSONObject("tokens").getString("accessToken"))
        assertEquals("s1", merged.getJSONObject("session").getString("authSessionId"))
        assertEquals("a1", merged.getJSONObject("account").getString("accountId"))
        // The input object is left as it was, so mergeRefresh returns a new object.
        assertEquals("old", current.getJSONObject("tokens").getString("accessToken"))
    }

    @Test
    fun snapshotMergeKeepsNewerRevisionsAndAppliesDeletions() {
        val snapshot = json(
            "children" to JSONArray().put(json("childId" to "c1", "revision" to 3, "displayName" to "Mia"))
                .put(json("childId" to "c2", "revision" to 1)),
            "tasks" to JSONArray().put(json("taskId" to "t1", "revision" to 1, "title" to "Read")),
            "cursor" to "5",
        )
        val page = json(
            "nextCursor" to "9",
            "children" to JSONArray().put(json("childId" to "c1", "revision" to 2, "displayName" to "Old"))
                .put(json("childId" to "c2", "revision" to 2, "deletedAt" to "2026-01-01T00:00:00Z")),
            "tasks" to JSONArray().put(json("taskId" to "t1", "revision" to 2, "deletedAt" to "2026-01-01T00:00:00Z"))
                .put(json("taskId" to "t2", "revision" to 1, "title" to "Walk")),
        )
        // c1 at revision 3 beats the page's revision 2, so its name stays. c2's deletion at
        // revision 2 removes it from children. t1's deletion is kept as a tombstone and t2 is
        // added, and the cursor takes nextCursor.
        val merged = SyncSnapshotMerge.apply(snapshot, page)
        assertEquals(listOf("Mia"), merged.objects("children").map { it.str("displayName") })
        // Deleted tasks stay as tombstones.
        assertEquals(listOf("t1", "t2"), merged.objects("tasks").map { it.str("taskId") })
        assertFalse(merged.objects("tasks").first().isNull("deletedAt"))
        assertEquals("9", merged.getString("cursor"))
        // The input snapshot keeps its cursor, so apply works on a copy.
        assertEquals("5", snapshot.getString("cursor"))
        // A page entity whose familyId differs from the snapshot's is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) {
            SyncSnapshotMerge.apply(json("familyId" to "f1"), json("familyId" to "f1", "nextCursor" to "1",
                "tasks" to JSONArray().put(json("taskId" to "t3", "familyId" to "f2"))))
        }
    }

    @Test
    fun walletUsageCountsTodaysDebitsAndRunningSessions() {
        val now = Instant.parse("2026-03-02T10:00:00Z")
        fun scoped(vararg values: Pair<String, Any?>) = json("childId" to "c1", "familyId" to "f1", "serviceRegion" to "mainlandChina", *values)
        val snapshot = json(
            "timeWallets" to JSONArray().put(scoped("revision" to 2, "balanceSeconds" to 3600, "projectedAt" to "2026-03-02T08:00:00Z")),
            "domainEntities" to json(
                "walletTransactions" to JSONArray().put(scoped(
                    "timeWalletTransactionId" to "w1", "transactionType" to "ENTERTAINMENT_DEBIT", "sourceId" to "s0",
                    "amountSeconds" to -600, "occurredAt" to "2026-03-02T07:00:00Z", "attributionDateKey" to "2026-03-02",
                )),
                "entertainmentSessions" to JSONArray().put(scoped(
                    "entertainmentSessionId" to "s1", "startedAt" to "2026-03-02T09:50:00Z", "conflictSessionId" to "",
                    "ledgerDebitSeconds" to null, "durationSeconds" to 1800, "consumedSeconds" to 0, "status" to "RUNNING",
                )),
                "childEntertainmentPolicies" to JSONArray(),
            ),
        )
        val state = ready().copy(snapshot = snapshot)
        // The posted debit counts 600 s. The running session started ten minutes before now,
        // adding 600 s more, so today's use is 1200. The debit occurred at 07:00, before the
        // balance's projectedAt of 08:00, and only 600 s comes off the 3600 s balance.
        val usage = parentWalletUsage(state, "c1", now, ZoneOffset.UTC)!!
        assertEquals(600 + 600, usage.todayUsedSeconds)
        assertEquals(3600 - 600, usage.availableSeconds)
        assertTrue(usage.hasUnpostedEstimate)
        // A revoked device gets no usage at all.
        assertNull(parentWalletUsage(state.copy(revocationReason = "DEVICE_REVOKED"), "c1", now, ZoneOffset.UTC))
        // copy shares the same JSONObject, so removing the key here also changes state's snapshot,
        // and with no policies the result is null.
        snapshot.getJSONObject("domainEntities").remove("childEntertainmentPolicies")
        assertNull(parentWalletUsage(state, "c1", now, ZoneOffset.UTC))
    }
}
