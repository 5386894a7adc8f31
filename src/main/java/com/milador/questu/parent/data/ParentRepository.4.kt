package com.milador.questu.parent.data

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

/*
 * This file holds one section of the ParentRepository class: the sign-in,
 * verification-code, password-reset and session refresh operations, plus the
 * foreground identity and sync request helpers. The members below are declared
 * in other sections of the class and are used here:
 *
 *   fun device(): JSONObject
 *   suspend fun <T> action(..., block: suspend () -> T): T
 *   suspend fun reload()
 *   private fun identityType(identifier: String): String
 *   suspend fun acceptSession(value: JSONObject)
 *   suspend fun request(method: String, path: String, body: JSONObject?, authenticated: Boolean, idempotencyKey: String?): JSONObject
 *   private suspend fun idempotentOperation(path: String, body: JSONObject, authenticated: Boolean): JSONObject
 */
class ParentRepository {
    private var latestChallengeId: String? = null
    private var latestChallengeChannel: String? = null
    @Volatile private var session: JSONObject? = null
    private val state: StateFlow<ParentState>
    internal val foregroundDemand: ForegroundSyncDemand

    suspend fun loginPassword(identifier: String, password: String) = action {
        val body = json(
            "identityType" to identityType(identifier),
            "identifier" to ParentProtocol.authenticationIdentifier(identifier, "mainlandChina"),
            "password" to password,
            "device" to device(),
        )
        acceptSession(request("POST", "auth/password-sessions", body, authenticated = false))
        reload()
    }

    suspend fun requestCode(identifier: String, purpose: String = "LOGIN"): JSONObject = action {
        // Any identity type other than "PHONE" is sent as email.
        val phone = identityType(identifier) == "PHONE"; val channel = if (phone) "phone" else "email"
        // Gives "auth/password-reset-challenges/phone" for a reset, or
        // "auth/phone-verification-challenges" for any other purpose.
        val path = if (purpose == "RESET_PASSWORD") "auth/password-reset-challenges/$channel"
            else "auth/$channel-verification-challenges"
        val body = json(
            if (phone) "phoneNumber" to ParentProtocol.authenticationIdentifier(identifier, "mainlandChina")
            else "email" to ParentProtocol.authenticationIdentifier(identifier, "mainlandChina"),
            "device" to device(),
        )
        val pending = withContext(Dispatchers.IO) { pendingRequest() }
        // Reuse the stored idempotency key when the same request is still pending
        val key = if (pending != null && str(pending, "path") == path && str(pending, "body") == body.toString()) str(pending, "key")
        else UUID.randomUUID().toString()
        // The key is stored before sending, so if this call fails and the same path and body are
        // requested again, the stored key is sent again.
        withContext(Dispatchers.IO) { rememberRequest(path, body, key) }
        val response = try {
            request("POST", path, body, authenticated = false, idempotencyKey = key).also {
                // The challenge id is kept together with its channel, so challengeChannel can
                // answer for the latest challenge.
                latestChallengeId = str(it, "verificationChallengeId"); latestChallengeChannel = channel
                withContext(Dispatchers.IO) { persistChallenge() }
            }
        } catch (error: ApiException) {
            // Only 4xx responses are recorded as failures; other statuses and other exception
            // types propagate without recording.
            if (error.status in 400..499) withContext(Dispatchers.IO) { recordFailure() }
            throw error
        }
        response
    }

    suspend fun loginCode(challengeId: String, code: String, password: String? = null) = action {
        completeLogin(challengeId, code, password)
    }

    /**
     * Any id other than the latest challenge falls back to "phone", including when no challenge
     * was requested.
     */
    fun challengeChannel(id: String) = if (latestChallengeId == id) latestChallengeChannel else "phone"

    /**
     * A null code is never in the set, so it gives false.
     */
    fun releasesAuthCompletion(code: String?) = code in setOf(
        "VERIFICATION_CODE_INVALID", "EXTERNAL_SERVICE_ERROR", "VERIFICATION_CHALLENGE_INVALID",
        "VERIFICATION_ATTEMPTS_EXCEEDED", "AUTH_PASSWORD_POLICY_FAILED",
        "AUTH_COMPLETION_ALREADY_COMPLETED", "AUTH_COMPLETION_CONFLICT",
        "ACCOUNT_NOT_ACTIVE", "SERVICE_REGION_MISMATCH",
    )

    suspend fun resetPassword(challengeId: String, code: String, newPassword: String): JSONObject = action {
        val body = json("verificationChallengeId" to challengeId, "verificationCode" to code, "newPassword" to newPassword)
        idempotentOperation("auth/password-resets", body, false)
    }

    suspend fun refresh() = action { reload() }

    /**
     * Gives null when logged out or revoked. Otherwise it joins four parts with ":", and a missing
     * part prints as "null", e.g. "s1:a1:f1:null" when there is no device binding.
     */
    fun getForegroundIdentity(): String? = if (!state.value.loggedIn || state.value.revocationReason != null) null else listOf(
        session?.optJSONObject("session")?.let { str(it, "authSessionId") },
        state.value.accountContext?.let { str(it, "accountId") },
        state.value.family?.let { str(it, "familyId") },
        state.value.accountContext?.optJSONObject("deviceBinding")?.let { str(it, "deviceBindingId") },
    ).joinToString(":")
    fun requestForegroundSync(context: Boolean = false) = foregroundDemand.request(context)
}
