package com.milador.questu.parent.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

class ParentRepository(
    context: Context,
) {
    /**
     * Holding the application context keeps the repository from retaining an Activity.
     */
    private val credentialStore = ParentCredentialStore(context.applicationContext)
    private val reauthenticationCodes = ReauthenticationCodes()
    private val mutableState = MutableStateFlow(ParentState(hasStoredSession = credentialStore.hasSession()))
    val state: StateFlow<ParentState> = mutableState.asStateFlow()

    /** Changes the password, or sets a first one when the account has none, then reloads the state. */
    suspend fun changePassword(
        current: String,
        newPassword: String,
    ) = action {
        // A missing account context counts as having no password, so the POST that sets a first
        // password is sent.
        if (state.value.accountContext?.optBoolean("hasPassword") == true) {
            request(
                "PATCH",
                "auth/password",
                json("currentPassword" to current, "newPassword" to newPassword),
            )
        } else {
            request("POST", "auth/password", json("password" to newPassword))
        }
        // Reloading refreshes the account context, so the next call takes the PATCH branch once a
        // password exists.
        reload()
    }

    suspend fun reauthenticate(
        password: String,
        purpose: String,
    ): String? =
        action {
            val accepted =
                request(
                    "POST",
                    "auth/reauthentication/password",
                    json("password" to password, "purpose" to purpose),
                )
            accepted.str("reauthenticationProofToken")
        }

    internal suspend fun verificationDelivery(channel: String): VerificationDelivery =
        reauthenticationCodes.state(state.value.accountContext?.str("accountId").orEmpty(), channel)

    suspend fun requestReauthentication(channel: String): JSONObject {
        // A code may only be sent to a verified identity of the requested channel.
        require(ChildProfilePolicy.verifiedIdentities(state.value).any { it.str("type") == channel })
        // The checks run in order: verified identity, then account id, then online state, and no
        // code is sent unless all pass.
        val accountId = state.value.accountContext?.str("accountId") ?: throw ApiException(401, "UNAUTHORIZED")
        if (state.value.isOfflineSnapshot) throw ApiException(503, "ONLINE_REQUIRED")
        return reauthenticationCodes.send(accountId, channel) { current ->
            request("POST", "auth/reauthentication/challenges", json("channel" to channel), token = current)
        }
    }

    suspend fun completeReauthentication(
        challengeId: String,
        code: String,
        purpose: String,
    ): String? =
        action {
            // This runs before challengeId is placed into the request path.
            canonicalId(challengeId)
            val accepted =
                request(
                    "POST",
                    "auth/reauthentication/challenges/$challengeId/complete",
                    json("verificationCode" to code, "purpose" to purpose),
                )
            accepted.str("reauthenticationProofToken")
        }

    /** Starts a verification challenge for binding a phone number or e-mail address. */
    suspend fun requestIdentityBind(identifier: String): JSONObject =
        action {
            // Any identifier not classed as PHONE is sent as an e-mail address, and the type also
            // picks the body field name.
            val type = if (identityType(identifier) == "PHONE") "phone" else "email"
            idempotentOperation(
                "auth/identities/$type/verification-challenges",
                json(
                    (if (type == "phone") "phoneNumber" else "email") to
                        ParentProtocol.authenticationIdentifier(identifier, "mainlandChina"),
                ),
            )
        }

    suspend fun completeIdentityBind(
        challengeId: String,
        code: String,
    ) = action {
        // This runs before challengeId is placed into the request path.
        canonicalId(challengeId)
        idempotentOperation(
            "auth/identities/verification-challenges/$challengeId/complete",
            json("verificationCode" to code),
        )
        // Reloading makes the newly bound identity appear in the state.
        reload()
    }

    suspend fun startIdentityReplacement(channel: String): JSONObject =
        action {
            val type = identityChannel(channel)
            idempotentOperation("auth/identities/$type/replacement-operations", json())
        }

}
