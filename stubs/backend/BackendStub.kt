// Stand-in for the family backend, which no one can have here: one HTTPS server for
// api.parent-app.example (the JSON API, media URLs), api-cn.family-sync.example (the events
// stream) and www.updates.example (static update files), plus the hooks tests use in-process.
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.DateTimeException
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONException
import org.json.JSONObject

object BackendStub {
    const val API_HOST = "api.parent-app.example"
    const val EVENTS_HOST = "api-cn.family-sync.example"
    const val UPDATES_HOST = "www.updates.example"
    private const val CLOSE = "\u0000close"
    private val httpDate = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)

    /** The whole backend state; tests may read and change it (under [edit]). */
    val store = Store()
    val api = Api(store, ::log) { "https://$API_HOST" }

    private class Stream(val familyId: String, val token: String?, val queue: LinkedBlockingQueue<String> = LinkedBlockingQueue())

    private val streams = CopyOnWriteArrayList<Stream>()
    private var server: HttpsServer? = null
    private var executor: ExecutorService? = null
    var keepAliveSeconds = 20L

    val logFile: File get() = File(System.getProperty("stub.log", "target/stubs/backend.log"))

    init {
        store.listener = { familyId, context ->
            val name = if (context) "context" else "changes"
            val message = "event: $name\ndata: {\"type\":\"lifecycle-snapshot\",\"scope\":\"$name\",\"familyId\":\"$familyId\"}\n\n"
            streams.filter { it.familyId == familyId }.forEach { stream ->
                if (!stream.queue.contains(message)) stream.queue.put(message)
                if (context && !streamAllowed(stream.token, familyId)) stream.queue.put(CLOSE)
            }
        }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        start(args.firstOrNull()?.toInt() ?: 443)
        println("Backend stand-in on https://127.0.0.1:${server!!.address.port}; log: ${logFile.absolutePath}")
        Thread.currentThread().join()
    }

    @Synchronized
    fun start(port: Int = 443): BackendStub {
        if (server != null) return this
        val password = System.getProperty("stub.keystore.password", "changeit").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("stub.keystore") ?: error("stub.keystore is not set")).use { load(it, password) }
        }
        val ssl = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers, null, null)
        }
        val pool = Executors.newCachedThreadPool { Thread(it, "backend-stub").apply { isDaemon = true } }
        server = HttpsServer.create(InetSocketAddress(System.getProperty("stub.address", "127.0.0.1"), port), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            executor = pool
            createContext("/") { exchange -> try { serve(exchange) } finally { exchange.close() } }
            start()
        }
        executor = pool
        log("START port=$port")
        return this
    }

    @Synchronized
    fun stop() {
        streams.forEach { it.queue.put(CLOSE) }
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private val logLock = Any()

    fun log(line: String) = synchronized(logLock) {
        logFile.parentFile?.mkdirs()
        logFile.appendText("$line at=${now()}\n")
    }

    // ---- hooks for tests ----

    /** Runs [block] on the store under its lock; changes saved through [Store.save] reach the live streams. */
    fun <T> edit(block: Store.() -> T): T = synchronized(store) { store.block() }

    /** The last code written to the log for [identifier] (phone with +86, or e-mail), or null. */
    fun latestCode(identifier: String): String? = logFile.takeIf(File::isFile)?.readLines()
        ?.lastOrNull { it.startsWith("CODE $identifier ") }?.split(' ')?.getOrNull(2)

    /** Signs [identifier] in on another device (creating the account), as the app's sign-in answer. */
    fun signInAs(identifier: String, deviceId: String = uuid(), deviceName: String = "Other phone"): JSONObject {
        val type = if ('@' in identifier) "EMAIL" else "PHONE"
        val challenge = call(null, "POST", "auth/${type.lowercase()}-verification-challenges", json(if (type == "PHONE") "phoneNumber" to identifier else "email" to identifier))
        val code = edit { get("challenges", challenge.s("verificationChallengeId"))!!.s("code") }
        return call(null, "POST", "auth/sessions", json(
            "verificationChallengeId" to challenge.s("verificationChallengeId"), "verificationCode" to code,
            "device" to json("deviceId" to deviceId, "platform" to "ANDROID", "deviceRole" to "PARENT", "displayName" to deviceName),
        ))
    }

    /** Calls the API as the holder of [accessToken] (null: unauthenticated), as another device or parent would. */
    fun call(accessToken: String?, method: String, path: String, body: JSONObject = JSONObject()): JSONObject =
        api.handle(Api.Call(method, path, body, accessToken), null)

    /** The access token of a [signInAs] answer. */
    fun accessToken(session: JSONObject): String = session.getJSONObject("tokens").getString("accessToken")

    /** Adds a child's task completion, with an optional evidence file, as the children's app would. */
    fun addCompletion(
        taskId: String,
        evidence: ByteArray? = null,
        mediaType: String = "PHOTO",
        mimeType: String = "image/jpeg",
        submittedAt: Instant = now(),
    ): JSONObject = edit {
        val task = get("tasks", taskId)?.takeIf { it.isNull("deletedAt") } ?: throw ApiError(404, "RESOURCE_NOT_FOUND")
        val family = get("families", task.s("familyId")) ?: throw ApiError(404, "RESOURCE_NOT_FOUND")
        val zone = zone(family)
        val auto = task.s("reviewMode") == "AUTO_APPROVE"
        val minutes = task.optInt("rewardMinutes")
        val completion = save("taskCompletions", json(
            "completionId" to uuid(), "familyId" to family.s("familyId"), "childId" to task.s("childId"), "taskId" to taskId,
            "taskTitleSnapshot" to task.s("title"), "iconKeySnapshot" to task.s("iconKey"),
            "reviewModeSnapshot" to if (auto) "AUTO_APPROVE" else "MANUAL",
            "evidenceRequirementSnapshot" to task.s("evidenceRequirement").ifEmpty { "NONE" },
            "rewardMinutesSnapshot" to minutes, "baseRewardMinutesSnapshot" to minutes,
            "finalRewardMinutesSnapshot" to if (auto) minutes else null,
            "submittedAt" to submittedAt.toString(), "submittedTimeZoneIdentifier" to zone.id,
            "dateKey" to LocalDate.ofInstant(submittedAt, zone).toString(),
            "reviewDeadlineAt" to if (auto) null else submittedAt.plus(Duration.ofHours(48)).toString(), "reviewExpiredAt" to null,
        ))
        if (evidence != null) {
            val evidenceId = uuid()
            save("taskEvidence", json(
                "taskEvidenceId" to evidenceId, "completionId" to completion.s("completionId"), "familyId" to family.s("familyId"),
                "childId" to task.s("childId"), "mediaDeletedAt" to null, "retentionExpiresAt" to submittedAt.plus(Duration.ofDays(30)).toString(),
            ))
            val assetId = uuid()
            bytes[assetId] = evidence
            save("mediaAssets", json(
                "mediaAssetId" to assetId, "familyId" to family.s("familyId"), "childId" to task.s("childId"), "purpose" to "TASK_EVIDENCE",
                "mediaType" to mediaType, "mimeType" to mimeType, "byteSize" to evidence.size, "role" to "PRIMARY",
                "evidenceLink" to json("taskEvidenceId" to evidenceId, "displayOrder" to 0, "role" to "PRIMARY"),
                "uploadStatus" to "UPLOADED", "validationStatus" to "VALID", "deletionStatus" to "NOT_REQUESTED",
            ))
        }
        if (auto) save("reviewResults", json(
            "reviewResultId" to uuid(), "completionId" to completion.s("completionId"), "familyId" to family.s("familyId"),
            "childId" to task.s("childId"), "taskId" to taskId, "decision" to "AUTO_APPROVED", "rejectionReason" to null,
            "reviewedAt" to submittedAt.toString(), "reviewTimeSource" to "SERVER_RECEIPT", "revokedAt" to null,
        ))
        if (auto) reward(family, completion)
        growth(family, task.s("childId"))
        out(completion)
    }

    /** Ends a device binding; its device's sessions answer [reason] (DEVICE_REVOKED, DEVICE_REPLACED, …). */
    fun revokeDevice(deviceBindingId: String, reason: String = "DEVICE_REVOKED") = edit {
        api.revokeBinding(get("bindings", deviceBindingId) ?: throw ApiError(404, "RESOURCE_NOT_FOUND"), reason)
    }

    /** The family loses the member [accountId]: membership ended, a MEMBER_REMOVED loss notice for them. */
    fun removeMember(accountId: String) = edit {
        api.endMembership(membership(accountId) ?: throw ApiError(404, "RESOURCE_NOT_FOUND"), "REMOVED", "MEMBER_REMOVED")
    }

    /** Makes every access token expire, so the next call goes through a refresh. */
    fun expireAccessTokens() = edit { all("sessions").forEach { it.put("accessTokenExpiresAt", now().minusSeconds(1).toString()) } }

    // ---- HTTP ----

    private fun streamAllowed(token: String?, familyId: String) = runCatching {
        val ctx = api.Ctx(Api.Call("GET", "sync/events", JSONObject(), token))
        ctx.family(familyId)
        store.binding(ctx.accountId, ctx.session.s("deviceId"), familyId) ?: throw ApiError(403, "FORBIDDEN")
    }.isSuccess

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray, type: String = "application/json; charset=utf-8") {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.responseHeaders.set("Cache-Control", "no-store")
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
    }

    private fun send(exchange: HttpExchange, status: Int, body: JSONObject) = send(exchange, status, body.toString().toByteArray())

    private fun error(exchange: HttpExchange, e: ApiError) =
        send(exchange, e.status, json("error" to json("code" to e.code, "details" to e.details)))

    private fun serve(exchange: HttpExchange) {
        exchange.responseHeaders.set("Date", httpDate.format(ZonedDateTime.now(ZoneOffset.UTC)))
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
        val path = exchange.requestURI.rawPath
        val method = exchange.requestMethod
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        try {
            when {
                host == UPDATES_HOST -> static(exchange, path)
                method == "GET" && path == "/api/v1/sync/events" -> events(exchange, query["familyId"].orEmpty())
                path.startsWith("/api/v1/") -> {
                    val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                    val call = Api.Call(method, path.removePrefix("/api/v1/"), if (text.isBlank()) JSONObject() else JSONObject(text),
                        exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim())
                    val response = api.handle(call, exchange.requestHeaders.getFirst("Idempotency-Key"))
                    log("HTTP $method ${call.path} 200")
                    send(exchange, 200, response)
                }
                method == "PUT" && path.startsWith("/media/upload/") -> {
                    val bytes = exchange.requestBody.readBytes()
                    edit {
                        val upload = get("uploads", path.removePrefix("/media/upload/"))
                            ?.takeIf { Instant.parse(it.s("expiresAt")) > now() } ?: throw ApiError(403, "FORBIDDEN")
                        this.bytes[upload.s("mediaAssetId")] = bytes
                    }
                    send(exchange, 200, JSONObject())
                }
                method == "GET" && path.startsWith("/media/download/") -> {
                    val (type, bytes) = edit {
                        val download = get("downloads", path.removePrefix("/media/download/"))
                            ?.takeIf { Instant.parse(it.s("expiresAt")) > now() } ?: throw ApiError(403, "FORBIDDEN")
                        val id = download.s("mediaAssetId")
                        (get("mediaAssets", id)?.s("mimeType") ?: "application/octet-stream") to (this.bytes[id] ?: throw ApiError(404, "RESOURCE_NOT_FOUND"))
                    }
                    send(exchange, 200, bytes, type)
                }
                method == "POST" && path == "/stub/completions" -> {
                    val bytes = exchange.requestBody.readBytes()
                    send(exchange, 200, addCompletion(
                        query["taskId"].orEmpty(), bytes.takeIf { it.isNotEmpty() },
                        query["mediaType"] ?: "PHOTO", query["mimeType"] ?: "image/jpeg",
                    ))
                }
                else -> throw ApiError(404, "RESOURCE_NOT_FOUND")
            }
        } catch (e: ApiError) {
            log("HTTP $method $path ${e.status} ${e.code}")
            error(exchange, e)
        } catch (e: IOException) {
            log("HTTP $method $path closed ${e.message}")
        } catch (e: Exception) {
            val invalid = e is JSONException || e is DateTimeException || e is IllegalArgumentException
            log("HTTP $method $path ${if (invalid) 400 else 500} $e")
            error(exchange, ApiError(if (invalid) 400 else 500, if (invalid) "VALIDATION_FAILED" else "INTERNAL_ERROR"))
        }
    }

    private fun events(exchange: HttpExchange, familyId: String) {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        synchronized(store) {
            val ctx = api.Ctx(Api.Call("GET", "sync/events", JSONObject(), token))
            ctx.family(familyId)
            store.binding(ctx.accountId, ctx.session.s("deviceId"), familyId) ?: throw ApiError(403, "FORBIDDEN")
        }
        val stream = Stream(familyId, token)
        exchange.responseHeaders.set("Content-Type", "text/event-stream; charset=utf-8")
        exchange.responseHeaders.set("Cache-Control", "no-store")
        exchange.sendResponseHeaders(200, 0)
        streams += stream
        log("EVENTS open family=$familyId")
        try {
            val out = exchange.responseBody
            var message: String? = "event: ready\ndata: {\"type\":\"lifecycle-snapshot\",\"scope\":\"ready\",\"familyId\":\"$familyId\"}\n\n"
            while (message != CLOSE) {
                out.write((message ?: ": ping\n\n").toByteArray())
                out.flush()
                message = stream.queue.poll(keepAliveSeconds, TimeUnit.SECONDS)
            }
            out.close()
        } finally {
            streams -= stream
            log("EVENTS closed family=$familyId")
        }
    }

    private fun static(exchange: HttpExchange, path: String) {
        val root = File(System.getProperty("stub.updates.dir", "target/stubs/updates")).canonicalFile
        val file = File(root, URLDecoder.decode(path, "UTF-8").removePrefix("/")).canonicalFile
        if (exchange.requestMethod != "GET" || !file.path.startsWith(root.path + File.separator) || !file.isFile) {
            throw ApiError(404, "RESOURCE_NOT_FOUND")
        }
        val type = when (file.extension) {
            "json" -> "application/json; charset=utf-8"
            "apk" -> "application/vnd.android.package-archive"
            else -> "application/octet-stream"
        }
        log("HTTP GET $UPDATES_HOST$path 200")
        send(exchange, 200, file.readBytes(), type)
    }
}
