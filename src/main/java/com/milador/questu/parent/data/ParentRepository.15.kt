package com.milador.questu.parent.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.io.File
import java.util.UUID

class ParentRepository(
    context: Context,
) {
    private val app = context.applicationContext
    private val vault = SessionVault(app)
    private val profileDraftMutex = Mutex()
    private val _state = MutableStateFlow(ParentState())
    val state: StateFlow<ParentState> = _state

    private suspend fun flushProfileDrafts() {
        // Serializes flushes so two callers never send the same draft item at once.
        profileDraftMutex.withLock {
            val pending = withContext(Dispatchers.IO) {
                vault.get("child_profile_drafts")
            } ?: return
            if (pending.str("scope") != imageScope) {
                // Drafts saved under another scope are dropped together with their images
                withContext(Dispatchers.IO) {
                    vault.put("child_profile_drafts", null)
                    File(app.filesDir, "pending-profile-images").deleteRecursively()
                }
                publishProfileDrafts(null)
                return
            }
            for (item in pending.objects("items")) {
                val child = state.value.snapshot
                    ?.objects("children")
                    ?.firstOrNull { it.str("childId") == item.str("childId") && it.isNull("deletedAt") }
                // Drafts for deleted or no longer editable children are skipped but kept in
                // storage.
                if (child == null || !ChildProfilePolicy.editable(state.value, child)) continue
                // Parked items wait for review and are never resent automatically.
                if (item.str("stage") == "NEEDS_REVIEW") continue
                try {
                    if (!item.optBoolean("profileConfirmed")) {
                        // The mutation id is stored before the request so a retry after a crash
                        // reuses the same id.
                        if (item.str("mutationId").isBlank()) {
                            item.put("mutationId", UUID.randomUUID().toString())
                            withContext(Dispatchers.IO) { vault.put("child_profile_drafts", pending) }
                        }
                        val avatar = item.str("avatar")
                        mutate(
                            "CHILD_PROFILE",
                            item.str("childId"),
                            ChildProfilePolicy.payload(item.str("name"), if (avatar.isNotEmpty()) avatar else null),
                            item.optInt("revision"),
                            queueOnFailure = false,
                            mutationId = item.str("mutationId"),
                        )
                        // Stored right after success so a later retry skips the profile change and
                        // resumes at the image.
                        item.put("profileConfirmed", true)
                        withContext(Dispatchers.IO) { vault.put("child_profile_drafts", pending) }
                    }
                    val fileName = item.str("imageFile")
                    if (fileName.isNotBlank()) {
                        val file = File(app.filesDir, "pending-profile-images/$fileName")
                        // An existing upload id means an earlier run started this upload, so it is
                        // resumed instead of restarted.
                        val resumeUpload = item.str("uploadId").isNotBlank()
                        if (!resumeUpload) {
                            item.put("uploadId", UUID.randomUUID().toString())
                            withContext(Dispatchers.IO) { vault.put("child_profile_drafts", pending) }
                        }
                        // A stored asset id skips reading and uploading the file again on retry.
                        val asset = item.str("uploadedAsset").ifBlank { null } ?: run {
                            val bytes = withContext(Dispatchers.IO) { file.readBytes() }
                            val uploaded = uploadPreparedImage(
                                ParentImages.Image(bytes, item.optInt("width"), item.optInt("height")),
                                "CHILD_AVATAR",
                                item.str("childId"),
                                item.str("uploadId"),
                                resumeUpload,
                            )
                            item.put("uploadedAsset", uploaded)
                            item.put("stage", "PENDING_CONFIRMATION")
                            withContext(Dispatchers.IO) { vault.put("child_profile_drafts", pending) }
                            uploaded
                        }
                        val childId = item.str("childId")
                        val response = request(
                            "PUT",
                            "families/${familyId()}/children/${item.str("childId")}/avatar",
                            json("mediaAssetId" to asset),
                        )
                        applyAvatar(childId, response)
                    } else if (item.str("avatar").isNotEmpty() && child.str("avatarMediaAssetId").isNotEmpty()) {
                        val childId = item.str("childId")
                        val response = request(
                            "DELETE",
                            "families/${familyId()}/children/${item.str("childId")}/avatar",
                            json("avatarSymbol" to item.str("avatar")),
                        )
                        applyAvatar(childId, response)
                    }
                    // Every draft for this child is removed, not just this item.
                    val remaining = pending.objects("items").filter { it.str("childId") != item.str("childId") }
                    pending.put("items", JSONArray(remaining))
                    // The store is updated before the file is deleted; a crash in between leaves a
                    // stray file rather than an item pointing at a missing image.
                    withContext(Dispatchers.IO) {
                        vault.put("child_profile_drafts", pending)
                        if (fileName.isNotBlank()) {
                            File(app.filesDir, "pending-profile-images/$fileName").delete()
                        }
                    }
                } catch (e: ApiException) {
                    // If the scope changed during the request, the error propagates instead of
                    // parking the draft.
                    if (pending.str("scope") != imageScope) throw e
                    // Client errors other than auth and rate limits park the draft for review
                    val status = e.status
                    // Other statuses, 401 and 429 end the flush and leave remaining items for the
                    // next run.
                    if (status !in 400..499 || e.status in setOf(401, 429)) throw e
                    item.put("stage", "NEEDS_REVIEW").put("error", e.code)
                    withContext(Dispatchers.IO) { vault.put("child_profile_drafts", pending) }
                }
            }
            publishProfileDrafts(pending)
        }
    }

}
