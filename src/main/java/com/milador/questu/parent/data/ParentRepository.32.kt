package com.milador.questu.parent.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ParentRepository(
    context: Context,
) {
    private val vault = SessionVault(context.applicationContext)
    private val mutable = MutableStateFlow(ParentState(isInitializing = true))
    private val profileDraftMutex = Mutex()
    private val reviewDraftMutex = Mutex()

    private var confirmedEntryBinding: String? = null
    internal var onboardingScope: String? = null

    @Volatile private var session: JSONObject? = null

    // Checks an incoming session's tokens, swaps in the new session under the
    // draft locks, and stores the onboarding scope.
    suspend fun acceptSession(value: JSONObject) {
        ensureNotRevoked()
        val tokens = value.optJSONObject("tokens")
        if (tokens == null || tokens.str("accessToken").isBlank() ||
            tokens.str("refreshToken").isBlank()
        ) {
            // Rejecting here, before any state or vault change, leaves the previous session
            // untouched.
            throw ApiException(502, "INVALID_RESPONSE")
        }
        // With no current session, any incoming account id counts as a change, so pending drafts
        // are cleared. If both ids are missing, they compare equal.
        val changedAccount = session?.optJSONObject("account")?.str("accountId") !=
            value.optJSONObject("account")?.str("accountId")
        if (changedAccount) {
            mutable.value = ParentState(isInitializing = true)
        }
        // The review draft lock is always taken before the profile draft lock.
        reviewDraftMutex.withLock {
            profileDraftMutex.withLock {
                withContext(Dispatchers.IO) {
                    if (changedAccount) {
                        // Pending drafts are kept for the same account and dropped only when the
                        // account differs.
                        vault.clearPendingParentChildCreation()
                        vault.clearPendingReview()
                    }
                    vault.save(value)
                    vault.clearRegistrationAttestation()
                }
            }
        }
        confirmedEntryBinding = null
        onboardingScope = withContext(Dispatchers.IO) {
            vault.get("parent_onboarding")?.str("scope")
        }
        // Assigned only after the vault save succeeds, so a failed save keeps the old in-memory
        // session.
        session = value
        mutable.value = ParentState(sessionLoaded = true, isInitializing = true)
    }
}
