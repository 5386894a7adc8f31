package com.milador.questu.parent.data

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

class ParentRepository {
    companion object

    @Volatile
    internal var session: JSONObject? = null

    private val mutable: MutableStateFlow<ParentState>

    suspend fun deleteChild(childId: String, proof: String): Unit = action {
        canonicalId(childId)
        if (state.value.isOfflineSnapshot) throw ApiException(503, "ONLINE_REQUIRED")
        if (!ChildProfilePolicy.deleteVisible(state.value) || !state.value.canWrite) throw ApiException(403, "FORBIDDEN")
        if (state.value.profileDrafts.containsKey(childId)) throw ApiException(409, "PROFILE_PENDING_CONFIRMATION")
        val pending = withContext(Dispatchers.IO) {
            pendingChildDeletion()
        }
        // An earlier deletion may still be unresolved: refresh instead of sending a second one.
        if (pending != null) {
            reload()
            throw ApiException(409, "DELETE_RECHECKED")
        }
        val operation = json(
            "scope" to imageScope,
            "childId" to childId,
            "operationId" to UUID.randomUUID().toString()
        )
        // Recorded before the request, so if the response is lost or the process dies, the next
        // call finds the record and reloads instead of sending a second deletion.
        withContext(Dispatchers.IO) {
            savePendingChildDeletion(operation)
        }
        try {
            request(
                "DELETE",
                "account/family/children/$childId",
                json("reauthenticationProofToken" to proof)
            )
        } catch (e: ApiException) {
            // A definite client-side rejection means the deletion did not happen.
            if (e.status in 400 until 500 && e.status !in setOf(401, 429)) {
                // Any other failure, including 401, 429 and 5xx, keeps the record so the outcome
                // is rechecked later.
                withContext(Dispatchers.IO) {
                    clearPendingChildDeletion()
                }
            }
            throw e
        }
        reload()
    }

    suspend fun dissolveFamily(proof: String): Unit = action {
        request(
            method = "POST",
            path = "account/family/dissolve",
            body = json("reauthenticationProofToken" to proof)
        )
        reload()
    }

    suspend fun deleteAccount(proof: String): Unit = action {
        request("POST", "account/deletion", json("reauthenticationProofToken" to proof))
        clearLocal()
    }

    suspend fun acknowledgeLossNotice(id: String): JSONObject = action<JSONObject> {
        canonicalId(id)
        val response = request(
            method = "POST",
            path = "account/family/loss-notice/acknowledge",
            body = json("familyMembershipLossNoticeId" to id)
        )
        // Cleared only when both the response and the current notice carry this id, so a newer
        // notice that arrived meanwhile stays.
        if (response.str("familyMembershipLossNoticeId") == id &&
            state.value.lossNotice?.str("familyMembershipLossNoticeId") == id
        ) {
            mutable.value = state.value.copy(
                lossNotice = null
            )
        }
        response
    }

    suspend fun lossNotice(): JSONObject =
        request("GET", "account/family/loss-notice")

    @Throws(ApiException::class)
    suspend fun registerPush(registrationId: String): JSONObject {
        val scope = pushScope ?: throw ApiException(403, "FORBIDDEN")
        val body = json(
            "platform" to "ANDROID",
            "provider" to "TENCENT_PUSH",
            "environment" to "PRODUCTION",
            "token" to registrationId
        )
        val response = request("PUT", "account/push-registration", body)
        // If the identity changed while the request ran, the new registration is withdrawn. A
        // failure to withdraw is ignored so the 409 is what the caller sees.
        if (scope != pushScope) {
            runCatching { disablePush() }
            throw ApiException(409, "IDENTITY_CHANGED")
        }
        return response
    }

    suspend fun disablePush() {
        // Without a session nothing is sent and the call returns quietly.
        if (session != null) request("DELETE", "account/push-registration/current")
    }

}
