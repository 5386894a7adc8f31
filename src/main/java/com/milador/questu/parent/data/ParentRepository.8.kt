package com.milador.questu.parent.data

import android.content.Context
import com.milador.questu.BuildConfig
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class ParentRepository(
    private val context: Context,
    private val transport: ParentTransport = ParentTransport(BuildConfig.API_SERVICE_ROOT_URL)
) {
    private val vault = SessionVault(context)
    private val imageStore = ParentImageStore(context)
    private val _state = MutableStateFlow(ParentState())
    val state: StateFlow<ParentState> = _state

    private suspend fun saveCache(confirmedRead: Boolean = true) {
        // One read of state feeds both the image reconcile and the cache, so the two match.
        val value = state.value
        // Captured before the IO switch, so reconciliation is checked against the scope that was
        // current when the save began.
        val scope = imageScope
        withContext(Dispatchers.IO) {
            // Reconciliation is abandoned once the image scope has changed.
            imageStore.reconcile(scope, value) { imageScope == scope }
            // The pending child deletion is cleared only after a confirmed read of live, not
            // offline, data.
            if (confirmedRead && !value.isOfflineSnapshot) {
                vault.put("child_delete_pending", null)
            }
        }
        withContext(Dispatchers.IO) {
            vault.put(
                "cache",
                json(
                    "accountContext" to value.accountContext,
                    "snapshot" to value.snapshot,
                    "members" to JSONArray(value.members),
                    "devices" to JSONArray(value.devices),
                    "lastSyncedAt" to value.lastSyncedAt
                )
            )
        }
    }

    suspend fun createFamily(name: String) {
        action {
            val pending: JSONObject? = withContext(Dispatchers.IO) { vault.getJson("pending_family") }
            // Reuse the id of an unfinished bootstrap if one is pending.
            val familyId = pending?.str("id") ?: UUID.randomUUID().toString()
            // Persisted before the request so that a retry after a failed or interrupted bootstrap
            // sends the same localFamilyId.
            withContext(Dispatchers.IO) { vault.put("pending_family", json("id" to familyId)) }
            request(
                "POST",
                "account/family/bootstrap",
                json(
                    "localFamilyId" to familyId,
                    "displayName" to name.trim(),
                    "serviceRegion" to "mainlandChina"
                )
            )
            // Reached only if the request returns; after a failed attempt the id stays stored for
            // reuse.
            withContext(Dispatchers.IO) { vault.put("pending_family", null) }
            reload()
            confirmParentEntryInternal(null)
        }
    }

    suspend fun bindParent(replacedDeviceBindingId: String? = null) {
        action {
            bindParentInternal(replacedDeviceBindingId)
        }
    }

    suspend fun confirmParentEntry(replacedDeviceBindingId: String? = null) {
        action {
            confirmParentEntryInternal(replacedDeviceBindingId)
        }
    }
}
