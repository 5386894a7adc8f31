// Stand-in for the family backend (api.parent-app.example / api-cn.family-sync.example), which no
// one can have here: the in-memory store of entities by type, plus the derived values it answers with.
package stubs.backend

import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ApiError(val status: Int, val code: String, val details: JSONObject = JSONObject()) : RuntimeException(code)

const val REGION = "mainlandChina"

fun json(vararg pairs: Pair<String, Any?>): JSONObject =
    JSONObject().apply { pairs.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }

/** String value, "" for a missing key or JSON null (org.json flavours differ there). */
fun JSONObject.s(key: String): String = if (isNull(key)) "" else optString(key)

fun JSONObject.objects(key: String): List<JSONObject> =
    optJSONArray(key)?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }.orEmpty()

fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.MILLIS)
fun uuid(): String = UUID.randomUUID().toString()

private val random = SecureRandom()
fun token(): String = ByteArray(32).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
fun digits(n: Int): String = (1..n).map { random.nextInt(10) }.joinToString("")
fun inviteCode(): String = (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("")

class Store {
    /** Key field of every collection the app syncs; the table name is the protocol's collection name. */
    val keys = mapOf(
        "children" to "childId", "tasks" to "taskId", "orderScopes" to "taskOrderScopeId",
        "taskCompletions" to "completionId", "reviewResults" to "reviewResultId", "timeWallets" to "childId",
        "taskEvidence" to "taskEvidenceId", "mediaAssets" to "mediaAssetId",
        "growthGoalSchedules" to "growthGoalScheduleId", "growthDayFacts" to "growthDayFactId",
        "growthPeriodRecords" to "growthPeriodRecordId", "familyRewardPlans" to "familyRewardPlanId",
        "familyRewardRecords" to "familyRewardRecordId", "rewardExecutions" to "rewardExecutionId",
        "walletTransactions" to "timeWalletTransactionId", "walletExpirations" to "walletExpirationId",
        "entertainmentSessions" to "entertainmentSessionId",
        "childEntertainmentPolicies" to "childEntertainmentPolicyId", "deviceStatusSummaries" to "deviceId",
    )
    val topLevel = setOf("children", "tasks", "orderScopes", "taskCompletions", "reviewResults", "timeWallets")

    private var seq = 0L
    val tables = HashMap<String, LinkedHashMap<String, JSONObject>>()
    val bytes = HashMap<String, ByteArray>()
    /** Called with (familyId, contextChanged) after each change of a family's data. */
    var listener: (String, Boolean) -> Unit = { _, _ -> }

    fun table(type: String) = tables.getOrPut(type) { LinkedHashMap() }
    fun get(type: String, id: String?): JSONObject? = id?.let { table(type)[it] }
    fun all(type: String): List<JSONObject> = table(type).values.toList()
    val cursor: Long get() = seq

    fun put(type: String, id: String, entity: JSONObject): JSONObject {
        entity.put("_seq", ++seq)
        table(type)[id] = entity
        return entity
    }

    /** Writes a synced entity: next revision, region, timestamps; then tells the family's streams. */
    fun save(type: String, entity: JSONObject, context: Boolean = false): JSONObject {
        val id = entity.s(keys.getValue(type))
        val old = get(type, id)
        val at = now().toString()
        entity.put("revision", (old?.optInt("revision") ?: 0) + 1).put("serviceRegion", REGION).put("updatedAt", at)
        if (!entity.has("createdAt")) entity.put("createdAt", old?.opt("createdAt") ?: at)
        if (!entity.has("deletedAt")) entity.put("deletedAt", JSONObject.NULL)
        put(type, id, entity)
        listener(entity.s("familyId"), context)
        return entity
    }

    fun live(type: String, familyId: String, filter: (JSONObject) -> Boolean = { true }) =
        all(type).filter { it.s("familyId") == familyId && it.isNull("deletedAt") && filter(it) }

    // ---- accounts, families, entitlement ----

    fun account(id: String) = get("accounts", id)
    fun accountBy(type: String, identifier: String) = all("accounts").firstOrNull { a ->
        a.s("status") == "ACTIVE" && a.objects("identities").any { it.s("type") == type && it.s("identifier") == identifier }
    }

    fun membership(accountId: String) =
        all("memberships").firstOrNull { it.s("accountId") == accountId && it.s("status") == "ACTIVE" }

    fun members(familyId: String) = all("memberships").filter { it.s("familyId") == familyId && it.s("status") == "ACTIVE" }

    fun binding(accountId: String, deviceId: String, familyId: String) = all("bindings").firstOrNull {
        it.s("accountId") == accountId && it.s("deviceId") == deviceId && it.s("familyId") == familyId && it.isNull("revokedAt")
    }

    fun bindings(familyId: String) = all("bindings").filter { it.s("familyId") == familyId && it.isNull("revokedAt") }

    fun paid(family: JSONObject) = family.s("billingState") in setOf("PAID", "BILLING_GRACE")

    fun limits(family: JSONObject) = if (paid(family)) {
        json("childLimit" to 5, "parentLimit" to 2, "parentDeviceLimit" to 2, "libraryLimit" to 100, "dailyScheduleLimit" to 20)
    } else {
        json("childLimit" to 3, "parentLimit" to 2, "parentDeviceLimit" to 1, "libraryLimit" to 10, "dailyScheduleLimit" to 5)
    }

    fun entitlement(family: JSONObject) = json(
        "billingState" to family.s("billingState"),
        "expiresAt" to family.opt("expiresAt"),
        "graceEndsAt" to family.opt("graceEndsAt"),
        "revision" to family.optInt("entitlementRevision", 1),
        "accessLevel" to if (paid(family)) "FULL" else "FREE",
        "autoRenewState" to "OFF",
        "capabilities" to json(
            "mutationsPaused" to (family.s("billingState") == "DOWNGRADE_PENDING"),
            "secondParentWrites" to paid(family),
            "limits" to limits(family),
        ),
    )

    fun familyOut(family: JSONObject) =
        json("familyId" to family.s("familyId"), "serviceRegion" to REGION, "displayName" to family.s("displayName"))

    /** What GET account/context answers for this account on the session's device. */
    fun context(account: JSONObject, session: JSONObject): JSONObject {
        val membership = membership(account.s("accountId"))
        val family = membership?.let { get("families", it.s("familyId")) }
        val binding = family?.let { binding(account.s("accountId"), session.s("deviceId"), it.s("familyId")) }
        return json(
            "accountId" to account.s("accountId"),
            "serviceRegion" to REGION,
            "hasFamily" to (family != null),
            "hasPassword" to account.s("password").isNotEmpty(),
            "remoteReviewRemaining" to null,
            "identities" to JSONArray(account.objects("identities")),
            "deviceBinding" to (binding?.let {
                json("isBound" to true, "deviceRole" to it.s("deviceRole"), "familyId" to it.s("familyId"), "deviceBindingId" to it.s("deviceBindingId"))
            } ?: json("isBound" to false)),
        ).apply {
            if (family != null) put(
                "family",
                familyOut(family)
                    .put("accessLevel", if (paid(family)) "FULL" else "FREE")
                    .put("membership", json("familyMembershipId" to membership.s("familyMembershipId"), "role" to membership.s("role"), "status" to "ACTIVE"))
                    .put("entitlement", entitlement(family))
                    .put("children", JSONArray(live("children", family.s("familyId")).map(::out))),
            )
        }
    }

    fun zone(family: JSONObject): ZoneId = runCatching { ZoneId.of(family.s("timeZoneIdentifier")) }.getOrDefault(ZoneId.systemDefault())

    // ---- reviews and growth ----

    /** Minutes a completion has earned: approved (or auto-approved) and not revoked. */
    fun earnedMinutes(completion: JSONObject): Int {
        val review = all("reviewResults").firstOrNull { it.s("completionId") == completion.s("completionId") }
        val approved = if (review == null) completion.s("reviewModeSnapshot") == "AUTO_APPROVE"
        else review.isNull("revokedAt") && review.s("decision") in setOf("APPROVED", "AUTO_APPROVED")
        return if (approved) completion.optInt("finalRewardMinutesSnapshot", completion.optInt("rewardMinutesSnapshot")) else 0
    }

    /** Credits (or with [reverse] takes back) a completion's reward to the child's wallet. */
    fun reward(family: JSONObject, completion: JSONObject, reverse: Boolean = false) {
        val familyId = family.s("familyId")
        val childId = completion.s("childId")
        val at = now()
        val dateKey = LocalDate.ofInstant(at, zone(family)).toString()
        val execution = all("rewardExecutions").firstOrNull { it.s("completionId") == completion.s("completionId") }
        val minutes = completion.optInt("finalRewardMinutesSnapshot")
        if (reverse) {
            if (execution == null || execution.s("status") != "APPLIED") return
            save("rewardExecutions", execution.put("status", "REVERSED"))
        } else {
            save("rewardExecutions", json(
                "rewardExecutionId" to uuid(), "familyId" to familyId, "childId" to childId,
                "completionId" to completion.s("completionId"), "sourceIdentity" to "reward:${completion.s("completionId")}",
                "status" to "APPLIED", "rewardMinutes" to minutes, "executedAt" to at.toString(),
                "activationTimeZoneIdentifier" to zone(family).id,
            ))
        }
        val amount = minutes * 60L * (if (reverse) -1 else 1)
        val wallet = get("timeWallets", childId) ?: json("childId" to childId, "familyId" to familyId, "balanceSeconds" to 0)
        save("timeWallets", wallet.put("balanceSeconds", wallet.optLong("balanceSeconds") + amount).put("projectedAt", at.toString()))
        save("walletTransactions", json(
            "timeWalletTransactionId" to uuid(), "familyId" to familyId, "childId" to childId,
            "transactionType" to if (reverse) "TASK_REWARD_REVERSAL_DEBIT" else "TASK_REWARD_CREDIT",
            "sourceId" to (all("rewardExecutions").first { it.s("completionId") == completion.s("completionId") }.s("rewardExecutionId")),
            "amountSeconds" to amount, "occurredAt" to at.toString(), "attributionDateKey" to dateKey,
        ))
    }

    private fun goal(familyId: String, childId: String, type: String, date: LocalDate, zone: ZoneId, fallback: Int) =
        live("growthGoalSchedules", familyId) { it.s("childId") == childId && it.s("goalType") == type }
            .filter { g ->
                val from = LocalDate.ofInstant(Instant.parse(g.s("effectiveFrom")), zone)
                from <= date && (g.s("effectiveTo").isEmpty() || LocalDate.ofInstant(Instant.parse(g.s("effectiveTo")), zone) > date)
            }
            .maxByOrNull { it.s("effectiveFrom") }?.optInt("value") ?: fallback

    /** Recomputes a child's growth days, period records and unlocked reward records from its completions. */
    fun growth(family: JSONObject, childId: String) {
        val familyId = family.s("familyId")
        val zone = zone(family)
        val earned = live("taskCompletions", familyId) { it.s("childId") == childId }
            .groupBy { it.s("dateKey") }.mapValues { (_, list) -> list.sumOf { earnedMinutes(it) } }
        for ((dateKey, minutes) in earned) {
            val date = LocalDate.parse(dateKey)
            val target = goal(familyId, childId, "DAILY_MINUTES", date, zone, 20)
            val fact = all("growthDayFacts").firstOrNull { it.s("childId") == childId && it.s("dateKey") == dateKey }
                ?: json("growthDayFactId" to uuid(), "familyId" to familyId, "childId" to childId, "dateKey" to dateKey)
            if (fact.optInt("earnedSeconds", -1) == minutes * 60 && fact.optInt("goalMinutes") == target) continue
            save("growthDayFacts", fact.put("earnedSeconds", minutes * 60).put("goalMinutes", target).put("achieved", minutes >= target))
        }
        val achieved = all("growthDayFacts").filter { it.s("childId") == childId && it.optBoolean("achieved") }
            .map { LocalDate.parse(it.s("dateKey")) }
        val starts = earned.keys.map(LocalDate::parse).flatMap { d ->
            listOf("WEEKLY" to d.minusDays(d.dayOfWeek.value - 1L), "MONTHLY" to d.withDayOfMonth(1))
        }.toSet()
        for ((type, start) in starts) {
            val end = if (type == "WEEKLY") start.plusWeeks(1) else start.plusMonths(1)
            val days = achieved.count { it >= start && it < end }
            val target = goal(familyId, childId, if (type == "WEEKLY") "WEEKLY_DAYS" else "MONTHLY_DAYS", end.minusDays(1), zone, if (type == "WEEKLY") 5 else 20)
            val startAt = start.atStartOfDay(zone).toInstant().toString()
            val record = all("growthPeriodRecords").firstOrNull {
                it.s("childId") == childId && it.s("periodType") == type && it.s("periodStartDate") == startAt
            } ?: json("growthPeriodRecordId" to uuid(), "familyId" to familyId, "childId" to childId, "periodType" to type,
                "periodStartDate" to startAt, "periodEndDate" to end.atStartOfDay(zone).toInstant().toString(), "hasEverReachedGoal" to false)
            val reached = days >= target
            if (record.has("currentGrowthDays") && record.optInt("currentGrowthDays") == days && record.optInt("targetDaysSnapshot") == target) continue
            if (reached && !record.optBoolean("hasEverReachedGoal")) record.put("hasEverReachedGoal", true).put("firstReachedAt", now().toString())
            save("growthPeriodRecords", record.put("currentGrowthDays", days).put("targetDaysSnapshot", target))
            if (!reached) continue
            val plan = live("familyRewardPlans", familyId).firstOrNull {
                it.s("childId") == childId && it.s("periodType") == type && it.optBoolean("isEnabled") &&
                    runCatching { LocalDate.ofInstant(Instant.parse(it.s("periodStartDate")), zone) == start }.getOrDefault(false)
            } ?: continue
            if (all("familyRewardRecords").any { it.s("familyRewardPlanId") == plan.s("familyRewardPlanId") && it.s("periodStartDate") == plan.s("periodStartDate") }) continue
            save("familyRewardRecords", json(
                "familyRewardRecordId" to uuid(), "familyRewardPlanId" to plan.s("familyRewardPlanId"), "familyId" to familyId,
                "childId" to childId, "periodType" to type, "periodStartDate" to plan.s("periodStartDate"),
                "periodEndDate" to plan.s("periodEndDate"), "titleSnapshot" to plan.s("title"), "noteSnapshot" to plan.opt("note"),
                "defaultArtworkKeySnapshot" to plan.opt("defaultArtworkKey"), "imageMediaAssetIdSnapshot" to plan.opt("imageMediaAssetId"),
                "coverFocusXSnapshot" to plan.opt("coverFocusX"), "coverFocusYSnapshot" to plan.opt("coverFocusY"),
                "coverZoomSnapshot" to plan.opt("coverZoom"), "targetDaysSnapshot" to target, "growthDaysAtUnlock" to days,
                "unlockedAt" to now().toString(), "status" to "UNLOCKED_PENDING_FULFILLMENT", "fulfilledAt" to null,
            ))
        }
    }

    /** A copy without the store's own fields (those starting with "_"). */
    fun out(entity: JSONObject): JSONObject = JSONObject(entity.toString()).apply {
        keys().asSequence().toList().filter { it.startsWith("_") }.forEach { remove(it) }
    }
}
