/*
 * Performs one JSON API request for the repository and returns the decoded response, or throws
 * ApiException with the status and an error code. When a test transport is set, it handles the
 * call and no connection is opened. Otherwise the URL is built from the configured HTTPS root,
 * headers and an optional body are sent without following redirects, and timing marks are recorded
 * at start, headers and decode. Successful auth verification-challenge calls also store the
 * challenge id and channel on the repository.
 */
package com.milador.questu.parent.data

import com.milador.questu.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal suspend fun ParentRepository.transportCall(
  path: String,
  method: String,
  token: String?,
  idempotencyKey: String?,
  body: JSONObject?,
): JSONObject {
  // The timing label is the first path segment plus a known last segment, e.g.
  // "families/7/members" gives "families_members" and "auth/email/start" gives "auth_other".
  val mark = path.substringBefore('/') + "_" + (path.substringAfterLast('/').takeIf { 
      it in setOf("mutations", "changes", "context", "devices", "members", "display-name", "loss-notice")
  } ?: "other")
  OperationTiming.Key.mark("http_start_$mark")
  testTransport?.let { transport ->
    return transport.execute(method, path, body, token, idempotencyKey).also {
      OperationTiming.Key.mark("http_response")
    }
  }
  // Trimming and re-adding the slash leaves exactly one separator between root and path.
  val base = BuildConfig.API_SERVICE_ROOT_URL.trimEnd('/') + "/"
  check(base.startsWith("https://")) { "HTTPS_REQUIRED" }
  // The path is appended directly to the base, so it must be relative, without "..", query or
  // fragment.
  check(!path.startsWith("/") && !path.contains("..") && !path.contains('?') && !path.contains('#')) { "Check failed." }
  val connection = URL(base + path).openConnection() as HttpURLConnection
  try {
    connection.apply {
      requestMethod = method
      connectTimeout = 15000
      readTimeout = 15000
      instanceFollowRedirects = false
      setRequestProperty("Accept", "application/json")
      setRequestProperty("Cache-Control", "no-store")
      token?.let { setRequestProperty("Authorization", "Bearer $it") }
      idempotencyKey?.let { setRequestProperty("Idempotency-Key", it) }
      if (body != null) {
        doOutput = true
        setRequestProperty("Content-Type", "application/json; charset=utf-8")
        outputStream.use { it.write(body.toString().toByteArray()) }
      }
    }
    val status = connection.responseCode
    OperationTiming.Key.mark("http_headers")
    if (status in 200..299) {
      // The server Date header is passed to ServerClock only on success.
      ServerClock.observe(connection.getHeaderField("Date"))
    }
    val text = (if (status in 200..299) connection.inputStream else connection.errorStream)?.reader()?.use { it.readText() }.orEmpty()
    // A blank body becomes json() without decoding, while an undecodable success body is reported
    // as INVALID_RESPONSE.
    val response = if (text.isBlank()) json() else runCatching { ParentProtocol.decode(text) }.getOrElse {
        throw ApiException(status, if (status in 200..299) "INVALID_RESPONSE" else "HTTP_$status")
    }
    if (status in 200..299) {
        if (path.endsWith("verification-challenges") && path.startsWith("auth/")) {
            latestChallengeId = response.str("verificationChallengeId")
            latestChallengeChannel = if (path.contains("email")) "email" else "phone"
        }
        OperationTiming.Key.mark("http_decoded")
        return response
    }
    val error = response.optJSONObject("error")
    // A missing or empty error code falls back to "HTTP_<status>", and a numeric Retry-After
    // header such as "30" is added to details as retryAfterSeconds.
    throw ApiException(status, error?.str("code")?.ifEmpty { null } ?: "HTTP_$status", (error?.optJSONObject("details") ?: json()).also { details -> connection.getHeaderField("Retry-After")?.toLongOrNull()?.let { details.put("retryAfterSeconds", it) } })
  } finally { connection.disconnect() }
}
