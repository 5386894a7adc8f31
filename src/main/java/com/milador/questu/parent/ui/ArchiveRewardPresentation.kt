/*
 * Totals a child's earned reward seconds per day from a domain snapshot, returning null whenever
 * the data is incomplete or inconsistent. Wallet credits are counted first, under their
 * attribution date; reward executions that no credit covered are then added under their local
 * execution date. Each reward key is counted at most once across both passes, and rewards tied to
 * revoked reviews or reversed revisions add nothing.
 */
package com.milador.questu.parent.ui

import java.time.Instant
import java.time.ZoneId
import org.json.JSONObject

internal fun archiveTaskEarnings(
    domain: JSONObject?,
    childId: String?,
    familyId: String?,
    reviews: List<JSONObject> = emptyList()
): Map<String, Long>? {
    // Both arrays must be present; a missing one makes the whole result null rather than an empty
    // map.
    if (domain?.optJSONArray("walletTransactions") == null || domain.optJSONArray("rewardExecutions") == null) return null
    fun scoped(obj: JSONObject) = obj.s("childId") == childId &&
        obj.s("familyId") == familyId &&
        obj.s("serviceRegion") == "mainlandChina" &&
        obj.s("deletedAt").isEmpty()
    val rewards = domain.rows("rewardExecutions").filter(::scoped)
    fun rewardKey(obj: JSONObject) = obj.s("sourceIdentity").removePrefix("reward:")
    val reversedSources = reviews.filter {
        scoped(it) && it.s("revokedAt").isNotEmpty()
    }.map { it.s("completionId") }.toSet()
    // A reversed revision wins; otherwise the most recently updated revision counts.
    val effectiveRewards = rewards
        .groupBy(::rewardKey)
        .mapValues { (_, revisions) ->
            revisions.firstOrNull { it.s("status") == "REVERSED" }
                ?: revisions.reduce { a, b -> if (a.s("updatedAt") >= b.s("updatedAt")) a else b }
        }
    val rewardById = rewards.associateBy { it.s("rewardExecutionId") }
    val countedRewards = LinkedHashSet<String>()
    val result = linkedMapOf<String, Long>()
    domain.rows("walletTransactions").filter(::scoped).filter {
        it.s("transactionType") in listOf("TASK_REWARD_CREDIT", "PENDING_ACTIVATION_CREDIT")
    }.forEach { transaction ->
        val reward = rewardById[transaction.s("sourceId")]
        // A credit whose source matches no reward, by id or by key, aborts the whole computation.
        val current = reward?.let { effectiveRewards[rewardKey(it)] }
            ?: effectiveRewards[transaction.s("sourceId")]
            ?: return null
        val rewardKey = rewardKey(current)
        if (
            current.s("completionId") in reversedSources ||
            current.s("status") == "REVERSED"
        ) return@forEach
        if (
            current.s("status") != "APPLIED" ||
            transaction.opt("amountSeconds") !is Number ||
            transaction.s("attributionDateKey").isEmpty()
        ) return null
        // add returns false for a key already counted, so a second credit for the same reward is
        // ignored.
        if (countedRewards.add(rewardKey)) result.merge(
            transaction.s("attributionDateKey"),
            transaction.optLong("amountSeconds").coerceAtLeast(0L),
            Long::plus
        )
    }
    // For example, an APPLIED reward of 5 minutes that no credit covered adds 300 seconds to its
    // local date.
    effectiveRewards.forEach { (rewardKey, reward) ->
        if (
            reward.s("status") != "APPLIED" ||
            reward.s("completionId") in reversedSources ||
            !countedRewards.add(rewardKey)
        ) return@forEach
        if (reward.opt("rewardMinutes") !is Number) return null
        val instant = runCatching { Instant.parse(reward.s("executedAt", reward.s("occurredAt"))) }.getOrNull()
            ?: return null
        // An invalid or blank zone falls back to the device's default zone.
        val zone = runCatching { ZoneId.of(reward.s("activationTimeZoneIdentifier")) }.getOrDefault(ZoneId.systemDefault())
        result.merge(
            instant.atZone(zone).toLocalDate().toString(),
            reward.optLong("rewardMinutes").coerceAtLeast(0L) * 60,
            Long::plus
        )
    }
    return result
}
