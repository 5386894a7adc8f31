package com.milador.questu.parent.data

import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

// This file shows part of the class ParentRepository. This part holds pullChanges, which runs the
// startup steps, fetches sync changes page by page, merges them into the snapshot and then
// releases confirmed review drafts. It uses these members declared in other parts:
//   suspend fun reload()
//   suspend fun saveCache(force: Boolean = false)
//   private suspend fun flushProfileDrafts()
//   private suspend fun releaseConfirmedReviewDrafts()
//   private fun familyId(): String
//   private suspend fun replayPending()
//   suspend fun request(method: String, path: String, body: JSONObject?, retry: Boolean = false, token: String? = null)
//   private suspend fun replayPendingAccountOperation()
class ParentRepository {
    private val mutable = MutableStateFlow(ParentState())
    val state: StateFlow<ParentState> = mutable

    private suspend fun pullChanges() {
        OperationTiming.Key.mark("changes_start")
        flushProfileDrafts()
        replayPendingAccountOperation()
        replayPending()
        val familyId = familyId()
        // Without a snapshot there is nothing to merge into, so a full reload replaces it and
        // draft release is skipped.
        val snapshot = state.value.snapshot ?: run { reload(); return }
        var merged = snapshot
        do {
            // The cursor comes from the latest merged snapshot, so each page continues from the
            // previous one; "0" when absent.
            val request = json(
                "familyId" to familyId,
                "serviceRegion" to "mainlandChina",
                "cursor" to merged.str("cursor", "0")
            )
            val response = request("POST", "sync/changes", request) as JSONObject
            // A response for another family or region throws before merging, so its data never
            // reaches the snapshot or cache.
            if (response.str("familyId") != familyId || response.str("serviceRegion") != "mainlandChina") throw ApiException(409, "IDENTITY_CHANGED")
            merged = SyncSnapshotMerge.apply(merged, response)
            mutable.value = state.value.copy(
                snapshot = merged,
                lastSyncAt = Instant.now().toString(),
                stale = false
            )
            // Saving per page keeps already merged pages if a later page fails.
            saveCache()
        } while (response.optBoolean("hasMore"))
        // Runs only after every page merged without throwing.
        releaseConfirmedReviewDrafts()
        OperationTiming.Key.mark("changes_complete")
    }
}
