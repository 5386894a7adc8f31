package com.milador.questu.parent.data

import android.app.Application
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class ParentRepository(app: Application) {
    internal val vault = SessionVault(app)
    private val mutable = MutableStateFlow(ParentState())

    private val state: StateFlow<ParentState> = mutable.asStateFlow()
    private val inviteMutex = Mutex()

    suspend fun revokeInvite() {
        // The lock stops two revokes from racing over the shared marker.
        inviteMutex.withLock {
            if (state.value.isOfflineSnapshot) throw ApiException(503, "ONLINE_REQUIRED")
            val requestedScope = currentFamilyScope() ?: throw ApiException(403, "FORBIDDEN")
            val requestedCode = state.value.invite?.str("inviteCode") ?: throw ApiException(409, "FAMILY_INVITE_NOT_FOUND")
            val hadPendingRevoke: JSONObject? = withContext(Dispatchers.IO) { vault.get("invite_revoke_pending") }
            val refreshed = readInvite()
            if (requestedScope != currentFamilyScope()) throw ApiException(409, "IDENTITY_CHANGED")
            mutable.value = state.value.copy(invite = refreshed)
            // A revoke marker left from an earlier attempt: clear it and ask for a recheck.
            if (hadPendingRevoke != null) {
                withContext(Dispatchers.IO) { vault.put("invite_revoke_pending", null) }
                throw ApiException(409, "INVITE_RECHECKED")
            }
            val refreshedCode = refreshed?.str("inviteCode")
            // The invite is deleted only if the code the caller saw is still the active one after
            // the refresh.
            if (requestedScope != currentFamilyScope() || refreshedCode != requestedCode) {
                throw ApiException(409, "INVITE_RECHECKED")
            }
            // The marker is stored before the DELETE so that an interrupted request still leaves a
            // trace for the next call.
            withContext(Dispatchers.IO) {
                vault.put("invite_revoke_pending", json("scope" to requestedScope, "inviteCode" to requestedCode))
            }
            try {
                request("DELETE", "account/family/invites/active")
                // A reply that lands after a family switch must not clear the new family's invite.
                if (requestedScope == currentFamilyScope()) mutable.value = state.value.copy(invite = null)
                withContext(Dispatchers.IO) { vault.put("invite_revoke_pending", null) }
            } catch (error: Exception) {
                // Other 4xx replies are final, so the marker is dropped. 401, 429, 5xx and non-API
                // errors keep it, and the next call then refreshes and asks for a recheck instead
                // of deleting again.
                if (error is ApiException && error.status in 400..499 && error.status !in setOf(401, 429)) {
                    withContext(Dispatchers.IO) { vault.put("invite_revoke_pending", null) }
                }
                throw error
            }
        }
    }

}
