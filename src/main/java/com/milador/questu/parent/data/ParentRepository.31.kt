package com.milador.questu.parent.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ParentRepository(
    internal val vault: SessionVault,
    internal val foregroundDemand: ForegroundSyncDemand
) {
    private val mutable = MutableStateFlow(ParentState())
    val state: StateFlow<ParentState> = mutable.asStateFlow()

    private suspend fun sendPending(body: JSONObject) {
        // Captured before the request so that an identity switch during the round trip is detected
        // after the acknowledgement.
        val foregroundIdentity = getForegroundIdentity()
        try {
            val ack = request("POST", "sync/mutations", body)
            ParentProtocol.requireMutationAcknowledgement(body, ack)
            OperationTiming.mark("ack_validated")
            // A mismatch throws 409, which the catch below treats as final: the draft is settled
            // with the error and pending is cleared.
            if (foregroundIdentity != getForegroundIdentity() ||
                body.str("familyId") != familyId() ||
                body.str("serviceRegion") != "mainlandChina"
            ) {
                throw ApiException(409, "IDENTITY_CHANGED")
            }
            val snapshot = state.value.snapshot
            if (snapshot != null) {
                mutable.value = state.value.copy(
                    snapshot = SyncSnapshotMerge.acknowledgement(snapshot, body, ack)
                )
                OperationTiming.mark("canonical_published")
            }
            saveCache(false)
            settleReviewDraft(body)
            // Pending is cleared only after the cache save and draft settle succeed, so an earlier
            // failure leaves it for retry.
            withContext(Dispatchers.IO) { vault.put("pending", null) }
            foregroundDemand.request()
        } catch (e: ApiException) {
            // Client errors other than auth, timeout and rate limit are final:
            // the review draft is settled with the error and the pending entry dropped.
            if (e.status !in 400..499 || setOf(401, 408, 429).contains(e.status)) {
                throw e
            }
            settleReviewDraft(body, e)
            withContext(Dispatchers.IO) { vault.put("pending", null) }
            throw e
        }
    }
}
