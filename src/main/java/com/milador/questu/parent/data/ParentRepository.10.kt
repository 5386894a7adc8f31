package com.milador.questu.parent.data

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

class ParentRepository(app: Context) {
    private val vault = SessionVault(app)

    private val _state = MutableStateFlow(ParentState(loggedIn = vault.get("server_session") != null))
    val state = _state.asStateFlow()

    @Volatile private var session: JSONObject? = null
    suspend fun previewInvite(input: String): JSONObject {
        val parsed = parseInvite(input)
        // Snapshot the session once so every later check compares against the account that started
        // this preview, even if the session field is replaced while a request is awaited.
        val entrySession = session
        val entryAccount = entrySession?.optJSONObject("account") ?: throw ApiException(401, "UNAUTHORIZED")
        val entryAccountId = str(entryAccount, "accountId") ?: throw ApiException(401, "UNAUTHORIZED")
        val entrySessionId = session?.optJSONObject("session")?.let { str(it, "authSessionId") }
        val current = request("GET", "account/context")
        // Re-checked after each suspension, because logout or an account switch can happen while a
        // request is in flight.
        checkScope(entrySessionId, entryAccountId)
        FamilyInvitationPolicy.validateContext(current, entryAccountId)

        val invite = if (parsed.has("publicToken")) {
            request("GET", "family-invites/${str(parsed, "publicToken")}", authenticated = false)
        } else {
            request("POST", "account/family/invites/resolve", parsed)
        }
        checkScope(entrySessionId, entryAccountId)
        requireRegion(str(invite, "serviceRegion"))

        val family = current.optJSONObject("family")
        val currentRole = family?.optJSONObject("membership")?.let { str(it, "role") }
        var activeMatch = false
        if (family != null && currentRole == "OWNER" && str(invite, "status") == "ACTIVE") {
            // A failed lookup of the active invite is treated as "no active invite"; cancellation still propagates.
            val activeInvite = try {
                request("GET", "account/family/invites/active")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            checkScope(entrySessionId, entryAccountId)
            val beforeActive = request("GET", "account/context")
            checkScope(entrySessionId, entryAccountId)
            FamilyInvitationPolicy.validateContext(beforeActive, entryAccountId)
            // If the family id changed between the two context reads, the owner and active-invite
            // checks no longer hold.
            if (beforeActive.optJSONObject("family")?.let { str(it, "familyId") } !=
                str(family, "familyId")
            ) throw ApiException(409, "IDENTITY_CHANGED")
            activeMatch = activeInvite?.let { str(it, "status") } == "ACTIVE" &&
                str(activeInvite, "inviteCode") == str(invite, "inviteCode")
        }
        val hasBootstrap = withContext(Dispatchers.IO) { vault.get("family_bootstrap") != null }
        val pending = withContext(Dispatchers.IO) { vault.get("invite_accept_pending") }
        checkScope(entrySessionId, entryAccountId)
        // The last argument is true only for a pending accept by this same account with a
        // different input.
        val block = FamilyInvitationPolicy.blockReason(
            current,
            invite,
            activeMatch,
            hasBootstrap,
            pending != null && str(pending, "accountId") == entryAccountId && str(pending, "input") != input,
        )
        // The response is rebuilt from its string form, so the added fields never touch the object
        // returned by the request.
        return JSONObject(invite.toString())
            .put("entryBlock", block ?: "")
            .put("currentFamilyName", family?.let { str(it, "displayName") } ?: "")
            .put("currentRole", currentRole ?: "")
            .put("entryAccountId", entryAccountId)
            .put("entrySessionId", entrySessionId)
    }

    /**
     * Throws 409 IDENTITY_CHANGED when the user has logged out or the stored session now names a
     * different account than the one captured at entry.
     */
    private fun checkScope(sessionId: String?, accountId: String) {
        ensureRequestSession(sessionId, true)
        if (!state.value.loggedIn || session?.optJSONObject("account")?.let { str(it, "accountId") } != accountId) {
            throw ApiException(409, "IDENTITY_CHANGED")
        }
    }

}
