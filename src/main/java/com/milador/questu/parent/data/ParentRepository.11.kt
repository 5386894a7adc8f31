package com.milador.questu.parent.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

class ParentRepository(private val mutable: MutableStateFlow<ParentState>) {

    // Previews and accepts a family invitation; on failure, drops permanently rejected invites
    // and refreshes the account context before rethrowing the original error.
    suspend fun acceptInvite(input: String) = action {
        val preview = previewInvite(input)
        // A non-empty entryBlock stops here with 409, before any session check or store write.
        preview.str("entryBlock").takeIf(String::isNotEmpty)?.let { throw ApiException(409, it) }
        val initiator = preview.str("entryAccountId")
        val sessionId = preview.str("entrySessionId")
        ensureRequestSession(sessionId, true)
        val body = parseInvite(input)
        withContext(Dispatchers.IO) { invitationStore.acceptInviteOnAccount(input, initiator) }
        // Checked again because the store write above suspends before the request.
        ensureRequestSession(sessionId, true)
        try {
            val acceptResponse = request("POST", "account/family/invites/accept", body)
            FamilyInvitationPolicy.validateContext(acceptResponse, initiator)
            val family = acceptResponse.optJSONObject("family")
            val role = family?.optJSONObject("membership")?.str("role")
            // Any role other than PARENT, including a missing family or membership, fails with 502
            // and goes through the catch path below.
            if (role != "PARENT") throw ApiException(502, "INVALID_RESPONSE")
            withContext(Dispatchers.IO) { invitationStore.storeAcceptedMembership() }
            cancelInvitation(input)
            reload()
        } catch (error: Exception) {
            // Cancellation is rethrown before any cleanup, so a cancelled accept never cancels the
            // invite or refreshes the context.
            if (error is CancellationException) throw error
            ensureRequestSession(sessionId, true)
            if (FamilyInvitationPolicy.permanent(error)) {
                cancelInvitation(input)
                withContext(Dispatchers.IO) { invitationStore.storePermanentFailure() }
            }
            try {
                val context = request("GET", "account/context")
                FamilyInvitationPolicy.validateContext(context, initiator)
                // A context without a family leaves the state unchanged.
                if (context.optJSONObject("family") != null) mutable.value = state.value.copy(context = context)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                // A failed context refresh does not replace the original error.
            }
            throw error
        }
    }

    private fun parseInvite(input: String): JSONObject = ParentProtocol.invite(input)
}
