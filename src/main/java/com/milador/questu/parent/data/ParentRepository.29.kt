package com.milador.questu.parent.data

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ParentRepository(internal val vault: SessionVault) {
    @Volatile internal var session: JSONObject? = null

    // MARK: Writes
    private suspend fun mutate(type: String, id: String, payload: JSONObject?, revision: Int?, operation: String = "UPSERT", recoveryReload: Boolean = true, mutationId: String? = null) {
        canonicalId(id)
        val pending = withContext(Dispatchers.IO) { vault.get("pending") }
        // The decision uses the pending mutation as it was read before replayPending runs.
        val continuation = ParentProtocol.mutationContinuation(pending?.optJSONObject("body"), type, id, operation, payload, revision)
        // Any stored pending mutation is replayed before deciding how to continue.
        replayPending()
        when (continuation) {
            ParentProtocol.MutationContinuation.RECOVER_SAME -> return
            // Without permission to reload, this fails with a retryable 503. Otherwise it reloads
            // and then throws 409 so the caller learns the earlier action already took effect.
            ParentProtocol.MutationContinuation.RECOVER_AND_CONFIRM -> { if (!recoveryReload) throw ApiException(503, "SYNC_RETRY"); reload(); throw ApiException(409, "PREVIOUS_ACTION_CONFIRMED") }
            else -> {}
        }
        // A null or non-positive revision omits baseRevision, which marks the mutation as a
        // creation.
        val body = json("mutationId" to (mutationId ?: UUID.randomUUID().toString()), "familyId" to familyId(), "serviceRegion" to "mainlandChina", "entityType" to type, "entityId" to id, "operation" to operation, "payload" to payload).apply { if (revision != null && revision > 0) put("baseRevision", revision) }
        withContext(Dispatchers.IO) {
            // The mutation is stored before sending so it can be replayed later.
            vault.put(
                "pending",
                json(
                    "accountId" to session?.optJSONObject("account")?.str("accountId"),
                    "body" to body,
                    "reviewScope" to if (type == "REVIEW_RESULT") getImageScope() else null,
                ),
            )
        }
        sendPending(body)
    }

    suspend fun creationId(type: String, payload: JSONObject): String {
        val pending = withContext(Dispatchers.IO) { vault.get("pending") }
        val body = pending?.optJSONObject("body")
        // An identical stored creation (UPSERT, no baseRevision, same serialized payload) reuses
        // its entityId, so a retried create targets the same entity.
        return if (body?.str("entityType") == type && body.str("operation") == "UPSERT" && !body.has("baseRevision") && body.optJSONObject("payload")?.toString() == payload.toString()) body.str("entityId") else UUID.randomUUID().toString()
    }
}
