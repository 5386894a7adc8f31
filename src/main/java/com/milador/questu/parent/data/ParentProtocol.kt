/*
 * Holds pure helpers for the parent client's request and response handling: replaying stored
 * account operations, choosing how to continue a stored mutation, checking mutation
 * acknowledgements, merging refreshed tokens into a session, decoding response text and
 * normalizing user-typed sign-in identifiers and invites. Every failure is raised as an
 * ApiException with an HTTP-like status and an error code, so callers handle validation and server
 * mismatches the same way. mutationContinuation relies on sameMutationIntent, and
 * requireMutationAcknowledgement checks a response against the request it answers.
 */
package com.milador.questu.parent.data

import java.net.URI
import java.time.Instant
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

internal object ParentProtocol {
    /**
     * mutationContinuation picks one of these from a stored previous mutation and the newly
     * requested one.
     */
    enum class MutationContinuation {
        SEND_NEW,
        RECOVER_SAME,
        RECOVER_AND_CONFIRM,
    }

    data class AccountOperationReplay(
        val path: String,
        val body: JSONObject,
        val key: String,
    )

    fun accountOperationReplay(
        pending: JSONObject,
        accountId: String,
    ): AccountOperationReplay {
        val scope = pending.str("scope")
        /**
         * An empty accountId is rejected even when the stored scope is also empty, so a replay
         * always needs a known account that matches its scope.
         */
        if (accountId.isEmpty() || scope != accountId) throw ApiException(409, "IDENTITY_CHANGED")
        val path = pending.str("path")
        // Only these account operation paths may be replayed.
        val safe =
            listOf(
                "auth/identities/(phone|email)/verification-challenges",
                "auth/identities/verification-challenges/[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}/complete",
                "auth/identities/(phone|email)/replacement-operations",
                "auth/identities/(phone|email)/replacement-operations/[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}/replacement-verification-challenges",
                "auth/identities/replacement-operations/[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}/complete",
            ).any { Regex("^$it$").matches(path) }
        val key = pending.str("key")
        /**
         * The body is parsed before the path check, and a bad body, an unlisted path or an empty
         * key all give the same PENDING_OPERATION_INVALID code.
         */
        val body =
            runCatching { JSONObject(pending.getString("body")) }.getOrNull()
                ?: throw ApiException(409, "PENDING_OPERATION_INVALID")
        if (!safe || key.isEmpty()) throw ApiException(409, "PENDING_OPERATION_INVALID")
        return AccountOperationReplay(path, body, key)
    }

    fun taskCycleStartedAt(
        task: JSONObject?,
        repeatType: String,
        options: JSONObject?,
        now: Instant = Instant.now(),
    ): String? {
        // An explicit start is accepted only for a one-time task (repeatType NONE) and only as a
        // parseable instant, which is returned in Instant's normalized form.
        if (options?.has("oneTimeCycleStartedAt") == true && !options.isNull("oneTimeCycleStartedAt")) {
            val supplied = options.opt("oneTimeCycleStartedAt")
            if (repeatType != "NONE" || supplied !is String) {
                throw ApiException(400, "VALIDATION_FAILED")
            }
            return runCatching { Instant.parse(supplied).toString() }.getOrElse {
                throw ApiException(400, "VALIDATION_FAILED")
            }
        }
        if (repeatType != "NONE") return null
        // The key can still be present here only with a JSON null value, and for a one-time task
        // that is rejected, while for a repeating task the earlier return already gave null.
        if (options?.has("oneTimeCycleStartedAt") == true) {
            throw ApiException(400, "VALIDATION_FAILED")
        }
        // A task that is new or was repeating before starts a fresh cycle now; a task that was
        // already one-time keeps its stored start, or gets null if none is stored.
        if (task == null || task.str("repeatType") != "NONE") return now.toString()
        return task.str("oneTimeCycleStartedAt").takeIf(String::isNotEmpty)
    }

    fun mutationContinuation(
        previous: JSONObject?,
        type: String,
        id: String,
        operation: String,
        payload: JSONObject,
        revision: Int?,
    ): MutationContinuation =
        when {
            // With no stored previous mutation there is nothing to recover, so a new one is sent.
            previous == null -> MutationContinuation.SEND_NEW
            sameMutationIntent(previous, type, id, operation, payload, revision) ->
                MutationContinuation.RECOVER_SAME
            else -> MutationContinuation.RECOVER_AND_CONFIRM
        }

    fun inviteCanBeSubmitted(previewStatus: String): Boolean = previewStatus == "ACTIVE"

    fun authenticationIdentifier(
        input: String,
        region: String,
    ): String {
        val identifier = input.trim()
        // Only an 11-digit number starting with 1 and then 3 to 9 gets the prefix, so "
        // 13812345678 " becomes "+8613812345678" and any other input is only trimmed.
        return if (region == "mainlandChina" && identifier.matches(Regex("^1[3-9][0-9]{9}$"))) {
            "+86$identifier"
        } else {
            identifier
        }
    }

    fun decode(text: String): JSONObject =
        when {
            // Blank text becomes an empty object and a top-level array is wrapped under "items",
            // so callers always receive a JSONObject.
            text.isBlank() -> json()
            text.trimStart().startsWith("[") -> json("items" to JSONArray(text))
            else -> JSONObject(text)
        }

    fun mergeRefresh(
        current: JSONObject,
        refreshed: JSONObject,
    ): JSONObject =
        JSONObject(current.toString())
            .put(
                "tokens",
                json(
                    "tokenType" to "Bearer",
                    "accessToken" to refreshed.getString("accessToken"),
                    "accessTokenExpiresAt" to refreshed.getString("accessTokenExpiresAt"),
                    "refreshToken" to refreshed.getString("refreshToken"),
                    "refreshTokenExpiresAt" to refreshed.getString("refreshTokenExpiresAt"),
                ),
            )
            .put(
                "session",
                json(
                    "authSessionId" to refreshed.getString("authSessionId"),
                    "rollingExpiresAt" to refreshed.getString("sessionRollingExpiresAt"),
                ),
            )

    fun requireMutationAcknowledgement(
        request: JSONObject,
        response: JSONObject,
    ) {
        val fields = listOf("mutationId", "entityType", "entityId", "operation")
        if (fields.any { response.str(it) != request.str(it) } ||
            response.optInt("revision") < 1 ||
            response.optJSONObject("entity") == null
        ) {
            throw ApiException(502, "INVALID_RESPONSE")
        }
    }

    fun sameMutationIntent(
        previous: JSONObject,
        type: String,
        id: String,
        operation: String,
        payload: JSONObject,
        revision: Int?,
    ): Boolean =
        previous.str("entityType") == type &&
            previous.str("entityId") == id &&
            previous.str("operation") == operation &&
            previous.optJSONObject("payload")?.toString() == payload.toString() &&
            (if (revision == null) !previous.has("baseRevision") else previous.optInt("baseRevision") == revision)

    fun invite(input: String): JSONObject {
        val value = input.trim()
        fun rejected(): Nothing = throw ApiException(400, "FAMILY_INVITE_NOT_FOUND")
        if ("://" in value) {
            val uri = runCatching { URI(value) }.getOrNull()
            // The later check that rawPath equals "/invite/$token" confirms that the prefix was
            // really there, because removePrefix leaves a path without it unchanged.
            val token = uri?.rawPath?.removePrefix("/invite/").orEmpty()
            val canonical =
                uri != null &&
                    uri.scheme?.lowercase(Locale.ROOT) == "https" &&
                    uri.host?.lowercase(Locale.ROOT) == "invites.example" &&
                    uri.port == -1 &&
                    uri.rawUserInfo == null &&
                    uri.rawQuery == null &&
                    uri.rawFragment == null &&
                    uri.rawPath == "/invite/$token" &&
                    Regex("^[A-Za-z0-9_-]{43}$").matches(token)
            if (!canonical) rejected()
            return json("publicToken" to token)
        }
        val code = value.uppercase(Locale.ROOT)
        // Input is uppercased first, so "abcd2345" is accepted as "ABCD2345"; the allowed set has
        // no I, O, 0 or 1.
        if (!Regex("^[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{8}$").matches(code)) rejected()
        return json("inviteCode" to code)
    }
}
