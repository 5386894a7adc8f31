package com.milador.questu.parent.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ParentRepository internal constructor(app: Context) {
    private lateinit var app: Context
    private lateinit var vault: SessionVault
    private lateinit var imageStore: ParentImageStore
    private lateinit var mutable: MutableStateFlow<ParentState>
    private lateinit var state: StateFlow<ParentState>
    @Volatile private var session: JSONObject? = null

    private fun ensureNotRevoked() {
        // After a revocation, every call fails with 409 carrying the recorded reason.
        val reason = state.value.revocationReason
        if (reason != null) {
            throw ApiException(409, reason)
        }
    }

    private fun ensureRequestSession(expectedSessionId: String?, authenticated: Boolean) {
        if (!authenticated) {
            return
        }
        val currentSessionId = session?.optJSONObject("session")?.str("authSessionId")
        if (expectedSessionId != currentSessionId) {
            throw ApiException(409, "IDENTITY_CHANGED")
        }
    }

    private suspend fun recordDeviceRevocation(
        error: ApiException,
        authenticated: Boolean,
        path: String,
        expectedSessionId: String?,
    ): Boolean {
        // Once a revocation is recorded, later errors keep the first reason and still count as
        // handled.
        if (state.value.revocationReason != null) {
            return true
        }
        if (authenticated) {
            val currentSessionId = session?.optJSONObject("session")?.str("authSessionId")
            // An error from a request sent under an earlier session is ignored, so it cannot
            // revoke the session that replaced it.
            if (expectedSessionId != currentSessionId) {
                return false
            }
        }
        // Errors the policy does not classify as a revocation return false and are left to the
        // caller.
        val classification =
            DeviceRevocationPolicy.fromHttp(error.status, error.code, authenticated, path) ?: return false
        // Read before the session is cleared below, because the account id is gone afterwards.
        val accountId = session?.optJSONObject("account")?.str("accountId")
        mutable.value = state.value.copy(
            preparingParentAccount = false,
            parentAccountsPhoneDraft = emptyMap(),
            parentChildDrafts = emptyMap(),
            deviceRevoked = true,
            revocationReason = classification.reason,
            deviceRotationRequired = classification.rotateInstallationId,
        )
        session = null
        withContext(Dispatchers.IO) {
            imageStore.clear()
            java.io.File(app.filesDir, "pending-profile-images").deleteRecursively()
        }
        withContext(Dispatchers.IO) {
            vault.put(
                "device_revocation",
                json(
                    "reason" to classification.reason,
                    "rotateInstallationId" to classification.rotateInstallationId,
                    "deviceId" to getDeviceId(),
                    "accountId" to accountId,
                ),
            )
        }
        return true
    }

}
