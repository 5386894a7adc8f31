package com.milador.questu.parent.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class ParentRepository(
    context: Context,
    private val api: QuestuApi,
    private val identityNetwork: IdentityNetworkService,
    internal val imageCache: ProtectedImageCache,
    private val scopedStorage: ScopedStorageLifecycleService,
) {
    /**
     * The application context keeps this repository from holding an Activity alive.
     */
    private val context = context.applicationContext
    private val prefs = this.context.getSharedPreferences("questu_parent_v1", Context.MODE_PRIVATE)
    private val mutable = MutableStateFlow(load())
    val state: StateFlow<ParentState> = mutable.asStateFlow()

    private val inviteMutex = Mutex()

    suspend fun mediaDownload(assetId: String): JSONObject {
        // The image scope is captured before the request and checked again afterwards, so an
        // authorization obtained under a different identity is thrown away with 409 instead of
        // being returned.
        ensureNotRevoked(); canonicalId(assetId); val expected = getImageScope() ?: throw ApiException(403, "FORBIDDEN")
        return request("POST", "families/${familyId()}/media-assets/$assetId/download-authorizations", json()).also {
            if (getImageScope() != expected) throw ApiException(409, "IDENTITY_CHANGED")
        }
    }

    // A missing, expired or revoked invite, or a missing entitlement, means there is no active invite.
    private suspend fun readInvite(): JSONObject? = try {
        request("GET", "account/family/invites/active")
    } catch (error: ApiException) {
        if (setOf("FAMILY_INVITE_NOT_FOUND", "FAMILY_INVITE_EXPIRED", "FAMILY_INVITE_REVOKED", "ENTITLEMENT_REQUIRED").contains(error.code)) null else throw error
    }

    /**
     * The mutex keeps invite creation and refresh from running at once, so their activeInvite
     * writes cannot interleave.
     */
    suspend fun createInvite(): JSONObject = inviteMutex.withLock {
        if (state.value.isOfflineSnapshot) throw ApiException(503, "ONLINE_REQUIRED")
        val expected = currentFamilyScope() ?: throw ApiException(403, "FORBIDDEN")
        request("POST", "account/family/invites", json()).also { value ->
            if (expected != currentFamilyScope()) throw ApiException(409, "IDENTITY_CHANGED")
            mutable.value = state.value.copy(activeInvite = value)
        }
    }

    internal suspend fun activeInvite(): JSONObject? = inviteMutex.withLock {
        // The invite is always returned to the caller, but it is cached only if the family scope
        // did not change during the read.
        val expected = currentFamilyScope(); readInvite().also { value ->
            if (expected == currentFamilyScope()) mutable.value = state.value.copy(activeInvite = value)
        }
    }

}

data class ParentReminderInput(
    val questTitle: String,
    val occurrenceDate: String,
    val reminderType: String,
    val title: String,
    val body: String,
    val dedupeKey: String,
    val route: String?,
)

data class ProtectedImageBytes(
    val bytes: ByteArray,
    val contentType: String,
    val contentDispositionBytes: ByteArray?,
) {
    /**
     * Arrays are compared by content, because data-class equality would compare ByteArray
     * references.
     */
    override fun equals(other: Any?): Boolean =
        other is ProtectedImageBytes &&
            bytes.contentEquals(other.bytes) &&
            contentType == other.contentType &&
            contentDispositionBytes.contentEquals(other.contentDispositionBytes)

    /**
     * Content hashes keep equal instances hashing alike.
     */
    override fun hashCode(): Int =
        bytes.contentHashCode() * 31 +
            contentType.hashCode() * 31 +
            contentDispositionBytes.contentHashCode()
}
