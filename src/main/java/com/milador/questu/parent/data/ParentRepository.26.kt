package com.milador.questu.parent.data

import android.content.Context
import android.net.Uri
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ParentRepository(private val app: Context) {
    private val imageStore = ParentImageStore(app)

    private suspend fun uploadImage(
        uri: Uri,
        purpose: String,
        childId: String? = null,
        crop: ImageCrop? = null
    ): String = uploadPreparedImage(withContext(Dispatchers.IO) { ParentImages.prepare(app, uri, crop) }, purpose, childId)

    private suspend fun uploadPreparedImage(
        image: ParentImages.Image,
        purpose: String,
        childId: String?,
        mediaAssetId: String = UUID.randomUUID().toString(),
        resumeExisting: Boolean = false
    ): String {
        // Without an image scope, fail with 403 before any local or server work.
        val scope = imageScope ?: throw ApiException(403, "FORBIDDEN")
        // The guard lambda lets the store check whether this scope is still current while it
        // works.
        withContext(Dispatchers.IO) { imageStore.reconcile(scope, state.value) { imageScope == scope } }
        canonicalId(mediaAssetId)
        if (resumeExisting) {
            // Finish an earlier upload; start a fresh authorization only if the server has no usable record of it.
            try {
                request("POST", "families/${familyId()}/media-assets/$mediaAssetId/upload-completion", json()); imageStore.register(scope, mediaAssetId, purpose, image) { imageScope == scope }
                return mediaAssetId
            } catch (e: ApiException) { if (e.code !in setOf("RESOURCE_NOT_FOUND", "MEDIA_UPLOAD_INCOMPLETE")) throw e }
        }
        // childId is included only when one was given.
        val auth = json("mediaAssetId" to mediaAssetId, "purpose" to purpose, "mediaType" to "PHOTO", "mimeType" to "image/jpeg", "byteSize" to image.bytes.size, "width" to image.width, "height" to image.height, "checksum" to image.checksum).also { body -> childId?.let { body.put("childId", it) } }
        val response = request("POST", "families/${familyId()}/media-assets/upload-authorizations", auth)
        withContext(Dispatchers.IO) { uploadPreparedImageStep(response, image) }
        // Record the image locally only after the server accepts completion.
        request("POST", "families/${familyId()}/media-assets/$mediaAssetId/upload-completion", json()); imageStore.register(scope, mediaAssetId, purpose, image) { imageScope == scope }
        return mediaAssetId
    }
}
