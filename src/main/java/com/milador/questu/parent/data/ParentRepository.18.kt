package com.milador.questu.parent.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parent-facing state. Review drafts are kept in the session vault and published into
 * [ParentState.reviewDrafts] for the current image scope only.
 */
class ParentRepository(
    internal val context: Context,
) {
    private val mutable = MutableStateFlow(ParentState())
    val state: StateFlow<ParentState> = mutable.asStateFlow()

    internal val vault = SessionVault(context)
    /**
     * Restore and release both hold this lock, so a restore cannot read or publish drafts while a
     * release is partway through its read, filter and write.
     */
    private val reviewDraftMutex = Mutex()
    // ---- Review drafts ----

    /** Publishes the drafts of the current image scope into `ParentState.reviewDrafts`, keyed by
     *  `completionId`; drafts of another scope (or with no scope set) are dropped. */
    private fun publishReviewDrafts(drafts: JSONObject?) {
        val items = drafts
            ?.takeIf { it.str("scope") == imageScope && imageScope != null }
            ?.objects("items")
            ?: emptyList()
        // Drafts sharing a completionId collapse to the last one in the list, since associateBy
        // keeps the last.
        mutable.value = state.value.copy(
            reviewDrafts = items.associateBy { it.str("completionId") },
        )
    }

    /** Reads the stored drafts under [reviewDraftMutex] and publishes them. */
    internal suspend fun restoreReviewDrafts() = reviewDraftMutex.withLock {
        publishReviewDrafts(withContext(Dispatchers.IO) { vault.get("review_drafts") })
    }

    /** Removes CONFIRMED drafts of the current scope from the stored drafts, writes the rest back
     *  and publishes them. Nothing is written when no draft was removed. */
    private suspend fun releaseConfirmedReviewDrafts() = reviewDraftMutex.withLock {
        // A missing vault entry leaves the published drafts unchanged.
        val drafts = withContext(Dispatchers.IO) { vault.get("review_drafts") } ?: return@withLock
        // Drafts stored for another scope are neither pruned nor published here.
        if (drafts.str("scope") != imageScope) return@withLock
        val all = drafts.objects("items")
        val kept = all.filter { it.str("stage") != "CONFIRMED" }
        if (kept.size == all.size) return@withLock
        // Only the items array is replaced, so scope and any other stored fields are written back
        // unchanged.
        drafts.put("items", JSONArray(kept))
        withContext(Dispatchers.IO) { vault.put("review_drafts", drafts) }
        publishReviewDrafts(drafts)
    }

}
