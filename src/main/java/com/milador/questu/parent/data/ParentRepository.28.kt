package com.milador.questu.parent.data

import android.content.Context
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ParentRepository(
    private val app: Context,
    private val vault: SessionVault = SessionVault(app),
    private val imageStore: ParentImageStore = ParentImageStore(app),
) {
    private val mutable = MutableStateFlow(ParentState())
    val state: StateFlow<ParentState> = mutable.asStateFlow()

    private val profileDraftMutex = Mutex()
    private val reviewDraftMutex = Mutex()

    @Volatile
    private var session: JSONObject? = null

    suspend fun logout() = action {
        request("DELETE", "auth/sessions/current"); clearLocal()
    }

    suspend fun acknowledgeDeviceRevocation() = action(true) {
        // Does nothing when no revocation is pending.
        if (state.value.revocationReason == null) return@action
        val reset = state.value.revocationNeedsInstallationReset
        reviewDraftMutex.withLock { withContext(Dispatchers.IO) { resetAfterRevocation(reset) } }
        session = null
        mutable.value = ParentState(restored = true)
    }

    private suspend fun clearLocal() {
        session = null
        // The state is reset before any files are deleted, so observers see the signed-out state
        // without waiting on IO.
        mutable.value = ParentState(restored = true)
        // Both locks are taken here, review lock first. Any other path holding both must use the
        // same order, or two callers can deadlock.
        reviewDraftMutex.withLock {
            profileDraftMutex.withLock {
                withContext(Dispatchers.IO) {
                    imageStore.clear()
                    File(app.filesDir, "pending-profile-images").deleteRecursively()
                    vault.clearIdentity()
                }
            }
        }
    }

    private fun familyId(): String =
        state.value.family?.str("familyId")?.takeIf(String::isNotEmpty) ?: throw ApiException(403, "FORBIDDEN")

    @Throws(ApiException::class)
    private fun requireRegion(region: String) { if (region != "mainlandChina") throw ApiException(409, "SERVICE_REGION_MISMATCH") }

    // Accepts only ids already in canonical lower-case UUID form.
    private fun canonicalId(value: String) {
        // UUID.fromString also accepts shortened groups such as "1-2-3-4-5", so the id must
        // survive a round trip unchanged, ignoring case. Parse errors count as a mismatch.
        val ok = runCatching { UUID.fromString(value).toString() == value.lowercase(Locale.ROOT) }.getOrDefault(false)
        if (!ok) throw ApiException(400, "VALIDATION_FAILED")
    }

    private fun identityType(identifier: String) = if (identifier.contains('@')) "EMAIL" else "PHONE"

    companion object
}
