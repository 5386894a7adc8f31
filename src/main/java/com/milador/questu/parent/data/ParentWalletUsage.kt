/*
 * Works out, from the parent state's snapshot, how many seconds of entertainment a child may use
 * now and how much was used today, and separately classifies today's play status. Both functions
 * keep only records for the child, the family and the mainlandChina region. Each session id is
 * collapsed to one record, with a conflict record taking precedence. Debits from conflicted
 * sessions are dropped, and any missing array or malformed field gives null instead of a guess.
 * Wallet usage combines the newest wallet balance, today's ledger debits, session time not yet
 * debited, the window cutoff and any daily limit, and returns the smallest allowance.
 */
package com.milador.questu.parent.data

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import org.json.JSONObject

data class ParentWalletUsage(val availableSeconds: Int, val todayUsedSeconds: Int, val hasUnpostedEstimate: Boolean) {
    /**
     * Minutes are floored: 119 seconds shows as 1 minute.
     */
    val availableMinutes: Int get() = availableSeconds / 60
    val todayUsedMinutes: Int get() = todayUsedSeconds / 60
}

fun parentWalletUsage(
    state: ParentState,
    childId: String?,
    now: Instant = Instant.now(),
    zone: ZoneId = ZoneId.systemDefault(),
): ParentWalletUsage? {
    // No selected child, or a revoked state, gives no figures at all.
    if (childId == null || state.revocationReason != null) return null
    val snapshot = state.snapshot ?: return null
    // The account context's family id is used whenever it has a family object; the snapshot's
    // family is read only when it has none.
    val familyId = state.family?.str("familyId") ?: snapshot.optJSONObject("family")?.str("familyId") ?: return null
    val domain = snapshot.optJSONObject("domainEntities") ?: return null
    // All three arrays must exist, even if empty; a snapshot missing any of them gives null
    // instead of zero usage.
    if (domain.optJSONArray("walletTransactions") == null ||
        domain.optJSONArray("entertainmentSessions") == null ||
        domain.optJSONArray("childEntertainmentPolicies") == null
    ) {
        return null
    }
    // Of several scoped wallet records, the highest revision wins.
    val wallet = state.wallets
        .filter { it.parentWalletUsageScoped(childId, familyId) }
        .maxByOrNull { it.optInt("revision") }
        ?: return null
    // The balance must be numeric and projectedAt must parse, because both feed the availability
    // calculation below.
    if (wallet.opt("balanceSeconds") !is Number) return null
    val projectedAt = wallet.instant("projectedAt") ?: return null
    val sessionGroups = domain
        .objects("entertainmentSessions")
        .filter { it.parentWalletUsageScoped(childId, familyId) }
        .groupBy { it.str("entertainmentSessionId").lowercase() }
    // Records are grouped by lowercased session id, and a group's conflict record is chosen over
    // its newest revision, so a conflicted session stays marked as conflicted.
    val sessions = sessionGroups.values.map { records ->
        records.firstOrNull { it.str("conflictSessionId").isNotEmpty() } ?: records.maxByOrNull { it.optInt("revision") }!!
    }
    // One malformed session rejects the whole result; conflictSessionId and ledgerDebitSeconds
    // must be present even when null, and a non-null ledgerDebitSeconds must be numeric.
    if (sessions.any {
            it.str("entertainmentSessionId").isEmpty() ||
                it.instant("startedAt") == null ||
                !it.has("conflictSessionId") ||
                !it.has("ledgerDebitSeconds") ||
                it.opt("durationSeconds") !is Number ||
                it.opt("consumedSeconds") !is Number ||
                (!it.isNull("ledgerDebitSeconds") && it.opt("ledgerDebitSeconds") !is Number) ||
                it.str("status") !in setOf("RUNNING", "PAUSED", "COMPLETED")
        }
    ) {
        return null
    }
    // These ids are used to drop matching debits, so time from conflicted sessions is not charged.
    val conflictSessionIds = sessions
        .filter { it.str("conflictSessionId").isNotEmpty() }
        .map { it.str("entertainmentSessionId").lowercase() }
        .toSet()
    val transactions = domain
        .objects("walletTransactions")
        .filter { it.parentWalletUsageScoped(childId, familyId) }
        .filterNot { transaction ->
            transaction.str("transactionType") == "ENTERTAINMENT_DEBIT" &&
                transaction.str("sourceId").lowercase() in conflictSessionIds
        }
    if (transactions.any {
            it.opt("amountSeconds") !is Number ||
                it.instant("occurredAt") == null ||
                it.str("attributionDateKey").isEmpty()
        }
    ) {
        return null
    }

    // today and every cutoff follow the given zone, so the same instant can fall on different days
    // in different zones.
    val today = now.atZone(zone).toLocalDate()
    // ledgerDebits spans all days and only tells which sessions are already debited; usedSeconds
    // starts from debits whose attributionDateKey equals today's ISO yyyy-MM-dd text.
    val ledgerDebits = parentWalletUsageDebits(transactions)
    var usedSeconds = transactions
        .filter { it.str("attributionDateKey") == today.toString() }
        .let(::parentWalletUsageDebits).values.sum()
    // Usage of today's sessions that has not been debited from the wallet yet
    var sessionOnlySeconds = 0L
    sessions
        .filter {
            it.str("conflictSessionId").isEmpty() &&
                it.instant("startedAt")!!.atZone(zone).toLocalDate() == today
        }
        .forEach { session ->
            val sessionId = session.str("entertainmentSessionId").lowercase()
            // A session already debited in the ledger is counted there, so it is skipped to avoid
            // counting it twice.
            if (sessionId in ledgerDebits) return@forEach
            // The session's own recorded debit counts as used time, but it is not an unposted
            // estimate.
            if (!session.isNull("ledgerDebitSeconds")) {
                usedSeconds += session.optLong("ledgerDebitSeconds").coerceAtLeast(0L)
                return@forEach
            }
            val limit = session.optLong("durationSeconds").coerceAtLeast(0L)
            // A running, unpaused, unended session is estimated from elapsed time capped at its
            // duration: started 600 seconds ago with a 1800-second limit, it counts 600. Other
            // sessions use consumedSeconds, clamped to 0..limit.
            val consumed = if (session.str("status") == "RUNNING" && session.isNull("pausedAt") && session.isNull("endedAt")) {
                Duration.between(session.instant("startedAt")!!, now).seconds.coerceIn(0L, limit)
            } else {
                session.optLong("consumedSeconds").coerceIn(0L, limit)
            }
            usedSeconds += consumed
            // These estimates are also taken off the available balance later, since the wallet
            // balance does not include them yet.
            sessionOnlySeconds += consumed
        }

    val policy = domain.objects("childEntertainmentPolicies")
        .filter { it.parentWalletUsageScoped(childId, familyId) }
        .maxByOrNull { it.optInt("revision") }
    // A policy lacking either flag is rejected; with no policy at all, the window counts as
    // enabled with no daily limit.
    if (policy != null && (!policy.has("windowEnabled") || !policy.has("dailyLimitEnabled"))) return null
    val windowEnabled = policy?.optBoolean("windowEnabled", true) ?: true
    if (windowEnabled && policy != null && (
            policy.opt("allowedWindowStartMinutes") !is Number ||
                policy.opt("allowedWindowEndMinutes") !is Number
            )
    ) {
        return null
    }
    // The 540 and 1320 defaults (09:00 to 22:00) apply only without a policy, because an enabled
    // window must carry both numbers; a disabled window spans 0 to 1439 minutes.
    val startMinutes = if (windowEnabled) (policy?.optInt("allowedWindowStartMinutes", 9 * 60) ?: 9 * 60) else 0
    val endMinutes = if (windowEnabled) (policy?.optInt("allowedWindowEndMinutes", 22 * 60) ?: 22 * 60) else 23 * 60 + 59
    val balanceSeconds = wallet.optLong("balanceSeconds").coerceAtLeast(0L)
    // A credit counts as closed once now is past the window end of the local day it occurred on.
    val hasClosedCredit = transactions.any {
        it.optLong("amountSeconds") > 0L &&
            now >= parentWalletUsageCutoff(zone, endMinutes, it.instant("occurredAt")!!)
    }
    val projectionClosed = now >= parentWalletUsageCutoff(zone, endMinutes, projectedAt)
    // When a credit or the projection belongs to a closed day, availability is capped by the net
    // amounts since the start of today's open window. For example, a balance of 3600 with 1200 net
    // earned today before the cutoff gives 1200. Any unposted session estimate is then subtracted,
    // and the result is floored at 0.
    val availableSeconds = (when {
        balanceSeconds <= 0L -> 0L
        hasClosedCredit || projectionClosed ->
            minOf(
                balanceSeconds,
                transactions.filter {
                    val occurredAt = it.instant("occurredAt")!!
                    occurredAt <= now && now < parentWalletUsageCutoff(zone, endMinutes, occurredAt)
                }.sumOf { it.optLong("amountSeconds") }.coerceAtLeast(0L),
            )
        else -> balanceSeconds
    } - sessionOnlySeconds).coerceAtLeast(0L)
    // The limit is read from a weekday-named key such as mondayLimitMinutes, and a missing value
    // rejects the result: a limit of 60 minutes with 1500 seconds used leaves 2100.
    val dailyRemaining = if (policy?.optBoolean("dailyLimitEnabled") == true) {
        val day = today.dayOfWeek.name.lowercase()
        val key = "${day}LimitMinutes"
        if (policy.opt(key) !is Number) return null
        (policy.optLong(key) * 60L - usedSeconds).coerceAtLeast(0L)
    } else {
        Long.MAX_VALUE
    }
    val windowStart = today.atStartOfDay(zone).plusMinutes(startMinutes.toLong()).toInstant()
    // Before the window opens, counting starts at the window start. With a 540 to 1320 window at
    // 08:00, 46800 seconds remain, and after the cutoff none remain.
    val allowedStart = if (!windowEnabled || now >= windowStart) now else windowStart
    val windowRemaining = Duration.between(allowedStart, parentWalletUsageCutoff(zone, endMinutes, now)).seconds.coerceAtLeast(0L)
    val allowedNow = minOf(availableSeconds, minOf(dailyRemaining, windowRemaining))
    return ParentWalletUsage(
        availableSeconds = allowedNow.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt(),
        todayUsedSeconds = usedSeconds.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt(),
        hasUnpostedEstimate = sessionOnlySeconds > 0L,
    )
}

/**
 * Child and family ids compare case-insensitively, the region must match exactly, and deleted
 * records are excluded.
 */
private fun JSONObject.parentWalletUsageScoped(childId: String, familyId: String) =
    str("childId").equals(childId, ignoreCase = true) &&
        str("familyId").equals(familyId, ignoreCase = true) &&
        str("serviceRegion") == "mainlandChina" &&
        isNull("deletedAt")

// Largest debit per source, keyed by the lowercased source id (or transaction id when no source is set)
private fun parentWalletUsageDebits(transactions: List<JSONObject>): Map<String, Long> {
    val debits = mutableMapOf<String, Long>()
    transactions
        .filter { it.str("transactionType") == "ENTERTAINMENT_DEBIT" }
        .forEach { transaction ->
            val key = transaction.str("sourceId")
                .ifEmpty { transaction.str("timeWalletTransactionId") }
                .lowercase()
            debits[key] = maxOf(debits[key] ?: 0L, (-transaction.optLong("amountSeconds")).coerceAtLeast(0L))
        }
    return debits
}

private fun parentWalletUsageCutoff(zone: ZoneId, endMinutes: Int, instant: Instant) =
    instant.atZone(zone).toLocalDate().atStartOfDay(zone).plusMinutes(endMinutes.toLong()).toInstant()

private fun JSONObject.instant(key: String): Instant? =
    str(key).takeIf(String::isNotEmpty)?.let { runCatching { Instant.parse(it) }.getOrNull() }

/**
 * Returns RUNNING, PAUSED, ENDED or NOT_STARTED for today, or null when data is missing, malformed
 * or contradictory. It uses the same scoping, revision collapse and conflict rules as
 * parentWalletUsage, but requires fewer session fields.
 */
fun parentEntertainmentStatus(
    state: ParentState,
    childId: String?,
    now: Instant = Instant.now(),
    zone: ZoneId = ZoneId.systemDefault(),
): ParentEntertainmentStatus? {
    if (childId == null || state.revocationReason != null) return null
    val snapshot = state.snapshot ?: return null
    val familyId = state.family?.str("familyId") ?: snapshot.optJSONObject("family")?.str("familyId") ?: return null
    val domain = snapshot.optJSONObject("domainEntities") ?: return null
    if (domain.optJSONArray("entertainmentSessions") == null || domain.optJSONArray("walletTransactions") == null) return null
    val sessionGroups = domain.objects("entertainmentSessions")
        .filter { it.parentEntertainmentStatusScoped(childId, familyId) }
        .groupBy { it.str("entertainmentSessionId").lowercase() }
    val sessions = sessionGroups.values.map { records ->
        records.firstOrNull { it.str("conflictSessionId").isNotEmpty() } ?: records.maxByOrNull { it.optInt("revision") }!!
    }
    // Unlike wallet usage, ledgerDebitSeconds and consumedSeconds are not required here.
    val sessionsValid = sessions.all {
        it.str("entertainmentSessionId").isNotEmpty() &&
            it.instant("startedAt") != null &&
            it.has("conflictSessionId") &&
            it.opt("durationSeconds") is Number &&
            it.str("status") in setOf("RUNNING", "PAUSED", "COMPLETED")
    }
    if (!sessionsValid) return null
    val today = now.atZone(zone).toLocalDate()
    // Sessions that start after now are ignored, so a future-dated record does not count as
    // today's play.
    val todaySessions = sessions.filter {
        it.str("conflictSessionId").isEmpty() &&
            it.instant("startedAt")!! <= now &&
            it.instant("startedAt")!!.atZone(zone).toLocalDate() == today
    }
    // A RUNNING record whose duration has already elapsed does not count as running; if it is the
    // latest session, it reads as ENDED below.
    if (todaySessions.any {
            it.str("status") == "RUNNING" &&
                it.isNull("pausedAt") &&
                it.isNull("endedAt") &&
                Duration.between(it.instant("startedAt")!!, now).seconds < it.optLong("durationSeconds").coerceAtLeast(0L)
        }
    ) {
        return ParentEntertainmentStatus.RUNNING
    }
    // Picks the latest start, with ties broken by lowercased id; any status other than PAUSED,
    // including COMPLETED, means ENDED.
    val currentSession = todaySessions.maxWithOrNull(
        compareBy({ it.instant("startedAt") }, { it.str("entertainmentSessionId").lowercase() }),
    )
    if (currentSession != null) {
        return if (currentSession.str("status") == "PAUSED") {
            ParentEntertainmentStatus.PAUSED
        } else {
            ParentEntertainmentStatus.ENDED
        }
    }
    val conflictSessionIds = sessions
        .filter { it.str("conflictSessionId").isNotEmpty() }
        .map { it.str("entertainmentSessionId").lowercase() }
        .toSet()
    // Transactions are checked only when no session exists today, and debits from conflicted
    // sessions are excluded as in wallet usage.
    val transactions = domain.objects("walletTransactions")
        .filter { it.parentEntertainmentStatusScoped(childId, familyId) }
        .filterNot { transaction ->
            transaction.str("transactionType") == "ENTERTAINMENT_DEBIT" &&
                transaction.str("sourceId").lowercase() in conflictSessionIds
        }
    val transactionsValid = transactions.all {
        it.opt("amountSeconds") is Number && it.str("attributionDateKey").isNotEmpty()
    }
    if (!transactionsValid) return null
    // Only a negative ENTERTAINMENT_DEBIT attributed to today's date counts.
    val hasTodayDebit = transactions.any {
        it.str("transactionType") == "ENTERTAINMENT_DEBIT" &&
            it.optLong("amountSeconds") < 0L &&
            it.str("attributionDateKey") == today.toString()
    }
    // A debit today without a matching session leaves the status undetermined
    if (hasTodayDebit) return null
    return ParentEntertainmentStatus.NOT_STARTED
}

private fun JSONObject.parentEntertainmentStatusScoped(childId: String, familyId: String) =
    str("childId").equals(childId, ignoreCase = true) &&
        str("familyId").equals(familyId, ignoreCase = true) &&
        str("serviceRegion") == "mainlandChina" &&
        isNull("deletedAt")
