package com.milador.questu.parent.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

class ParentRepository {
    private val mutable = MutableStateFlow(ParentState())
    val state: StateFlow<ParentState> = mutable.asStateFlow()
    private val operationStateLock = Any()
    private var confirmedEntryBinding: String? = null
    internal var onboardingScope: String? = null
    @Volatile
    internal var session: JSONObject? = null

    // Only records the phase while the target is still marked as operating.
    fun operationPhase(target: String, phase: OperationPhase) {
        // The check and the write share one lock, so code holding the same lock cannot clear the
        // target between them and still get a phase recorded.
        synchronized(operationStateLock) {
            if (state.value.operating(target)) {
                mutable.value = state.value.copy(operations = state.value.operations + (target to phase))
            }
        }
    }

    suspend fun restore() =
        action {
            // Revocation is read before any session, so a revoked device never loads or replays
            // credentials.
            val revocation = withContext(Dispatchers.IO) { readRevocation() }
            if (revocation != null) {
                val reason = revocation.getString("reason")
                // An unrecognised reason is treated as corrupt storage and aborts the restore.
                if (reason !in DeviceRevocationPolicy.reasons) {
                    throw IllegalStateException("SESSION_STORAGE_INVALID")
                }
                // State is replaced wholesale and the method returns without restoring drafts or
                // reloading.
                session = null
                mutable.value =
                    ParentState(
                        ready = true,
                        revocationDeviceId = reason,
                        rotateInstallationId = revocation.optBoolean("rotateInstallationId"),
                    )
                return@action
            }
            session = withContext(Dispatchers.IO) { readSession() }
            confirmedEntryBinding = withContext(Dispatchers.IO) { readEntryBinding() }
            onboardingScope = withContext(Dispatchers.IO) { readOnboardingBinding() }
            if (session == null) {
                // A pending session is replayed only when no stored session exists, reusing its
                // saved path, body and key.
                val pending = withContext(Dispatchers.IO) { readPendingSession() }
                if (pending != null) {
                    try {
                        val response =
                            request(
                                "POST",
                                pending.getString("path"),
                                JSONObject(pending.getString("body")),
                                false,
                                pending.getString("key"),
                            )
                        acceptSession(response)
                        withContext(Dispatchers.IO) { afterAcceptSession() }
                    } catch (error: ApiException) {
                        // Auth completion is released only for selected codes, but the error
                        // always propagates and the restore stops.
                        if (releasesAuthCompletion(error.code)) {
                            withContext(Dispatchers.IO) { releaseAuth() }
                        }
                        throw error
                    }
                }
            }
            val restored = session
            if (restored != null) {
                mutable.value = mutable.value.copy(hasAccount = true)
                val cachedSnapshot = withContext(Dispatchers.IO) { readCachedSnapshot() }
                val cachedAccountId = cachedSnapshot?.optJSONObject("accountContext")?.str("accountId")
                val sessionAccountId = session?.optJSONObject("account")?.str("accountId")
                // The cached snapshot is only shown when it belongs to the restored account.
                if (cachedAccountId == sessionAccountId) {
                    // Two null ids also compare equal, so a snapshot without an account id is
                    // shown for a session without one.
                    mutable.value =
                        state.value.copy(
                            session = cachedSnapshot?.optJSONObject("accountContext"),
                            snapshot = cachedSnapshot?.optJSONObject("snapshot"),
                            membersView = cachedSnapshot?.objects("members") ?: emptyList(),
                            devicesView = cachedSnapshot?.objects("devices") ?: emptyList(),
                            lastSyncedAt = cachedSnapshot?.str("lastSyncedAt"),
                            offline = true,
                        )
                    // Computed after the copy above because the key is read from the updated
                    // state. A null key or scope never counts as verified.
                    val bindingKey = ParentEntryPolicy.bindingKey(state.value)
                    val familyScope = currentFamilyScope()
                    mutable.value =
                        state.value.copy(
                            entryVerified = bindingKey != null && bindingKey == confirmedEntryBinding,
                            onboardingVerified = familyScope != null && familyScope == onboardingScope,
                        )
                }
                // Runs whether or not the cached snapshot matched.
                restoreProfileDrafts()
                restoreReviewDrafts()
                reload()
            }
        }
}
