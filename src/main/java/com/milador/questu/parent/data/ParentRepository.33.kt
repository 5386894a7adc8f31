package com.milador.questu.parent.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ParentRepository {
    @Volatile
    internal var session: JSONObject? = null
    internal val vault = SessionVault()
    private val refreshMutex = Mutex()

    private val mutable = MutableStateFlow(ParentState())
    val state: StateFlow<ParentState> = mutable

    // Sends an API call. When an authenticated call fails with 401 and the failure is not a
    // device revocation, the session is refreshed under the refresh lock and the call is sent again.
    suspend fun request(method: String, path: String, body: JSONObject?, authenticated: Boolean, idempotencyKey: String?): JSONObject {
        ensureNotRevoked()
        // Captured before the call so later checks can tell whether the session was replaced or
        // ended while a request was in flight.
        val expectedSessionId = if (authenticated) session?.optJSONObject("session")?.str("authSessionId") else null
        // A missing or empty token fails with 401 here, outside the try, so no refresh is
        // attempted.
        val token = if (authenticated) (session?.optJSONObject("tokens")?.str("accessToken")?.takeIf { it.isNotEmpty() } ?: throw ApiException(401, "UNAUTHORIZED")) else null
        val failure = try {
            val result = transport(method, path, body, token, idempotencyKey)
            ensureNotRevoked()
            ensureRequestSession(expectedSessionId, authenticated)
            return result
        } catch (e: ApiException) {
            if (recordDeviceRevocation(e, authenticated, path, expectedSessionId)) throw e
            if (!authenticated || e.status != 401) throw e
            e
        }
        // Concurrent 401s queue here. The first caller refreshes, and later ones find a new token
        // and only resend.
        refreshMutex.withLock {
            ensureRequestSession(expectedSessionId, true)
            // If the session was cleared meanwhile, the original 401 is rethrown.
            val current = session ?: throw failure
            // Refresh only while the stored token is still the one the failed call used.
            if (current.optJSONObject("tokens")?.str("accessToken") == token) {
                try {
                    val refresh = transport("POST", "auth/sessions/refresh", json("refreshToken" to current.getJSONObject("tokens").str("refreshToken")), null, null)
                    ensureNotRevoked()
                    ensureRequestSession(expectedSessionId, true)
                    val merged = ParentProtocol.mergeRefresh(current, refresh)
                    // Persisted before assigning, so a failed vault write leaves the old session
                    // in memory.
                    withContext(Dispatchers.IO) { vault.put("session", merged) }
                    session = merged
                } catch (e: ApiException) {
                    if (recordDeviceRevocation(e, true, "auth/sessions/refresh", expectedSessionId)) throw e
                    // A rejected refresh token leaves the session unusable, so state drops to
                    // disconnected with no accounts.
                    if (e.status == 401) mutable.value = state.value.copy(connected = false, accounts = emptyMap())
                    throw e
                }
            }
        }
        ensureNotRevoked()
        ensureRequestSession(expectedSessionId, true)
        try {
            val result = transport(method, path, body, session?.getJSONObject("tokens")?.str("accessToken"), idempotencyKey)
            ensureNotRevoked()
            ensureRequestSession(expectedSessionId, true)
            return result
        } catch (e: ApiException) {
            // The resent call is never refreshed again. Its failure is only checked for device
            // revocation.
            recordDeviceRevocation(e, authenticated, path, expectedSessionId)
            throw e
        }
    }

}
