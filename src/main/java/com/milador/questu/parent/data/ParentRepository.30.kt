package com.milador.questu.parent.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ParentRepository(
    val vault: SessionVault
) {
    private val _state = MutableStateFlow(ParentState())
    private val state: StateFlow<ParentState> = _state.asStateFlow()

    /**
     * Volatile so a session written on one thread is visible to replay on another.
     */
    @Volatile
    internal var session: JSONObject? = null

    // Replays the mutation saved in the vault. It is dropped when it belongs to another
    // account, family or review scope; a failed send is tolerated only when the matching
    // review draft is already marked as failed.
    private suspend fun replayPending() {
        val pending = withContext(Dispatchers.IO) { vault.get("pending") } ?: return
        val body = pending.optJSONObject("body")
            ?: throw ApiException(409, "PENDING_MUTATION_INVALID")
        val accountId = pending.str("accountId")
        val sessionAccountId = session?.optJSONObject("account")?.str("accountId")
        if (accountId != sessionAccountId || body.str("familyId") != familyId()) {
            withContext(Dispatchers.IO) { vault.put("pending", null) }
            throw ApiException(409, "IDENTITY_CHANGED")
        }
        // A missing or null reviewScope skips this check, so an unscoped mutation replays under
        // any image scope.
        if (!pending.isNull("reviewScope") && pending.str("reviewScope") != getImageScope()) {
            withContext(Dispatchers.IO) { vault.put("pending", null) }
            // A scope mismatch is dropped silently, whereas an identity change also clears the
            // vault but reports IDENTITY_CHANGED.
            return
        }
        try {
            sendPending(body)
        } catch (error: ApiException) {
            val draft = state.value.reviewDrafts[body.str("entityId")]
            if (
                draft == null ||
                draft.str("mutationId") != body.str("mutationId") ||
                draft.str("stage") != "FAILED"
            ) {
                // Any other send failure propagates, and the vault entry is not cleared here.
                throw error
            }
        }
    }
}
