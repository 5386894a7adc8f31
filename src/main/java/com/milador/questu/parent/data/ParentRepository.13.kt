package com.milador.questu.parent.data

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class ParentRepository(
    private val app: Context,
    private val vault: SessionVault,
    private val profileDraftMutex: Mutex = Mutex()
) {
    private val state: StateFlow<ParentState> = MutableStateFlow(ParentState())

    // Checks permissions and identity, stages an optional photo, merges the pending
    // draft into the stored drafts and publishes them.
        suspend fun saveChildProfile(child: JSONObject, name: String, avatar: String?, photo: Uri?, crop: ImageCrop?) {
        val producer = getImageScope() ?: throw ApiException(403, "FORBIDDEN")
        if (!ChildProfilePolicy.editable(state.value, child)) throw ApiException(403, "FORBIDDEN")
        val childId = child.str("childId"); canonicalId(childId)
        val image = photo?.let { withContext(Dispatchers.IO) { ParentImages.prepare(app, it, crop) } }
        profileDraftMutex.withLock {
            // The photo was prepared outside the lock, so the scope is checked again here. Drafts
            // must not be written under a different identity than the one that passed the
            // permission checks.
            if (getImageScope() != producer) error("IDENTITY_CHANGED")
            val drafts = withContext(Dispatchers.IO) { vault.get("child_profile_drafts") }
                ?: json("scope" to producer, "items" to JSONArray())
            // Stored drafts belong to one scope. Drafts from another identity are refused rather
            // than merged.
            if (drafts.str("scope") != producer) throw ApiException(409, "IDENTITY_CHANGED")
            val existing = drafts.objects("items").firstOrNull { it.str("childId") == childId }
            // Each child has at most one draft. It may be replaced only once it reaches
            // NEEDS_REVIEW.
            if (existing != null && existing.str("stage") != "NEEDS_REVIEW") throw ApiException(409, "PROFILE_PENDING_CONFIRMATION")
            val draft = json("mutationId" to UUID.randomUUID().toString(), "childId" to childId, "name" to name.trim(), "avatar" to avatar, "revision" to child.optInt("revision"), "stage" to "PENDING_CONFIRMATION")
            image?.let { prepared ->
                val directory = File(app.filesDir, "pending-profile-images").apply { mkdirs() }
                val file = File(directory, "${UUID.randomUUID()}.jpg")
                withContext(Dispatchers.IO) { saveImageTo(file, prepared) }
                draft.put("imageFile", file.name).put("width", prepared.width).put("height", prepared.height).put("stage", "PENDING_UPLOAD")
            }
            // With no new photo or avatar, a name-only edit keeps the earlier image, upload fields
            // and avatar.
            if (image == null && avatar == null && existing != null) {
                listOf("imageFile", "width", "height", "uploadedAsset", "uploadId").forEach { if (existing.has(it)) draft.put(it, existing.opt(it)) }
                existing.str("avatar").takeIf { it.isNotEmpty() }?.let { draft.put("avatar", it) }
            }
            val next = JSONArray(drafts.objects("items").filterNot { it.str("childId") == childId } + draft)
            drafts.put("items", next)
            withContext(Dispatchers.IO) { vault.put("child_profile_drafts", drafts) }
            publishProfileDrafts(drafts)
            // The old image is deleted only after the new drafts are stored, and only when the
            // draft no longer points to it.
            existing?.str("imageFile")?.takeIf { it.isNotBlank() && it != draft.str("imageFile") }?.let {
                withContext(Dispatchers.IO) { File(app.filesDir, "pending-profile-images/$it").delete() }
            }
        }
        requestForegroundSync()
    }

}
