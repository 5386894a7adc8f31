/*
 * Fetches small text documents and release APK files over HTTP inside cancellable coroutines. Both
 * public calls go through transfer, which runs the request on the IO dispatcher. It follows up to
 * three redirects by hand and checks each hop with UpdatePolicy.trustedUrl, then hands the open
 * connection and a cancellation check to a reader lambda. The text reader caps the body at 512,000
 * bytes. The download reader streams to a file while hashing, and deletes the file on any failure.
 */
package com.milador.questu.parent.update

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The connection factory can be replaced; by default it opens the URL and casts the result to
 * HttpURLConnection.
 */
class UpdateHttp(
    private val connect: (String) -> HttpURLConnection = { url -> URL(url).openConnection() as HttpURLConnection },
) {
    suspend fun text(url: String): String =
        transfer(url, apk = false) { connection, active ->
            connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    active()
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The limit is checked before each write, so 510,000 stored bytes plus an
                    // 8,192-byte read fails with IllegalArgumentException.
                    require(output.size() + read <= 512_000)
                    output.write(buffer, 0, read)
                }
                output.toString(Charsets.UTF_8.name())
            }
        }

    // A declared Content-Length must equal release.size, and -1 means the server sent none; this
    // is checked before any body bytes are read.
    suspend fun download(
        release: AndroidRelease,
        file: File,
        progress: (Long) -> Unit,
    ) = transfer(release.url, apk = true) { connection, active ->
            connection.contentLengthLong.let { length ->
                require(length == -1L || length == release.size)
            }
            val digest = MessageDigest.getInstance("SHA-256")
            // If opening the stream fails or the call is cancelled here, the target file is
            // deleted before the error propagates.
            val stream = try {
                active()
                connection.inputStream
            } catch (error: Exception) {
                file.delete()
                throw error
            }
            try {
                val bytes = stream.use { input ->
                    var total = 0L
                    FileOutputStream(file).use { output ->
                        val buffer = ByteArray(65_536)
                        while (true) {
                            active()
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            // The read stops as soon as the running total passes the expected
                            // size, rather than after the whole body arrives.
                            require(total <= release.size)
                            output.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                            // Progress receives the cumulative byte count and is called on an IO
                            // dispatcher thread.
                            progress(total)
                        }
                    }
                    total
                }
                active()
                // The download succeeds only if the byte count is exact and the hex SHA-256 of
                // everything written matches release.sha256.
                require(bytes == release.size && UpdatePolicy.hex(digest.digest()) == release.sha256)
            } catch (error: Exception) {
                file.delete()
                throw error
            }
        }

    private suspend fun <T> transfer(
        url: String,
        apk: Boolean,
        read: (HttpURLConnection, () -> Unit) -> T,
    ) = suspendCancellableCoroutine<T> { continuation ->
        val current = AtomicReference<HttpURLConnection?>()
        // The job runs in its own scope, not as a child of the caller, so cancellation reaches it
        // only through invokeOnCancellation below.
        val job = CoroutineScope(Dispatchers.IO).launch {
            try {
                var target = url
                // Redirects are followed by hand so that every hop is checked against the URL policy.
                repeat(4) { attempt ->
                    ensureActive()
                    require(UpdatePolicy.trustedUrl(target, apk))
                    val connection = connect(target)
                    current.set(connection)
                    // Automatic redirects are off so that 3xx responses reach the code below and
                    // each hop can be checked.
                    connection.instanceFollowRedirects = false
                    // APK transfers get 15-second connect and read timeouts, and text fetches get
                    // 4 seconds.
                    connection.connectTimeout = if (apk) 15_000 else 4_000
                    connection.readTimeout = if (apk) 15_000 else 4_000
                    connection.useCaches = false
                    // Asking for identity encoding keeps byte counts and the hash tied to the raw
                    // file bytes.
                    connection.setRequestProperty("Accept-Encoding", "identity")
                    var followUp: String? = null
                    var done = false
                    var value: T? = null
                    try {
                        ensureActive()
                        val status = connection.responseCode
                        if (status in listOf(301, 302, 303, 307, 308)) {
                            // Attempts 0 to 2 may redirect, so a redirect on attempt 3 throws.
                            require(attempt < 3)
                            followUp = URL(URL(target), checkNotNull(connection.getHeaderField("Location")) { "Missing redirect" })
                                .toString()
                        } else {
                            require(status == HttpURLConnection.HTTP_OK)
                            ensureActive()
                            value = read(connection) { ensureActive() }
                            ensureActive()
                            done = true
                        }
                    } finally {
                        // compareAndSet clears the slot only if it still holds this connection.
                        current.compareAndSet(connection, null)
                        connection.disconnect()
                    }
                    if (done) {
                        // The continuation is resumed only if it has not already been cancelled.
                        if (continuation.isActive) {
                            @Suppress("UNCHECKED_CAST")
                            continuation.resume(value as T)
                        }
                        return@launch
                    }
                    target = checkNotNull(followUp)
                }
                check(false)
            } catch (error: Exception) {
                if (continuation.isActive) {
                    continuation.resumeWithException(error)
                }
            }
        }
        continuation.invokeOnCancellation {
            job.cancel()
            // Disconnect runs on the IO dispatcher, and getAndSet hands the connection to this
            // handler at most once.
            CoroutineScope(Dispatchers.IO).launch { current.getAndSet(null)?.disconnect() }
        }
    }

}
