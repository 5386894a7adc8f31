/*
 * Caches family images on disk and turns them into bitmaps. reconcile tells the cache which ids
 * are live in a scope, image reads through the cache and downloads on a miss, and register stores
 * locally made images under a purpose. Cached bytes are accepted only if a bounds-only decode
 * reports a positive width.
 */
package com.milador.questu.parent.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// Reads the whole stream, failing as soon as more than [limit] bytes have arrived.
private fun InputStream.readBytesBounded(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        // The check runs before writing, so the chunk that would pass the limit throws
        // IllegalArgumentException and nothing of it is stored.
        require(output.size() + read <= limit)
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}

/**
 * Family images (child avatars, reward images) cached per image scope in a [FamilyImageCache].
 */
internal class ParentImageStore(context: Context) {
    /**
     * Only the header is decoded, so the check stays cheap; unreadable bytes leave outWidth at or
     * below zero and are refused.
     */
    private val cache = FamilyImageCache(File(context.applicationContext.cacheDir, "family-images"), { bytes ->
        BitmapFactory.Options().apply { inJustDecodeBounds = true }
            .also { BitmapFactory.decodeByteArray(bytes, 0, bytes.size, it) }.outWidth > 0
    })

    // Activates the scope with the snapshot's image ids; a null or replaced scope is left alone.
    fun reconcile(scope: String?, state: ParentState, stillCurrent: () -> Boolean) {
        if (scope == null || !stillCurrent()) return
        val assets = state.snapshot?.optJSONObject("domainEntities")?.objects("mediaAssets").orEmpty()
        // An asset counts as deleted if it has deletedAt set or a DELETED or COMPLETED deletion
        // status.
        val deleted = assets.filter { !it.isNull("deletedAt") || it.str("deletionStatus") in setOf("DELETED", "COMPLETED") }
            .map { it.str("mediaAssetId") }.toSet()
        val rewards = state.rewardPlans.map { it.str("imageMediaAssetId") }.filter(String::isNotEmpty).toSet()
        val avatars = state.children.map { it.str("avatarMediaAssetId") }.filter(String::isNotEmpty).toSet()
        // Avatar ids are passed only when a snapshot exists; otherwise null is passed.
        cache.activate(scope, rewards, deleted, avatars.takeIf { state.snapshot != null })
    }

    suspend fun image(scope: String, id: String, kind: String, stillAuthorized: () -> Boolean, fetch: suspend () -> JSONObject): Bitmap {
        // The download lambda runs only when the cache needs bytes; fetch supplies the media JSON
        // holding downloadUrl.
        val bytes = cache.bytes(scope, id, kind, stillAuthorized) { download(fetch()) }
        // Bytes that fail to decode throw with MEDIA_IMAGE_INVALID, whether they came from the
        // cache or a download.
        return requireNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size)) { "MEDIA_IMAGE_INVALID" }
    }

    suspend fun register(scope: String, id: String, purpose: String, image: ParentImages.Image, stillAuthorized: () -> Boolean) =
        cache.register(scope, id, purpose, image.bytes, stillAuthorized)

    fun clear() = cache.clear()

    // Fetches the authorized download URL without credentials or redirects.
    private fun download(media: JSONObject): ByteArray {
        val url = URL(media.getString("downloadUrl"))
        // Only https URLs without user info are accepted; anything else throws before a connection
        // opens.
        require(url.protocol == "https" && url.userInfo == null)
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            // With redirects off, any 3xx answer fails the HTTP_OK check.
            connection.instanceFollowRedirects = false
            require(connection.responseCode == HttpURLConnection.HTTP_OK)
            // The limit is 20 × 1,048,576 = 20,971,520 bytes, and an empty body is also rejected.
            return connection.inputStream.use { it.readBytesBounded(20 * 1_048_576) }.also { require(it.isNotEmpty()) }
        } finally {
            // Runs in finally, so the connection is released on failure too.
            connection.disconnect()
        }
    }
}
