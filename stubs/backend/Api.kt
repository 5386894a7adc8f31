// Stand-in for the family backend (https://api.parent-app.example/api/v1/), which no one can have
// here: the JSON endpoints the app calls, answered from the in-memory Store.
package stubs.backend

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

class Api(private val store: Store, private val log: (String) -> Unit, private val mediaBase: () -> String) {
    class Call(val method: String, val path: String, val body: JSONObject, val token: String?)

    private class Route(val method: String, val regex: Regex, val handler: (Call, List<String>) -> JSONObject)

    private val routes = mutableListOf<Route>()

    private fun on(method: String, template: String, handler: (Call, List<String>) -> JSONObject) {
        routes += Route(method, Regex("^" + template.replace(Regex("\\{\\w+\\}"), "([^/]+)") + "$"), handler)
    }

    /** Answers one call of the app's protocol; the Idempotency-Key replays a stored answer. */
    fun handle(call: Call, idempotencyKey: String?): JSONObject = synchronized(store) {
        val key = idempotencyKey?.let { "${call.path}|$it" }
        key?.let { store.get("idempotency", it) }?.let { return it.getJSONObject("response") }
        for (route in routes) {
            val match = route.regex.find(call.path) ?: continue
            if (route.method != call.method) continue
            val response = route.handler(call, match.groupValues.drop(1))
            key?.let { store.put("idempotency", it, json("response" to response)) }
            return response
        }
        throw ApiError(404, "RESOURCE_NOT_FOUND")
    }

    // ---- the caller ----

    inner class Ctx(call: Call) {
        val session: JSONObject = store.all("sessions").firstOrNull {
            call.token != null && it.s("accessToken") == call.token && it.isNull("endedAt")
        } ?: throw ApiError(401, "UNAUTHORIZED")

        init {
            if (Instant.parse(session.s("accessTokenExpiresAt")) < now()) throw ApiError(401, "UNAUTHORIZED")
            session.s("revokedReason").takeIf(String::isNotEmpty)?.let { throw ApiError(403, it) }
        }

        val account: JSONObject = store.account(session.s("accountId"))?.takeIf { it.s("status") == "ACTIVE" }
            ?: throw ApiError(401, "UNAUTHORIZED")
        val accountId = account.s("accountId")
        val membership get() = store.membership(accountId)

        fun family(): JSONObject = membership?.let { store.get("families", it.s("familyId")) } ?: throw ApiError(403, "FORBIDDEN")
        fun family(id: String) = family().also { if (it.s("familyId") != id) throw ApiError(403, "FORBIDDEN") }
        fun owner() = family().also { if (membership?.s("role") != "OWNER") throw ApiError(403, "FORBIDDEN") }
        fun context() = store.context(account, session)

        /** The family, when this caller may write to it from this device. */
        fun writer(id: String): JSONObject {
            val family = family(id)
            store.binding(accountId, session.s("deviceId"), id) ?: throw ApiError(403, "FORBIDDEN")
            val capabilities = store.entitlement(family).getJSONObject("capabilities")
            if (capabilities.getBoolean("mutationsPaused") ||
                (membership?.s("role") != "OWNER" && !capabilities.getBoolean("secondParentWrites"))
            ) throw ApiError(403, "FAMILY_PARENT_WRITE_PAUSED")
            return family
        }
    }

    private fun proof(ctx: Ctx, token: String) {
        val proof = store.get("proofs", token)
        if (proof == null || proof.s("accountId") != ctx.accountId || proof.optBoolean("used") ||
            Instant.parse(proof.s("expiresAt")) < now()
        ) throw ApiError(403, "FORBIDDEN")
        proof.put("used", true)
    }

    private fun newProof(ctx: Ctx, purpose: String): JSONObject {
        val token = token()
        val expiresAt = now().plus(Duration.ofMinutes(5)).toString()
        store.put("proofs", token, json("accountId" to ctx.accountId, "purpose" to purpose, "expiresAt" to expiresAt, "used" to false))
        return json("reauthenticationProofToken" to token, "expiresAt" to expiresAt)
    }

    // ---- verification challenges ----

    private fun identity(body: JSONObject, phoneKey: String = "phoneNumber", emailKey: String = "email"): Pair<String, String> = when {
        body.s(phoneKey).isNotEmpty() -> "PHONE" to body.s(phoneKey)
        body.s(emailKey).isNotEmpty() -> "EMAIL" to body.s(emailKey)
        else -> throw ApiError(400, "VALIDATION_FAILED")
    }

    private fun challenge(purpose: String, type: String, identifier: String, accountId: String? = null, extra: JSONObject = JSONObject()): JSONObject {
        val id = uuid()
        val code = digits(6)
        store.put("challenges", id, extra.put("challengeId", id).put("purpose", purpose).put("type", type).put("identifier", identifier)
            .put("accountId", accountId ?: JSONObject.NULL).put("code", code).put("attempts", 0).put("completedAt", JSONObject.NULL)
            .put("expiresAt", now().plus(Duration.ofMinutes(10)).toString()))
        log("CODE $identifier $code challenge=$id purpose=$purpose")
        return json("verificationChallengeId" to id, "resendAvailableAt" to now().plusSeconds(60).toString(), "expiresAt" to now().plus(Duration.ofMinutes(10)).toString())
    }

    private fun verify(id: String, code: String, purpose: String, accountId: String? = null): JSONObject {
        val c = store.get("challenges", id)?.takeIf { it.s("purpose") == purpose && (accountId == null || it.s("accountId") == accountId) }
            ?: throw ApiError(400, "VERIFICATION_CHALLENGE_INVALID")
        if (!c.isNull("completedAt")) throw ApiError(409, "AUTH_COMPLETION_ALREADY_COMPLETED")
        if (Instant.parse(c.s("expiresAt")) < now()) throw ApiError(400, "VERIFICATION_CHALLENGE_INVALID")
        if (c.optInt("attempts") >= 5) throw ApiError(400, "VERIFICATION_ATTEMPTS_EXCEEDED")
        if (c.s("code") != code) {
            c.put("attempts", c.optInt("attempts") + 1)
            throw ApiError(400, "VERIFICATION_CODE_INVALID")
        }
        return c.put("completedAt", now().toString())
    }

    private fun password(value: String) = value.also { if (it.length < 8) throw ApiError(400, "AUTH_PASSWORD_POLICY_FAILED") }

    // ---- sessions ----

    private fun newAccount(type: String, identifier: String, password: String = ""): JSONObject {
        if (store.accountBy(type, identifier) != null) throw ApiError(409, "AUTH_COMPLETION_CONFLICT")
        val id = uuid()
        return store.put("accounts", id, json(
            "accountId" to id, "status" to "ACTIVE", "password" to password, "createdAt" to now().toString(),
            "identities" to JSONArray(listOf(json("type" to type, "identifier" to identifier, "verifiedAt" to now().toString()))),
        ))
    }

    private fun tokens(session: JSONObject): JSONObject {
        val at = now()
        return session.put("accessToken", token()).put("accessTokenExpiresAt", at.plus(Duration.ofHours(1)).toString())
            .put("refreshToken", token()).put("refreshTokenExpiresAt", at.plus(Duration.ofDays(30)).toString())
            .put("rollingExpiresAt", at.plus(Duration.ofDays(30)).toString())
    }

    private fun openSession(account: JSONObject, device: JSONObject?): JSONObject {
        val id = uuid()
        val session = store.put("sessions", id, tokens(json(
            "authSessionId" to id, "accountId" to account.s("accountId"), "deviceId" to device?.s("deviceId"),
            "device" to device, "endedAt" to null, "revokedReason" to null, "usedRefreshTokens" to JSONArray(),
        )))
        return json(
            "account" to json("accountId" to account.s("accountId")),
            "session" to json("authSessionId" to id, "rollingExpiresAt" to session.s("rollingExpiresAt")),
            "tokens" to json(
                "tokenType" to "Bearer", "accessToken" to session.s("accessToken"), "accessTokenExpiresAt" to session.s("accessTokenExpiresAt"),
                "refreshToken" to session.s("refreshToken"), "refreshTokenExpiresAt" to session.s("refreshTokenExpiresAt"),
            ),
        )
    }

    private fun refresh(body: JSONObject): JSONObject {
        val presented = body.s("refreshToken")
        val session = store.all("sessions").firstOrNull { it.isNull("endedAt") && it.s("refreshToken") == presented }
        if (session == null) {
            store.all("sessions").firstOrNull { s -> s.getJSONArray("usedRefreshTokens").let { a -> (0 until a.length()).any { a.getString(it) == presented } } }
                ?.let { it.put("endedAt", now().toString()); throw ApiError(401, "AUTH_REFRESH_TOKEN_REUSED") }
            throw ApiError(401, "UNAUTHORIZED")
        }
        session.s("revokedReason").takeIf(String::isNotEmpty)?.let { throw ApiError(403, it) }
        if (Instant.parse(session.s("refreshTokenExpiresAt")) < now()) throw ApiError(401, "UNAUTHORIZED")
        session.getJSONArray("usedRefreshTokens").put(presented)
        tokens(session)
        return json(
            "accessToken" to session.s("accessToken"), "accessTokenExpiresAt" to session.s("accessTokenExpiresAt"),
            "refreshToken" to session.s("refreshToken"), "refreshTokenExpiresAt" to session.s("refreshTokenExpiresAt"),
            "authSessionId" to session.s("authSessionId"), "sessionRollingExpiresAt" to session.s("rollingExpiresAt"),
        )
    }

    // ---- family helpers ----

    fun endMembership(membership: JSONObject, status: String, notice: String?) {
        membership.put("status", status).put("endedAt", now().toString())
        val familyId = membership.s("familyId")
        store.bindings(familyId).filter { it.s("accountId") == membership.s("accountId") }.forEach { it.put("revokedAt", now().toString()) }
        if (notice != null) {
            val id = uuid()
            store.put("lossNotices", id, json(
                "familyMembershipLossNoticeId" to id, "accountId" to membership.s("accountId"), "familyId" to familyId,
                "familyDisplayName" to store.get("families", familyId)?.s("displayName"), "reason" to notice,
                "occurredAt" to now().toString(), "acknowledgedAt" to null,
            ))
        }
        store.listener(familyId, true)
    }

    /** Ends a device binding; with a DEVICE_* reason its sessions answer that reason from now on. */
    fun revokeBinding(binding: JSONObject, reason: String?) {
        binding.put("revokedAt", now().toString()).put("revocationReason", reason ?: JSONObject.NULL)
        if (reason != null) store.all("sessions").filter {
            it.s("accountId") == binding.s("accountId") && it.s("deviceId") == binding.s("deviceId") && it.isNull("endedAt")
        }.forEach { it.put("revokedReason", reason) }
        store.listener(binding.s("familyId"), true)
    }

    fun dissolve(family: JSONObject) {
        store.members(family.s("familyId")).forEach { endMembership(it, "DISSOLVED", if (it.s("role") == "OWNER") null else "FAMILY_DISSOLVED") }
        family.put("dissolvedAt", now().toString())
    }

    private fun invitePreview(invite: JSONObject): JSONObject {
        val status = if (invite.s("status") == "ACTIVE" && Instant.parse(invite.s("expiresAt")) < now()) "EXPIRED" else invite.s("status")
        return json(
            "familyInviteId" to invite.s("familyInviteId"), "status" to status, "serviceRegion" to REGION,
            "inviteCode" to invite.s("inviteCode"), "publicToken" to invite.s("publicToken"), "inviteUrl" to "https://invites.example/invite/${invite.s("publicToken")}",
            "familyDisplayName" to store.get("families", invite.s("familyId"))?.s("displayName"),
            "expiresAt" to invite.s("expiresAt"), "usableUntil" to invite.s("expiresAt"),
        )
    }

    private fun activeInvite(familyId: String) = store.all("invites").lastOrNull { it.s("familyId") == familyId && it.s("status") == "ACTIVE" }

    private fun inviteFor(body: JSONObject) = store.all("invites").firstOrNull {
        (body.s("publicToken").isNotEmpty() && it.s("publicToken") == body.s("publicToken")) ||
            (body.s("inviteCode").isNotEmpty() && it.s("inviteCode") == body.s("inviteCode").uppercase())
    } ?: throw ApiError(404, "FAMILY_INVITE_NOT_FOUND")

    private fun childOf(familyId: String, childId: String) =
        store.get("children", childId)?.takeIf { it.s("familyId") == familyId && it.isNull("deletedAt") } ?: throw ApiError(404, "RESOURCE_NOT_FOUND")

    private fun asset(familyId: String, id: String) =
        store.get("mediaAssets", id)?.takeIf { it.s("familyId") == familyId && it.isNull("deletedAt") } ?: throw ApiError(404, "RESOURCE_NOT_FOUND")

    private fun uploaded(familyId: String, id: String) =
        asset(familyId, id).also { if (it.s("uploadStatus") != "UPLOADED") throw ApiError(409, "MEDIA_UPLOAD_INCOMPLETE") }

    // ---- sync ----

    private fun pendingReviewCount(familyId: String) = store.live("taskCompletions", familyId) { c ->
        c.s("reviewModeSnapshot") == "MANUAL" && c.isNull("reviewExpiredAt") && store.all("reviewResults").none { it.s("completionId") == c.s("completionId") }
    }.size

    private fun page(family: JSONObject, entities: List<Pair<String, JSONObject>>, allTypes: Boolean): JSONObject {
        val familyId = family.s("familyId")
        val page = json(
            "familyId" to familyId, "serviceRegion" to REGION, "family" to store.familyOut(family),
            "displayName" to family.s("displayName"), "familyEntitlement" to store.entitlement(family),
            "remoteReviewRemaining" to null, "pendingReviewCount" to pendingReviewCount(familyId),
        )
        val domain = JSONObject()
        val grouped = entities.groupBy({ it.first }, { store.out(it.second) })
        store.keys.keys.filter { allTypes || it in grouped }.forEach { type ->
            val list = JSONArray(grouped[type].orEmpty())
            if (type in store.topLevel) page.put(type, list) else domain.put(type, list)
        }
        return page.put("domainEntities", domain)
    }

    private fun occurs(task: JSONObject, weekday: Int): Boolean {
        val days = task.optJSONArray("repeatDays")
        return task.s("repeatType") == "DAILY" || days == null || days.length() == 0 || (0 until days.length()).any { days.optInt(it) == weekday }
    }

    private val mutationTables = mapOf(
        "CHILD_PROFILE" to "children", "TASK_ITEM" to "tasks", "TASK_ORDER" to "orderScopes",
        "FAMILY_REWARD_PLAN" to "familyRewardPlans", "FAMILY_REWARD_RECORD" to "familyRewardRecords",
        "GROWTH_GOAL_SCHEDULE" to "growthGoalSchedules", "CHILD_ENTERTAINMENT_POLICY" to "childEntertainmentPolicies",
    )
    private val naturalKeys = mapOf(
        "familyRewardPlans" to listOf("childId", "periodType", "periodStartDate"),
        "growthGoalSchedules" to listOf("childId", "goalType", "effectiveFrom"),
    )
    private val mustExist = setOf("children", "familyRewardRecords", "childEntertainmentPolicies")

    private fun upsert(family: JSONObject, table: String, id: String, operation: String, payload: JSONObject, base: Int?): JSONObject {
        val familyId = family.s("familyId")
        val key = store.keys.getValue(table)
        var existing = store.get(table, id)
        if (existing != null && existing.s("familyId") != familyId) throw ApiError(403, "FORBIDDEN")
        var natural = false
        if (existing == null && base == null && operation == "UPSERT") naturalKeys[table]?.let { fields ->
            existing = store.live(table, familyId).firstOrNull { e -> fields.all { f ->
                e.s(f) == payload.s(f) || runCatching { Instant.parse(e.s(f)) == Instant.parse(payload.s(f)) }.getOrDefault(false)
            } }
            natural = existing != null
        }
        val current = existing
        if (current == null && (base != null || table in mustExist || operation == "DELETE")) throw ApiError(404, "RESOURCE_NOT_FOUND")
        if (current != null && !natural && (base ?: 0) != current.optInt("revision") && (base != null || current.isNull("deletedAt"))) {
            throw ApiError(409, "SYNC_REVISION_CONFLICT")
        }
        if (operation == "DELETE") return store.save(table, current!!.put("deletedAt", now().toString()), table == "children")
        val candidate = JSONObject((current ?: json(key to id, "familyId" to familyId)).toString())
        payload.keys().forEach { k -> if (k !in setOf(key, "familyId", "serviceRegion", "revision")) candidate.put(k, payload.opt(k)) }
        candidate.put("deletedAt", JSONObject.NULL)
        // A synced TASK_ORDER entity carries the entries its mutations send under "entriesJson".
        if (table == "orderScopes" && payload.has("entries")) candidate.put("entriesJson", candidate.remove("entries"))
        val childId = candidate.s("childId")
        if (childId.isNotEmpty() && table != "children") {
            if (childOf(familyId, childId).s("entitlementAccess") == "LOCKED") throw ApiError(403, "CHILD_LOCKED")
        }
        if (table == "children" && payload.has("avatarSymbol")) candidate.put("avatarMediaAssetId", JSONObject.NULL)
        if (table == "tasks" && candidate.optBoolean("isActive", true)) {
            val limits = store.limits(family)
            val active = (store.live("tasks", familyId) { it.s("childId") == childId && it.s("taskId") != id } + candidate)
                .filter { it.optBoolean("isActive", true) }
            if (active.size > limits.getInt("libraryLimit")) throw ApiError(409, "TASK_ACTIVE_LIMIT_REACHED")
            if ((1..7).any { d -> active.count { it.s("repeatType") != "NONE" && occurs(it, d) } > limits.getInt("dailyScheduleLimit") }) {
                throw ApiError(409, "TASK_DAILY_SCHEDULE_LIMIT_REACHED")
            }
        }
        val saved = store.save(table, candidate, table == "children")
        if (table in setOf("growthGoalSchedules", "familyRewardPlans")) store.growth(family, childId)
        return saved
    }

    private fun review(family: JSONObject, completionId: String, payload: JSONObject): JSONObject {
        val familyId = family.s("familyId")
        val completion = store.get("taskCompletions", completionId)?.takeIf { it.s("familyId") == familyId && it.isNull("deletedAt") }
            ?: throw ApiError(404, "RESOURCE_NOT_FOUND")
        val existing = store.all("reviewResults").firstOrNull { it.s("completionId") == completionId }
        if (payload.optBoolean("revoked")) {
            if (existing == null) throw ApiError(404, "RESOURCE_NOT_FOUND")
            if (!existing.isNull("revokedAt")) throw ApiError(409, "COMPLETION_TRANSITION_BLOCKED")
            val wasApproved = store.earnedMinutes(completion) > 0
            store.save("reviewResults", existing.put("revokedAt", now().toString()).put("revocationReason", payload.opt("revocationReason")))
            if (wasApproved) store.reward(family, completion, reverse = true)
            store.growth(family, completion.s("childId"))
            return existing
        }
        if (existing != null) throw ApiError(409, "TASK_REVIEW_CONFLICT")
        val deadline = completion.s("reviewDeadlineAt")
        if (!completion.isNull("reviewExpiredAt") || (deadline.isNotEmpty() && Instant.parse(deadline) <= now())) {
            throw ApiError(409, "TASK_REVIEW_EXPIRED")
        }
        val decision = payload.s("decision")
        val reason = payload.s("rejectionReason").trim()
        if (decision !in setOf("APPROVED", "REJECTED", "RETURNED_FOR_RETRY") || (decision != "APPROVED" && reason.length !in 1..500)) {
            throw ApiError(400, "VALIDATION_FAILED")
        }
        if (decision == "APPROVED" && completion.s("evidenceRequirementSnapshot") == "REQUIRED") {
            val evidence = store.all("taskEvidence").firstOrNull { it.s("completionId") == completionId && it.isNull("mediaDeletedAt") }
            if (evidence == null || store.live("mediaAssets", familyId).none {
                    it.optJSONObject("evidenceLink")?.s("taskEvidenceId") == evidence.s("taskEvidenceId") && it.s("uploadStatus") == "UPLOADED"
                }) throw ApiError(409, "TASK_EVIDENCE_NOT_READY")
        }
        val result = store.save("reviewResults", json(
            "reviewResultId" to uuid(), "completionId" to completionId, "familyId" to familyId, "childId" to completion.s("childId"),
            "taskId" to completion.s("taskId"), "decision" to decision, "rejectionReason" to reason.ifEmpty { null },
            "reviewedAt" to now().toString(), "reviewTimeSource" to "SERVER_RECEIPT", "revokedAt" to null,
        ))
        store.save("taskCompletions", completion.put("finalRewardMinutesSnapshot", if (decision == "APPROVED") completion.optInt("rewardMinutesSnapshot") else 0))
        if (decision == "APPROVED") store.reward(family, completion)
        store.growth(family, completion.s("childId"))
        return result
    }

    private fun archive(family: JSONObject, body: JSONObject): JSONObject {
        val familyId = family.s("familyId")
        val childId = body.s("childId")
        val zone = runCatching { ZoneId.of(body.s("timeZoneIdentifier")) }.getOrDefault(store.zone(family))
        val start = LocalDate.parse(body.s("rangeStartKey"))
        val end = LocalDate.parse(body.s("rangeEndKey"))
        fun inRange(date: String) = date.isNotEmpty() && runCatching {
            val d = if (date.length == 10) LocalDate.parse(date) else LocalDate.ofInstant(Instant.parse(date), zone)
            d >= start && d < end
        }.getOrDefault(false)
        val completions = store.live("taskCompletions", familyId) { it.s("childId") == childId && inRange(it.s("dateKey")) }
        val ids = completions.map { it.s("completionId") }.toSet()
        val evidence = store.live("taskEvidence", familyId) { it.s("completionId") in ids }
        val evidenceIds = evidence.map { it.s("taskEvidenceId") }.toSet()
        val items = completions.map { "taskCompletions" to it } +
            store.all("reviewResults").filter { it.s("completionId") in ids }.map { "reviewResults" to it } +
            store.all("rewardExecutions").filter { it.s("completionId") in ids }.map { "rewardExecutions" to it } +
            evidence.map { "taskEvidence" to it } +
            store.live("mediaAssets", familyId) { it.optJSONObject("evidenceLink")?.s("taskEvidenceId") in evidenceIds }.map { "mediaAssets" to it } +
            store.live("growthDayFacts", familyId) { it.s("childId") == childId && inRange(it.s("dateKey")) }.map { "growthDayFacts" to it } +
            store.live("growthPeriodRecords", familyId) { it.s("childId") == childId && inRange(it.s("periodStartDate")) }.map { "growthPeriodRecords" to it } +
            store.live("familyRewardRecords", familyId) { it.s("childId") == childId && inRange(it.s("periodStartDate")) }.map { "familyRewardRecords" to it } +
            store.live("walletTransactions", familyId) { it.s("childId") == childId && inRange(it.s("attributionDateKey")) }.map { "walletTransactions" to it }
        val offset = body.s("cursor").toIntOrNull() ?: 0
        val limit = body.optInt("limit", 200).coerceAtLeast(1)
        val slice = items.drop(offset).take(limit)
        val domain = JSONObject()
        val result = json("taskCompletions" to JSONArray(), "reviewResults" to JSONArray(), "domainEntities" to domain)
        slice.forEach { (type, e) ->
            (if (type in setOf("taskCompletions", "reviewResults")) result else domain).let { target ->
                (target.optJSONArray(type) ?: JSONArray().also { target.put(type, it) }).put(store.out(e))
            }
        }
        val more = offset + slice.size < items.size
        return result.put("hasMore", more).put("nextCursor", if (more) (offset + slice.size).toString() else "")
    }

    init {
        // Auth
        on("POST", "auth/password-sessions") { c, _ ->
            val account = store.accountBy(c.body.s("identityType"), c.body.s("identifier"))
            if (account == null || account.s("password").isEmpty() || account.s("password") != c.body.s("password")) {
                throw ApiError(400, "AUTH_PASSWORD_INVALID")
            }
            openSession(account, c.body.optJSONObject("device"))
        }
        on("POST", "auth/(phone|email)-verification-challenges") { c, _ ->
            identity(c.body).let { (type, id) -> challenge("LOGIN", type, id) }
        }
        on("POST", "auth/password-reset-challenges/(phone|email)") { c, _ ->
            identity(c.body).let { (type, id) -> challenge("RESET_PASSWORD", type, id) }
        }
        on("POST", "auth/sessions") { c, _ ->
            val ch = verify(c.body.s("verificationChallengeId"), c.body.s("verificationCode"), "LOGIN")
            val account = store.accountBy(ch.s("type"), ch.s("identifier")) ?: newAccount(ch.s("type"), ch.s("identifier"))
            openSession(account, c.body.optJSONObject("device"))
        }
        on("POST", "auth/password-registrations/(phone|email)") { c, _ ->
            val pw = password(c.body.s("password"))
            val ch = verify(c.body.s("verificationChallengeId"), c.body.s("verificationCode"), "LOGIN")
            openSession(newAccount(ch.s("type"), ch.s("identifier"), pw), c.body.optJSONObject("device"))
        }
        on("POST", "auth/password-resets") { c, _ ->
            val pw = password(c.body.s("newPassword"))
            val ch = verify(c.body.s("verificationChallengeId"), c.body.s("verificationCode"), "RESET_PASSWORD")
            val account = store.accountBy(ch.s("type"), ch.s("identifier")) ?: throw ApiError(400, "VERIFICATION_CHALLENGE_INVALID")
            account.put("password", pw)
            json("accountId" to account.s("accountId"))
        }
        on("POST", "auth/sessions/refresh") { c, _ -> refresh(c.body) }
        on("DELETE", "auth/sessions/current") { c, _ -> Ctx(c).session.put("endedAt", now().toString()); json() }
        on("POST", "auth/activity") { c, _ ->
            val ctx = Ctx(c)
            ctx.session.put("appVersion", c.body.s("appVersion")).put("lastSeenAt", now().toString())
            store.all("bindings").filter { it.s("deviceId") == ctx.session.s("deviceId") && it.isNull("revokedAt") }.forEach { it.put("lastSeenAt", now().toString()) }
            json()
        }
        on("PATCH", "auth/password") { c, _ ->
            val ctx = Ctx(c)
            if (ctx.account.s("password").isEmpty() || ctx.account.s("password") != c.body.s("currentPassword")) throw ApiError(400, "AUTH_PASSWORD_INVALID")
            ctx.account.put("password", password(c.body.s("newPassword")))
            json()
        }
        on("POST", "auth/password") { c, _ ->
            val ctx = Ctx(c)
            if (ctx.account.s("password").isNotEmpty()) throw ApiError(409, "AUTH_COMPLETION_CONFLICT")
            ctx.account.put("password", password(c.body.s("password")))
            json()
        }
        on("POST", "auth/reauthentication/password") { c, _ ->
            val ctx = Ctx(c)
            if (ctx.account.s("password").isEmpty() || ctx.account.s("password") != c.body.s("password")) throw ApiError(400, "AUTH_PASSWORD_INVALID")
            newProof(ctx, c.body.s("purpose"))
        }
        on("POST", "auth/reauthentication/challenges") { c, _ ->
            val ctx = Ctx(c)
            val identity = ctx.account.objects("identities").firstOrNull { it.s("type") == c.body.s("channel") } ?: throw ApiError(400, "VALIDATION_FAILED")
            challenge("REAUTH", identity.s("type"), identity.s("identifier"), ctx.accountId)
        }
        on("POST", "auth/reauthentication/challenges/{id}/complete") { c, g ->
            val ctx = Ctx(c)
            verify(g[0], c.body.s("verificationCode"), "REAUTH", ctx.accountId)
            newProof(ctx, c.body.s("purpose"))
        }
        on("POST", "auth/identities/(phone|email)/verification-challenges") { c, _ ->
            val ctx = Ctx(c)
            val (type, identifier) = identity(c.body)
            if (store.accountBy(type, identifier) != null || ctx.account.objects("identities").any { it.s("type") == type }) {
                throw ApiError(409, "AUTH_COMPLETION_CONFLICT")
            }
            challenge("BIND", type, identifier, ctx.accountId)
        }
        on("POST", "auth/identities/verification-challenges/{id}/complete") { c, g ->
            val ctx = Ctx(c)
            val ch = verify(g[0], c.body.s("verificationCode"), "BIND", ctx.accountId)
            ctx.account.getJSONArray("identities").put(json("type" to ch.s("type"), "identifier" to ch.s("identifier"), "verifiedAt" to now().toString()))
            json()
        }
        on("POST", "auth/identities/(phone|email)/replacement-operations") { c, g ->
            val ctx = Ctx(c)
            val type = g[0].uppercase()
            val current = ctx.account.objects("identities").firstOrNull { it.s("type") == type } ?: throw ApiError(400, "VALIDATION_FAILED")
            val opId = uuid()
            store.put("operations", opId, json("operationId" to opId, "accountId" to ctx.accountId, "type" to type))
            challenge("REPLACE_CURRENT", type, current.s("identifier"), ctx.accountId, json("operationId" to opId))
                .put("authIdentityChangeOperationId", opId)
        }
        on("POST", "auth/identities/(phone|email)/replacement-operations/{op}/replacement-verification-challenges") { c, g ->
            val ctx = Ctx(c)
            val op = store.get("operations", g[1])?.takeIf { it.s("accountId") == ctx.accountId } ?: throw ApiError(404, "RESOURCE_NOT_FOUND")
            val current = verify(c.body.s("currentVerificationChallengeId"), c.body.s("currentVerificationCode"), "REPLACE_CURRENT", ctx.accountId)
            if (current.s("operationId") != op.s("operationId")) throw ApiError(400, "VERIFICATION_CHALLENGE_INVALID")
            val (type, identifier) = identity(c.body, "newPhoneNumber", "newEmail")
            if (store.accountBy(type, identifier) != null) throw ApiError(409, "AUTH_COMPLETION_CONFLICT")
            challenge("REPLACE_NEW", type, identifier, ctx.accountId, json("operationId" to op.s("operationId")))
        }
        on("POST", "auth/identities/replacement-operations/{op}/complete") { c, g ->
            val ctx = Ctx(c)
            val ch = verify(c.body.s("replacementVerificationChallengeId"), c.body.s("replacementVerificationCode"), "REPLACE_NEW", ctx.accountId)
            if (ch.s("operationId") != g[0]) throw ApiError(400, "VERIFICATION_CHALLENGE_INVALID")
            ctx.account.objects("identities").firstOrNull { it.s("type") == ch.s("type") }
                ?.put("identifier", ch.s("identifier"))?.put("verifiedAt", now().toString())
            json()
        }

        // Account and family
        on("GET", "account/context") { c, _ -> Ctx(c).context() }
        on("GET", "account/family/loss-notice") { c, _ ->
            val ctx = Ctx(c)
            store.all("lossNotices").firstOrNull { it.s("accountId") == ctx.accountId && it.isNull("acknowledgedAt") }?.let(store::out) ?: json()
        }
        on("POST", "account/family/loss-notice/acknowledge") { c, _ ->
            val ctx = Ctx(c)
            val notice = store.get("lossNotices", c.body.s("familyMembershipLossNoticeId"))?.takeIf { it.s("accountId") == ctx.accountId }
                ?: throw ApiError(404, "RESOURCE_NOT_FOUND")
            notice.put("acknowledgedAt", now().toString())
            json("familyMembershipLossNoticeId" to notice.s("familyMembershipLossNoticeId"))
        }
        on("GET", "account/family/devices") { c, _ ->
            val ctx = Ctx(c)
            val family = ctx.family()
            json("devices" to JSONArray(store.bindings(family.s("familyId")).map {
                json(
                    "deviceBindingId" to it.s("deviceBindingId"), "deviceRole" to it.s("deviceRole"), "accountId" to it.s("accountId"),
                    "replacesCallerQuota" to (it.s("accountId") == ctx.accountId && it.s("deviceRole") == "PARENT"),
                    "deviceName" to it.s("deviceName"), "displayName" to it.s("displayName"), "hardwareModel" to it.s("hardwareModel"),
                    "isCurrentDevice" to (it.s("accountId") == ctx.accountId && it.s("deviceId") == ctx.session.s("deviceId")),
                    "lastSeenAt" to it.s("lastSeenAt"),
                )
            }))
        }
        on("GET", "account/family/members") { c, _ ->
            val ctx = Ctx(c)
            json("items" to JSONArray(store.members(ctx.family().s("familyId")).map { m ->
                val identity = store.account(m.s("accountId"))?.objects("identities")?.firstOrNull()
                json(
                    "familyMembershipId" to m.s("familyMembershipId"), "accountId" to m.s("accountId"), "role" to m.s("role"),
                    "status" to m.s("status"), "displayName" to identity?.s("identifier"), "joinedAt" to m.s("joinedAt"),
                    "isCurrentAccount" to (m.s("accountId") == ctx.accountId),
                )
            }))
        }
        on("POST", "account/family/bootstrap") { c, _ ->
            val ctx = Ctx(c)
            val existing = ctx.membership?.let { store.get("families", it.s("familyId")) }
            if (existing != null) {
                if (existing.s("localFamilyId") != c.body.s("localFamilyId")) throw ApiError(409, "ACCOUNT_ALREADY_HAS_FAMILY")
            } else {
                if (c.body.s("displayName").isBlank()) throw ApiError(400, "VALIDATION_FAILED")
                val familyId = uuid()
                store.put("families", familyId, json(
                    "familyId" to familyId, "localFamilyId" to c.body.s("localFamilyId"), "displayName" to c.body.s("displayName").trim(),
                    "billingState" to "FREE", "entitlementRevision" to 1, "expiresAt" to null, "graceEndsAt" to null,
                    "timeZoneIdentifier" to ZoneId.systemDefault().id, "createdAt" to now().toString(),
                ))
                val membershipId = uuid()
                store.put("memberships", membershipId, json(
                    "familyMembershipId" to membershipId, "familyId" to familyId, "accountId" to ctx.accountId,
                    "role" to "OWNER", "status" to "ACTIVE", "joinedAt" to now().toString(),
                ))
            }
            ctx.context()
        }
        on("PATCH", "account/family/device-binding") { c, _ ->
            val ctx = Ctx(c)
            val family = ctx.family(c.body.s("familyId"))
            val familyId = family.s("familyId")
            val deviceId = ctx.session.s("deviceId")
            if (c.body.s("deviceRole") != "PARENT" || deviceId.isEmpty()) throw ApiError(400, "VALIDATION_FAILED")
            if (store.binding(ctx.accountId, deviceId, familyId) == null) {
                if (store.all("bindings").any { it.s("deviceId") == deviceId && it.isNull("revokedAt") && it.s("accountId") != ctx.accountId }) {
                    throw ApiError(409, "DEVICE_BINDING_CONFLICT")
                }
                val mine = store.bindings(familyId).filter { it.s("accountId") == ctx.accountId && it.s("deviceRole") == "PARENT" }
                if (mine.size >= store.limits(family).getInt("parentDeviceLimit")) {
                    val replaced = mine.firstOrNull { it.s("deviceBindingId") == c.body.s("replacedDeviceBindingId") }
                        ?: throw ApiError(409, "DEVICE_QUOTA_REACHED")
                    revokeBinding(replaced, "DEVICE_REPLACED")
                }
                val device = ctx.session.optJSONObject("device") ?: JSONObject()
                val id = uuid()
                store.put("bindings", id, json(
                    "deviceBindingId" to id, "familyId" to familyId, "accountId" to ctx.accountId, "deviceId" to deviceId,
                    "deviceRole" to "PARENT", "deviceName" to device.s("displayName"), "displayName" to device.s("displayName"),
                    "hardwareModel" to device.s("displayName"), "appVersion" to device.s("appVersion"),
                    "boundAt" to now().toString(), "lastSeenAt" to now().toString(), "revokedAt" to null,
                ))
                store.listener(familyId, true)
            }
            ctx.context()
        }
        on("PATCH", "account/family/display-name") { c, _ ->
            val ctx = Ctx(c)
            val family = ctx.family()
            if (ctx.membership?.s("role") != "OWNER") throw ApiError(403, "FORBIDDEN")
            val name = c.body.s("displayName").trim()
            if (name.isEmpty() || name.length > 40) throw ApiError(400, "VALIDATION_FAILED")
            family.put("displayName", name)
            store.listener(family.s("familyId"), true)
            json("accountId" to ctx.accountId, "serviceRegion" to REGION, "family" to store.familyOut(family))
        }
        on("DELETE", "account/family/devices/{id}") { c, g ->
            val ctx = Ctx(c)
            val binding = store.bindings(ctx.family().s("familyId")).firstOrNull { it.s("deviceBindingId") == g[0] }
                ?: throw ApiError(404, "RESOURCE_NOT_FOUND")
            if (binding.s("accountId") != ctx.accountId && ctx.membership?.s("role") != "OWNER") throw ApiError(403, "FORBIDDEN")
            revokeBinding(binding, "DEVICE_REVOKED")
            json()
        }
        on("DELETE", "account/family/members/{id}") { c, g ->
            val ctx = Ctx(c)
            val family = ctx.owner()
            val member = store.members(family.s("familyId")).firstOrNull { it.s("familyMembershipId") == g[0] }
                ?: throw ApiError(404, "RESOURCE_NOT_FOUND")
            if (member.s("role") == "OWNER") throw ApiError(409, "FAMILY_MEMBERSHIP_CONFLICT")
            endMembership(member, "REMOVED", "MEMBER_REMOVED")
            json()
        }
        on("POST", "account/family/leave") { c, _ ->
            val ctx = Ctx(c)
            ctx.family()
            val membership = ctx.membership!!
            if (membership.s("role") == "OWNER") throw ApiError(409, "FAMILY_MEMBERSHIP_CONFLICT")
            endMembership(membership, "LEFT", null)
            json()
        }
        on("POST", "account/family/dissolve") { c, _ ->
            val ctx = Ctx(c)
            val family = ctx.owner()
            proof(ctx, c.body.s("reauthenticationProofToken"))
            dissolve(family)
            json()
        }
        on("POST", "account/family/downgrade") { c, _ ->
            val ctx = Ctx(c)
            val family = ctx.owner()
            if (c.body.s("familyId") != family.s("familyId")) throw ApiError(403, "FORBIDDEN")
            if (family.s("billingState") != "DOWNGRADE_PENDING" || c.body.optInt("expectedRevision") != family.optInt("entitlementRevision", 1)) {
                throw ApiError(409, "DOWNGRADE_REVISION_CONFLICT")
            }
            val familyId = family.s("familyId")
            val keptChild = c.body.s("retainedChildId")
            val keptTasks = c.body.optJSONArray("retainedTaskIds")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()
            store.live("children", familyId).filter { keptChild.isNotEmpty() && it.s("childId") != keptChild }
                .forEach { store.save("children", it.put("entitlementAccess", "LOCKED"), true) }
            store.live("tasks", familyId).filter { it.s("taskId") !in keptTasks && it.optBoolean("isActive", true) }
                .forEach { store.save("tasks", it.put("isActive", false)) }
            c.body.objects("scheduleAdjustments").forEach { a ->
                store.get("tasks", a.s("taskId"))?.takeIf { it.s("familyId") == familyId }?.let { t ->
                    listOf("isActive", "repeatType", "repeatDays").forEach { k -> if (a.has(k)) t.put(k, a.opt(k)) }
                    store.save("tasks", t)
                }
            }
            val keptDevice = c.body.s("retainedDeviceBindingId")
            store.bindings(familyId).filter { it.s("deviceRole") == "PARENT" && keptDevice.isNotEmpty() && it.s("deviceBindingId") != keptDevice && it.s("accountId") == ctx.accountId }
                .forEach { revokeBinding(it, "DEVICE_REMOVED_BY_DOWNGRADE") }
            family.put("billingState", "FREE").put("expiresAt", JSONObject.NULL).put("graceEndsAt", JSONObject.NULL)
                .put("entitlementRevision", family.optInt("entitlementRevision", 1) + 1)
            store.listener(familyId, true)
            json()
        }
        on("POST", "account/family/children") { c, _ ->
            val ctx = Ctx(c)
            val family = ctx.writer(c.body.s("familyId"))
            val familyId = family.s("familyId")
            val childId = c.body.s("childId")
            val existing = store.get("children", childId)
            if (existing != null) {
                if (existing.s("familyId") != familyId) throw ApiError(409, "VALIDATION_FAILED")
                return@on store.out(existing)
            }
            if (runCatching { java.util.UUID.fromString(childId).toString() != childId }.getOrDefault(true) || c.body.s("displayName").isBlank()) {
                throw ApiError(400, "VALIDATION_FAILED")
            }
            if (store.live("children", familyId).size >= store.limits(family).getInt("childLimit")) throw ApiError(403, "CHILD_LIMIT_REACHED")
            val child = store.save("children", json(
                "childId" to childId, "familyId" to familyId, "displayName" to c.body.s("displayName").trim(),
                "avatarSymbol" to c.body.s("avatarSymbol").ifEmpty { "avatar_builtin_01" }, "avatarMediaAssetId" to null,
                "entitlementAccess" to "FULL",
            ), true)
            store.save("timeWallets", json("childId" to childId, "familyId" to familyId, "balanceSeconds" to 0, "projectedAt" to now().toString()))
            store.save("childEntertainmentPolicies", json(
                "childEntertainmentPolicyId" to uuid(), "childId" to childId, "familyId" to familyId,
                "dailyLimitEnabled" to true, "windowEnabled" to false, "allowedWindowStartMinutes" to 480,
                "allowedWindowEndMinutes" to 1260, "bufferMinutes" to 0,
                "mondayLimitMinutes" to 60, "tuesdayLimitMinutes" to 60, "wednesdayLimitMinutes" to 60, "thursdayLimitMinutes" to 60,
                "fridayLimitMinutes" to 60, "saturdayLimitMinutes" to 90, "sundayLimitMinutes" to 90,
            ))
            store.out(child)
        }
        on("DELETE", "account/family/children/{id}") { c, g ->
            val ctx = Ctx(c)
            val family = ctx.family()
            ctx.writer(family.s("familyId"))
            val child = childOf(family.s("familyId"), g[0])
            proof(ctx, c.body.s("reauthenticationProofToken"))
            if (store.live("children", family.s("familyId")).size < 2) throw ApiError(409, "LAST_CHILD_CANNOT_DELETE")
            store.save("children", child.put("deletedAt", now().toString()), true)
            json()
        }
        on("POST", "account/deletion") { c, _ ->
            val ctx = Ctx(c)
            proof(ctx, c.body.s("reauthenticationProofToken"))
            ctx.membership?.let { m ->
                if (m.s("role") == "OWNER") dissolve(ctx.family()) else endMembership(m, "LEFT", null)
            }
            ctx.account.put("status", "DELETED")
            store.all("sessions").filter { it.s("accountId") == ctx.accountId }.forEach { it.put("endedAt", now().toString()) }
            json()
        }
        on("PUT", "account/push-registration") { c, _ ->
            val ctx = Ctx(c)
            val id = ctx.session.s("deviceId").ifEmpty { ctx.session.s("authSessionId") }
            store.put("pushRegistrations", id, json(
                "pushRegistrationId" to id, "accountId" to ctx.accountId, "deviceId" to ctx.session.s("deviceId"),
                "platform" to c.body.s("platform"), "provider" to c.body.s("provider"), "environment" to c.body.s("environment"),
                "token" to c.body.s("token"), "registeredAt" to now().toString(),
            )).let(store::out)
        }
        on("DELETE", "account/push-registration/current") { c, _ ->
            val ctx = Ctx(c)
            store.table("pushRegistrations").remove(ctx.session.s("deviceId").ifEmpty { ctx.session.s("authSessionId") })
            json()
        }

        // Invites
        on("POST", "account/family/invites") { c, _ ->
            val ctx = Ctx(c)
            val family = ctx.owner()
            val limit = store.limits(family).getInt("parentLimit")
            if (limit < 2) throw ApiError(403, "ENTITLEMENT_REQUIRED")
            if (store.members(family.s("familyId")).size >= limit) throw ApiError(409, "FAMILY_PARENT_LIMIT_REACHED")
            activeInvite(family.s("familyId"))?.put("status", "REVOKED")
            val id = uuid()
            invitePreview(store.put("invites", id, json(
                "familyInviteId" to id, "familyId" to family.s("familyId"), "status" to "ACTIVE", "inviteCode" to inviteCode(),
                "publicToken" to token().take(43), "createdBy" to ctx.accountId, "expiresAt" to now().plus(Duration.ofHours(24)).toString(),
            )))
        }
        on("GET", "account/family/invites/active") { c, _ ->
            val family = Ctx(c).family()
            val invite = activeInvite(family.s("familyId")) ?: throw ApiError(404, "FAMILY_INVITE_NOT_FOUND")
            invitePreview(invite).also { if (it.s("status") == "EXPIRED") throw ApiError(404, "FAMILY_INVITE_EXPIRED") }
        }
        on("DELETE", "account/family/invites/active") { c, _ ->
            val family = Ctx(c).owner()
            (activeInvite(family.s("familyId")) ?: throw ApiError(404, "FAMILY_INVITE_NOT_FOUND")).put("status", "REVOKED")
            json()
        }
        on("GET", "family-invites/{token}") { _, g -> invitePreview(inviteFor(json("publicToken" to g[0]))) }
        on("POST", "account/family/invites/resolve") { c, _ -> Ctx(c); invitePreview(inviteFor(c.body)) }
        on("POST", "account/family/invites/accept") { c, _ ->
            val ctx = Ctx(c)
            val invite = inviteFor(c.body)
            when (invitePreview(invite).s("status")) {
                "ACTIVE" -> Unit
                "REVOKED" -> throw ApiError(409, "FAMILY_INVITE_REVOKED")
                "USED" -> throw ApiError(409, "FAMILY_INVITE_USED")
                else -> throw ApiError(409, "FAMILY_INVITE_EXPIRED")
            }
            if (ctx.membership != null) throw ApiError(409, "ACCOUNT_ALREADY_HAS_FAMILY")
            val family = store.get("families", invite.s("familyId"))!!
            if (store.members(family.s("familyId")).size >= store.limits(family).getInt("parentLimit")) throw ApiError(409, "FAMILY_PARENT_LIMIT_REACHED")
            val id = uuid()
            store.put("memberships", id, json(
                "familyMembershipId" to id, "familyId" to family.s("familyId"), "accountId" to ctx.accountId,
                "role" to "PARENT", "status" to "ACTIVE", "joinedAt" to now().toString(),
            ))
            invite.put("status", "USED").put("usedBy", ctx.accountId)
            store.listener(family.s("familyId"), true)
            ctx.context()
        }

        // Media
        on("POST", "families/{f}/media-assets/upload-authorizations") { c, g ->
            val family = Ctx(c).writer(g[0])
            val id = c.body.s("mediaAssetId")
            if (store.get("mediaAssets", id)?.s("uploadStatus") == "UPLOADED") throw ApiError(409, "VALIDATION_FAILED")
            store.save("mediaAssets", json(
                "mediaAssetId" to id, "familyId" to family.s("familyId"), "childId" to c.body.opt("childId"),
                "purpose" to c.body.s("purpose"), "mediaType" to c.body.s("mediaType"), "mimeType" to c.body.s("mimeType"),
                "byteSize" to c.body.optLong("byteSize"), "width" to c.body.opt("width"), "height" to c.body.opt("height"),
                "checksum" to c.body.opt("checksum"), "uploadStatus" to "PENDING", "validationStatus" to "PENDING",
                "deletionStatus" to "NOT_REQUESTED",
            ))
            val upload = token()
            val expiresAt = now().plus(Duration.ofMinutes(15)).toString()
            store.put("uploads", upload, json("mediaAssetId" to id, "expiresAt" to expiresAt))
            json(
                "mediaAssetId" to id, "uploadUrl" to "${mediaBase()}/media/upload/$upload", "uploadMethod" to "PUT",
                "uploadHeaders" to json("Content-Type" to c.body.s("mimeType")), "expiresAt" to expiresAt,
            )
        }
        on("POST", "families/{f}/media-assets/{id}/upload-completion") { c, g ->
            Ctx(c).writer(g[0])
            val asset = asset(g[0], g[1])
            if (asset.s("uploadStatus") != "UPLOADED") {
                if (!store.bytes.containsKey(g[1])) throw ApiError(409, "MEDIA_UPLOAD_INCOMPLETE")
                store.save("mediaAssets", asset.put("uploadStatus", "UPLOADED").put("validationStatus", "VALID"))
            }
            store.out(asset)
        }
        on("POST", "families/{f}/media-assets/{id}/download-authorizations") { c, g ->
            Ctx(c).family(g[0])
            uploaded(g[0], g[1])
            val download = token()
            val expiresAt = now().plus(Duration.ofMinutes(10)).toString()
            store.put("downloads", download, json("mediaAssetId" to g[1], "expiresAt" to expiresAt))
            json("mediaAssetId" to g[1], "downloadUrl" to "${mediaBase()}/media/download/$download", "expiresAt" to expiresAt)
        }
        on("PUT", "families/{f}/children/{c}/avatar") { c, g ->
            Ctx(c).writer(g[0])
            val child = childOf(g[0], g[1])
            val asset = uploaded(g[0], c.body.s("mediaAssetId"))
            if (asset.s("purpose") != "CHILD_AVATAR") throw ApiError(400, "VALIDATION_FAILED")
            store.out(store.save("children", child.put("avatarMediaAssetId", asset.s("mediaAssetId")), true))
        }
        on("DELETE", "families/{f}/children/{c}/avatar") { c, g ->
            Ctx(c).writer(g[0])
            val child = childOf(g[0], g[1])
            store.out(store.save("children", child.put("avatarMediaAssetId", JSONObject.NULL)
                .put("avatarSymbol", c.body.s("avatarSymbol").ifEmpty { child.s("avatarSymbol") }), true))
        }
        on("PUT", "families/{f}/reward-plans/{p}/main-image") { c, g ->
            Ctx(c).writer(g[0])
            val plan = store.get("familyRewardPlans", g[1])?.takeIf { it.s("familyId") == g[0] && it.isNull("deletedAt") }
                ?: throw ApiError(404, "RESOURCE_NOT_FOUND")
            val asset = uploaded(g[0], c.body.s("mediaAssetId"))
            store.out(store.save("familyRewardPlans", plan.put("imageMediaAssetId", asset.s("mediaAssetId"))))
                .put("mainImageMediaAssetId", asset.s("mediaAssetId"))
        }

        // Sync
        on("POST", "sync/bootstrap") { c, _ ->
            val family = Ctx(c).family(c.body.s("familyId"))
            c.body.s("timeZoneIdentifier").takeIf { runCatching { ZoneId.of(it) }.isSuccess }?.let { family.put("timeZoneIdentifier", it) }
            val cursor = store.cursor
            page(family, store.keys.keys.flatMap { type -> store.live(type, family.s("familyId")).map { type to it } }, true)
                .put("cursor", cursor.toString())
        }
        on("POST", "sync/changes") { c, _ ->
            val family = Ctx(c).family(c.body.s("familyId"))
            val after = c.body.s("cursor").toLongOrNull() ?: 0L
            val changed = store.keys.keys.flatMap { type ->
                store.all(type).filter { it.s("familyId") == family.s("familyId") && it.optLong("_seq") > after }.map { type to it }
            }.sortedBy { it.second.optLong("_seq") }
            val slice = changed.take(500)
            val more = changed.size > slice.size
            page(family, slice, false).put("hasMore", more)
                .put("nextCursor", (if (more) slice.last().second.optLong("_seq") else maxOf(after, store.cursor)).toString())
        }
        on("POST", "sync/mutations") { c, _ ->
            val ctx = Ctx(c)
            val b = c.body
            store.get("mutations", b.s("mutationId"))?.takeIf { it.s("accountId") == ctx.accountId }?.let { return@on it.getJSONObject("ack") }
            val family = ctx.writer(b.s("familyId"))
            if (b.s("serviceRegion") != REGION) throw ApiError(409, "SERVICE_REGION_MISMATCH")
            val type = b.s("entityType")
            val operation = b.s("operation")
            if (operation !in setOf("UPSERT", "DELETE")) throw ApiError(400, "VALIDATION_FAILED")
            val payload = b.optJSONObject("payload") ?: JSONObject()
            val base = if (b.has("baseRevision")) b.optInt("baseRevision") else null
            val entity = if (type == "REVIEW_RESULT") review(family, b.s("entityId"), payload)
            else upsert(family, mutationTables[type] ?: throw ApiError(400, "VALIDATION_FAILED"), b.s("entityId"), operation, payload, base)
            val ack = json(
                "mutationId" to b.s("mutationId"), "entityType" to type, "entityId" to b.s("entityId"), "operation" to operation,
                "revision" to entity.optInt("revision"), "entity" to store.out(entity),
            )
            store.put("mutations", b.s("mutationId"), json("accountId" to ctx.accountId, "ack" to ack))
            ack
        }
        on("POST", "sync/archive") { c, _ -> archive(Ctx(c).family(c.body.s("familyId")), c.body) }
    }
}
