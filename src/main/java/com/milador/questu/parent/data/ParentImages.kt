package com.milador.questu.parent.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Base64
import org.json.JSONObject

/**
 * Picked photos: decoded for preview, prepared as JPEG for upload, and sent to the upload target
 * the server authorized.
 */
object ParentImages {
    private const val MAX_SIDE = 2048

    class Image(val bytes: ByteArray, val width: Int, val height: Int) {
        // Base64 of the SHA-256 digest of the bytes.
        val checksum: String get() = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(bytes))
    }

    // Decodes the photo, halving its size until the longer side is under twice MAX_SIDE.
    fun preview(context: Context, uri: Uri): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, bounds) }
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "INVALID_IMAGE" }
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        return requireNotNull(context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, options) }) { "INVALID_IMAGE" }
    }

    // The photo as JPEG, cut to the square of the crop when one is given.
    fun prepare(context: Context, uri: Uri, crop: ImageCrop?): Image {
        val source = preview(context, uri)
        val bitmap = crop?.let {
            val box = ImageCropGeometry.bounds(source.width, source.height, it)
            Bitmap.createBitmap(source, box.left, box.top, box.side, box.side)
        } ?: source
        val output = ByteArrayOutputStream()
        check(bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output)) { "INVALID_IMAGE" }
        return Image(output.toByteArray(), bitmap.width, bitmap.height)
    }

    // PUTs the bytes to the authorization's uploadUrl, with the headers it lists, if any.
    fun upload(authorization: JSONObject, bytes: ByteArray) {
        val url = URL(authorization.getString("uploadUrl"))
        require(url.protocol == "https" && url.userInfo == null)
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "PUT"
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.instanceFollowRedirects = false
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "image/jpeg")
            authorization.optJSONObject("headers")?.let { headers ->
                headers.keys().forEach { connection.setRequestProperty(it, headers.getString(it)) }
            }
            connection.setFixedLengthStreamingMode(bytes.size)
            connection.outputStream.use { it.write(bytes) }
            val status = connection.responseCode
            if (status !in 200..299) throw ApiException(status, "MEDIA_UPLOAD_INCOMPLETE")
        } finally {
            connection.disconnect()
        }
    }
}
