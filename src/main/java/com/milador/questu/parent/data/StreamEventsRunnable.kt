/*
 * Streams server-sent events from an already-open HTTP connection on a worker thread and reports
 * the outcome to a suspended coroutine. run drives streamEvents, then resumes the continuation
 * normally or with the thrown exception, and disconnects in every case. streamEvents rejects any
 * non-200 response with an ApiException. Otherwise it splits the body into newline-terminated
 * lines and feeds each to a SyncEventParser, forwarding any string the parser yields to the event
 * callback. Reading stops at end of stream or once the continuation is no longer active.
 */
package com.milador.questu.parent.data

import java.net.HttpURLConnection
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONObject

internal class StreamEventsRunnable(
  private val connection: HttpURLConnection,
  private val repository: ParentRepository,
  private val continuation: CancellableContinuation<Unit>,
  private val event: (String) -> Unit,
) : Runnable {
  override fun run() {
    try {
      try {
        streamEvents()
        // The isActive guard skips resuming a continuation that was already cancelled.
        if (continuation.isActive) continuation.resume(Unit)
      } catch (e: Exception) {
        if (continuation.isActive) continuation.resumeWithException(e)
      }
    } finally {
      connection.disconnect()
    }
  }

  private fun streamEvents() {
    val status = connection.responseCode
    if (status != HttpURLConnection.HTTP_OK) {
      // Only the first chunk of the error body is read to look for an error code.
      val text = connection.errorStream?.bufferedReader()?.use { reader ->
        val chars = CharArray(8192)
        val count = reader.read(chars)
        if (count > 0) String(chars, 0, count) else ""
      }
      // If the body is not JSON or has no error code, the code falls back to the status, e.g. a
      // 503 with an HTML body gives "HTTP_503".
      val code = runCatching {
        JSONObject(text ?: "{}")
          .optJSONObject("error")
          ?.str("code")
      }.getOrNull() ?: "HTTP_$status"
      throw ApiException(status, code)
    }
    check(connection.contentType?.startsWith("text/event-stream") == true)
    val parser = SyncEventParser()
    connection.inputStream.bufferedReader().use { reader ->
      val buffer = StringBuilder()
      while (continuation.isActive) {
        val character = reader.read()
        if (character < 0) break
        if (character == '\n'.code) {
          // The line passed excludes the newline, and any preceding carriage return stays in it.
          parser.line(buffer.toString())?.let(event)
          buffer.clear()
        } else {
          buffer.append(character.toChar())
          // A single line over 8192 characters throws IllegalStateException, which run hands to
          // the continuation.
          check(buffer.length <= 8192) {
            "SSE_FRAME_TOO_LARGE"
          }
        }
      }
    }
  }
}
