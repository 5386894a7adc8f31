/*
 * Finishes a verification challenge by POSTing to an auth path. A pending-auth record is checked
 * and saved first so that a repeat call reuses its key; on success it accepts the session, clears
 * the record and reloads.
 */
package com.milador.questu.parent.data

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ParentRepository.completeLoginCode(challengeId: String, code: String, password: String?) {
        val body = json("verificationChallengeId" to challengeId, "verificationCode" to code, "device" to device())
        if (password != null) {
            body.put("password", password)
        }
        // No password signs in; a password registers on the challenge's channel.
        val path = if (password == null) "auth/sessions" else {
            "auth/password-registrations/${challengeChannel(challengeId)}"
        }
        val pending = withContext(Dispatchers.IO) { authPendingLookup() }
        // A saved attempt with a different body or path fails with 409.
        if (pending != null && (pending.str("body") != body.toString() || pending.str("path") != path)) {
            throw ApiException(409, "AUTH_COMPLETION_CONFLICT")
        }
        val key = pending?.str("key") ?: UUID.randomUUID().toString()
        withContext(Dispatchers.IO) { storeAuthPending(path, body, key) }
        try {
            val session = request("POST", path, body, false, key)
            acceptSession(session)
            withContext(Dispatchers.IO) { clearCompletedAuthPending() }
            reload()
        } catch (error: ApiException) {
            // Only codes that releasesAuthCompletion accepts clear the record; the error is always
            // rethrown.
            if (releasesAuthCompletion(error.code)) {
                withContext(Dispatchers.IO) { clearAuthPending() }
            }
            throw error
        }
    }
