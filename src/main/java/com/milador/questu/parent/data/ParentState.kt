/*
 * Holds the parent screens' state as raw server JSON (account context and snapshot) alongside
 * local drafts and in-flight operation phases, and derives the views the screens read. Derived
 * lists come from the snapshot, or from the account context's family when there is no snapshot.
 * They drop records that carry a deletedAt value. Local profile and review drafts are laid over
 * server data so edits show before the server confirms them. canWrite folds the login, binding,
 * entitlement and role checks into one gate, and the top-level JSON helpers give null-tolerant
 * reads and writes used by every property.
 */
package com.milador.questu.parent.data

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/** 値が null のときは fallback を返します。 */
fun JSONObject.str(key: String, fallback: String = ""): String =
    if (isNull(key)) fallback else optString(key, fallback)

/**
 * Returns the objects in the array under key; a missing key or a non-array value gives an empty
 * list.
 */
fun JSONObject.objects(key: String): List<JSONObject> = optJSONArray(key).objects()

fun JSONArray?.objects(): List<JSONObject> {
    if (this == null) return emptyList()
    // Elements that are not objects are skipped instead of failing, so the list can be shorter
    // than length().
    return (0 until length()).mapNotNull { optJSONObject(it) }
}

fun json(vararg values: Pair<String, Any?>): JSONObject =
    JSONObject().apply {
        // A Kotlin null becomes JSONObject.NULL, so the key is written with an explicit JSON null
        // instead of being left out.
        values.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) }
    }

// Two-argument forms of the helpers above, for callers that pass the object first.
@JvmName("strOf")
fun str(obj: JSONObject, key: String, fallback: String = ""): String = obj.str(key, fallback)

/**
 * Each two-argument form needs its own JVM name, because it would otherwise compile to the same
 * static signature (JSONObject, String) as its extension counterpart in this file's class.
 */
@JvmName("objectsOf")
fun objects(obj: JSONObject, key: String): List<JSONObject> = obj.objects(key)

/**
 * operations maps an operation key to its current phase, and a key's presence alone marks it as
 * running; profileDrafts is looked up by childId and reviewDrafts by completionId.
 */
data class ParentState(
    val loggedIn: Boolean = false,
    val busy: Boolean = false,
    val operations: Map<String, OperationPhase> = emptyMap(),
    val profileDrafts: Map<String, JSONObject> = emptyMap(),
    val reviewDrafts: Map<String, JSONObject> = emptyMap(),
    val error: String? = null,
    val accountContext: JSONObject? = null,
    val snapshot: JSONObject? = null,
    val members: List<JSONObject> = emptyList(),
    val devices: List<JSONObject> = emptyList(),
    val invite: JSONObject? = null,
    val lossNotice: JSONObject? = null,
    val lastSyncedAt: String? = null,
    val isOfflineSnapshot: Boolean = false,
    val revocationReason: String? = null,
    val revocationNeedsInstallationReset: Boolean = false,
    val entryConfirmed: Boolean = false,
    val onboardingNeedsFinish: Boolean = false,
) {
    fun operating(key: String): Boolean = operations.containsKey(key)
    // A global busy flag blocks every key, even one with no operation of its own.
    fun blocked(key: String): Boolean = busy || operating(key)

    fun reviewAwaitingConfirmation(id: String): Boolean {
        val draft = reviewDrafts[id] ?: return false
        // Once the snapshot holds a review result for the completion, the draft stops counting as
        // awaiting, even if it is still stored.
        return draft.str("stage") == "PENDING" && reviews.none { it.str("completionId") == id }
    }

    val availableRemoteReviews: Int?
        get() {
            val remaining = remoteReviewRemaining ?: return null
            // Every draft not marked FAILED is subtracted, whatever its stage: remaining 3 with
            // two pending drafts and one failed draft gives 1, and the result never goes below 0.
            val pending = reviewDrafts.values.count { it.str("stage") != "FAILED" }
            return (remaining - pending).coerceAtLeast(0)
        }

    val remoteReviewRemaining: Int?
        get() {
            // The snapshot is used only if it has the key at all, otherwise the account context is
            // read; an explicit JSON null gives null, and a non-numeric value reads as 0 through
            // optInt.
            val source = snapshot?.takeIf { it.has("remoteReviewRemaining") } ?: accountContext
            return source?.let { if (it.isNull("remoteReviewRemaining")) null else it.optInt("remoteReviewRemaining") }
        }

    val family: JSONObject? get() = accountContext?.optJSONObject("family")
    val membershipRole: String? get() = family?.optJSONObject("membership")?.str("role")
    // The family's children are used only when there is no snapshot; a snapshot without a children
    // array yields an empty list.
    val children: List<JSONObject>
        get() = (snapshot?.objects("children") ?: family?.objects("children").orEmpty())
            .filter { it.isNull("deletedAt") }
            .map { child ->
                val draft = profileDrafts[child.str("childId")] ?: return@map child
                // The child is copied through its JSON text so the snapshot object is never
                // changed; the draft's name and stage overwrite displayName and localProfileStatus
                // even when they are empty.
                JSONObject(child.toString())
                    .put("displayName", draft.str("name"))
                    .put("localProfileStatus", draft.str("stage"))
                    .apply {
                        // A non-empty draft avatar replaces the symbol and clears the media asset,
                        // so the symbol is shown in place of any uploaded picture.
                        if (draft.str("avatar").isNotEmpty()) {
                            put("avatarSymbol", draft.str("avatar"))
                            put("avatarMediaAssetId", JSONObject.NULL)
                        }
                    }
            }
    val tasks: List<JSONObject> get() = snapshot?.objects("tasks")?.filter { it.isNull("deletedAt") }.orEmpty()
    val completions: List<JSONObject> get() = snapshot?.objects("taskCompletions")?.filter { it.isNull("deletedAt") }.orEmpty()
    val reviews: List<JSONObject> get() = snapshot?.objects("reviewResults")?.filter { it.isNull("deletedAt") }.orEmpty()
    // Reward, growth, wallet-transaction and session data sit under domainEntities, while tasks,
    // completions, reviews and wallets sit at the snapshot root.
    private val domain: JSONObject? get() = snapshot?.optJSONObject("domainEntities")
    val rewardPlans: List<JSONObject> get() = domain?.objects("familyRewardPlans")?.filter { it.isNull("deletedAt") }.orEmpty()
    val rewardRecords: List<JSONObject> get() = domain?.objects("familyRewardRecords")?.filter { it.isNull("deletedAt") }.orEmpty()
    // Unlike the lists above, the growth, wallet, transaction and session lists keep records that
    // have a deletedAt value.
    val growthDays: List<JSONObject> get() = domain?.objects("growthDayFacts").orEmpty()
    val growthGoals: List<JSONObject> get() = domain?.objects("growthGoalSchedules").orEmpty()
    val growthPeriods: List<JSONObject> get() = domain?.objects("growthPeriodRecords").orEmpty()
    val wallets: List<JSONObject> get() = snapshot?.objects("timeWallets").orEmpty()
    val walletTransactions: List<JSONObject> get() = domain?.objects("walletTransactions").orEmpty()
    val entertainmentSessions: List<JSONObject> get() = domain?.objects("entertainmentSessions").orEmpty()
    // The snapshot's entitlement wins whenever it is present; the family's entitlement is the
    // fallback.
    val entitlement: JSONObject? get() = snapshot?.optJSONObject("familyEntitlement") ?: family?.optJSONObject("entitlement")
    val pendingReviews: List<JSONObject>
        get() {
            val reviewed = reviews.map { it.str("completionId") }.toSet()
            // FAILED drafts are left out, so a failed submission puts its completion back on the
            // pending list.
            val optimistic = reviewDrafts.filterValues { it.str("stage") != "FAILED" }.keys
            val reviewedOrPending = reviewed + optimistic
            return completions.filter { completion ->
                val deadline = completion.str("reviewDeadlineAt")
                // A completion qualifies only if it is MANUAL, not yet reviewed or drafted, not
                // expired or deleted, and its deadline is absent or still ahead by server time; a
                // deadline that cannot be parsed excludes it.
                completion.str("reviewModeSnapshot") == "MANUAL" &&
                    completion.str("completionId") !in reviewedOrPending &&
                    completion.isNull("reviewExpiredAt") && completion.isNull("deletedAt") &&
                    (deadline.isEmpty() || runCatching { Instant.parse(deadline).isAfter(ServerClock.now()) }.getOrDefault(false))
            }
        }

    val canWrite: Boolean
        get() {
            // Cached offline data or a revocation blocks writes before any entitlement is
            // consulted.
            if (!loggedIn || isOfflineSnapshot || revocationReason != null) return false
            val binding = accountContext?.optJSONObject("deviceBinding") ?: return false
            if (!binding.optBoolean("isBound") || binding.str("deviceRole") != "PARENT") return false
            // The bound device must belong to the same family id as the account context's family.
            if (binding.str("familyId") != family?.str("familyId")) return false
            val capabilities = entitlement?.optJSONObject("capabilities") ?: return false
            // mutationsPaused defaults to true, so an entitlement without that flag blocks writes.
            if (capabilities.optBoolean("mutationsPaused", true)) return false
            // Only PAID and BILLING_GRACE carry an expiry to check; any other billing state skips
            // the date test.
            val expiry = when (entitlement?.str("billingState")) {
                "PAID" -> entitlement?.str("expiresAt")
                "BILLING_GRACE" -> entitlement?.str("graceEndsAt")
                else -> null
            }
            // An expiry that cannot be parsed counts as already past and blocks writes; an empty
            // or missing expiry is not checked.
            if (!expiry.isNullOrEmpty() && runCatching { Instant.parse(expiry).isBefore(ServerClock.now()) }.getOrDefault(true)) return false
            if (membershipRole == "OWNER") return true
            // A PARENT member also needs the secondParentWrites capability, and any other role
            // cannot write.
            return membershipRole == "PARENT" && capabilities.optBoolean("secondParentWrites", false)
        }
}
