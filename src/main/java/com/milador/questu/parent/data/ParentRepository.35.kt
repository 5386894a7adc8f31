package com.milador.questu.parent.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ParentRepository(context: Context) {
    private val vault = SessionVault(context)

    /**
     * Volatile so writes from one thread are visible to others.
     */
    @Volatile
    private var session: JSONObject? = null

    private suspend fun replayPendingAccountOperation() {
        val pending = withContext(Dispatchers.IO) { vault.get("operation_pending") } ?: return
        // With no session or account, an empty account id is passed.
        val activeAccount = session?.optJSONObject("account")
        val replay = try {
            ParentProtocol.accountOperationReplay(
                pending,
                activeAccount?.let { account -> str(account, "accountId") }.orEmpty(),
            )
        } catch (error: ApiException) {
            // A changed identity discards the stored operation; the error still reaches the
            // caller.
            if (error.code == "IDENTITY_CHANGED") {
                withContext(Dispatchers.IO) { vault.put("operation_pending", null) }
            }
            throw error
        }
        try {
            request("POST", replay.path, replay.body, idempotency = replay.key)
            // Cleared only after the request succeeds, so failures keep the operation for a later
            // replay.
            withContext(Dispatchers.IO) { vault.put("operation_pending", null) }
        } catch (error: ApiException) {
            // Client errors other than 401 and 429 drop the pending operation.
            if (error.status in 400..499 && error.status != 401 && error.status != 429) {
                withContext(Dispatchers.IO) { vault.put("operation_pending", null) }
            }
            throw error
        }
    }

    private suspend fun transport(method: String, path: String, body: JSONObject?, token: String?, key: String?) =
        withContext(Dispatchers.IO) { transportCall(path, this@ParentRepository, method, token, key, body) }
}
