/*
 * Downloads one evidence media asset into a private cache folder and remembers it for a viewer.
 * download takes the repository's push scope, asks the repository for a download URL and streams
 * the bytes over HTTPS with a size cap per media type. Before, during and after the transfer,
 * downloadAuthorized checks the repository's current state through EvidencePolicy. close sets a
 * flag that makes those checks fail and deletes the folder.
 */
package com.milador.questu.parent.data

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

class EvidenceMediaSession(context: Context) : AutoCloseable {
    /**
     * Each session gets its own random subfolder, so close removes only this session's files.
     */
    private val directory = File(context.cacheDir, "evidence-preview/${UUID.randomUUID()}").apply { mkdirs() }
    @Volatile private var closed = false

    // The last downloaded file and its kind, for the viewer; audio plays in the video player.
    @Volatile var file: File? = null
        private set
    @Volatile var kind: EvidenceMediaKind = EvidenceMediaKind.Photo
        private set

    // Access is re-checked before, during and after the transfer so that closing the session or losing scope aborts it.
    suspend fun download(repository: ParentRepository, completion: JSONObject, asset: JSONObject): File {
        val scope = repository.pushScope ?: throw ApiException(403, "FORBIDDEN")
        check(downloadAuthorized(repository, completion, scope, asset))
        val media = repository.mediaDownload(str(asset, "mediaAssetId"))
        check(downloadAuthorized(repository, completion, scope, asset))
        val url = URL(media.getString("downloadUrl"))
        // Only https URLs without embedded credentials pass; anything else throws
        // IllegalArgumentException before connecting.
        require(url.protocol == "https" && url.userInfo == null)
        return withContext(Dispatchers.IO) {
            val file = File(directory, UUID.randomUUID().toString())
            val connection = url.openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 15_000
                connection.readTimeout = 20_000
                // Redirects are not followed, so a 3xx response fails the HTTP_OK check below.
                connection.instanceFollowRedirects = false
                require(connection.responseCode == HttpURLConnection.HTTP_OK)
                // PHOTO is capped at 50 MiB (52,428,800 bytes), VIDEO at 512 MiB and any other
                // type at 100 MiB.
                val maximum = when (str(asset, "mediaType")) { "PHOTO" -> 50L * 1024 * 1024; "VIDEO" -> 512L * 1024 * 1024; else -> 100L * 1024 * 1024 }
                // A missing Content-Length reads as -1 and passes here; the running total in the
                // loop still enforces the cap.
                require(connection.contentLengthLong <= maximum)
                var size = 0L
                connection.inputStream.use { input ->
                    FileOutputStream(file).use { output ->
                        val buffer = ByteArray(32 * 1024)
                        while (true) {
                            coroutineContext.ensureActive()
                            // The check runs before every 32 KiB read, so a close or scope change
                            // stops the stream at the next chunk.
                            check(downloadAuthorized(repository, completion, scope, asset))
                            val count = input.read(buffer)
                            if (count < 0) break
                            size += count
                            require(size <= maximum)
                            output.write(buffer, 0, count)
                        }
                    }
                }
                require(size > 0)
                check(downloadAuthorized(repository, completion, scope, asset))
                // Any type other than PHOTO, audio included, is shown as Video.
                kind = if (str(asset, "mediaType") == "PHOTO") EvidenceMediaKind.Photo else EvidenceMediaKind.Video
                this@EvidenceMediaSession.file = file
                file
            } catch (failure: Exception) {
                // A failed or cancelled transfer leaves no partial file behind.
                file.delete()
                throw failure
            } finally {
                connection.disconnect()
            }
        }
    }

    private fun downloadAuthorized(repository: ParentRepository, completion: JSONObject, scope: PushScope, asset: JSONObject): Boolean {
        val state = repository.state.value
        // The newest copy of the completion in state is preferred; the passed object is used only
        // if state no longer lists it.
        val current = state.completions.firstOrNull { str(it, "completionId") == str(completion, "completionId") } ?: completion
        val bundle = EvidencePolicy.bundle(state, current)
        if (closed || repository.pushScope != scope || !EvidencePolicy.allowsMedia(current, bundle)) return false
        // A review held in state wins over the completion's embedded _review.
        val review = state.reviews.firstOrNull { str(it, "completionId") == str(current, "completionId") } ?: current.optJSONObject("_review")
        if (EvidencePolicy.status(current, review) == "REVIEW_EXPIRED") return false
        // The asset must still be among the bundle's visible assets.
        return EvidencePolicy.visibleAssets(bundle).any { str(it, "mediaAssetId") == str(asset, "mediaAssetId") }
    }

    override fun close() {
        closed = true
        directory.deleteRecursively()
    }
}
