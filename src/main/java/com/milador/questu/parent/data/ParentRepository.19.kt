package com.milador.questu.parent.data

import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONException
import org.json.JSONObject

class ParentRepository(
    private val vault: SessionVault,
    foregroundDemand: ForegroundSyncDemand
) {
    private val mutable = MutableStateFlow(ParentState())
    val state: StateFlow<ParentState> = mutable
    private val foregroundDemand = foregroundDemand
    private val reviewDraftMutex = Mutex()

    // Marks the stored draft of this mutation as confirmed or failed, then republishes the drafts.
    private suspend fun settleReviewDraft(body: JSONObject, error: ApiException? = null) {
        // The lock serializes the read-modify-write of the "review_drafts" entry so that two
        // concurrent settles cannot overwrite each other's stage change.
        reviewDraftMutex.withLock {
            if (body.str("entityType") == "REVIEW_RESULT") {
                val snapshot = withContext(Dispatchers.IO) { vault.get("review_drafts") }
                // A stored snapshot from another scope is left untouched.
                if (snapshot != null && snapshot.str("scope") == imageScope) {
                    val item = snapshot.objects("items").firstOrNull {
                        it.str("mutationId") == body.str("mutationId")
                    }
                    if (item != null) {
                        // This edits the item inside snapshot, so the put below stores the change.
                        item.put("stage", if (error == null) "CONFIRMED" else "FAILED")
                        if (error != null) item.put("error", error.code)
                        withContext(Dispatchers.IO) { vault.put("review_drafts", snapshot) }
                        publishReviewDrafts(snapshot)
                        if (error != null) {
                            mutable.value = state.value.copy(message = message(error))
                            foregroundDemand.request()
                        }
                    }
                }
            }
        }
    }

    @Throws(ApiException::class, JSONException::class)
    private suspend fun flushReviewDrafts() {
        if (!state.value.canWrite) return
        val expectedScope = imageScope ?: return
        val drafts = state.value.reviewDrafts.values
            .filter { it.str("stage") == "PENDING" }
        for (draft in drafts) {
            // mutate suspends, so the scope or write permission can change mid-loop; the flush
            // stops before sending any draft under a different scope.
            if (imageScope != expectedScope || !state.value.canWrite) return
            try {
                mutate(
                    "REVIEW_RESULT",
                    draft.str("completionId"),
                    draft.getJSONObject("payload"),
                    null,
                    force = false,
                    mutationId = draft.str("mutationId")
                )
            } catch (error: ApiException) {
                val latest = state.value.reviewDrafts[draft.str("completionId")]
                // A failure is swallowed only once the draft is already marked FAILED, so the loop
                // moves on to the next draft; any other failure is rethrown and ends the flush.
                if (latest?.str("stage") != "FAILED") throw error
            }
        }
    }

    suspend fun revokeReview(completionId: String, reason: String) = action(key = OperationKey.review(completionId)) {
        // A review still awaiting confirmation cannot be revoked again.
        if (state.value.reviewAwaitingConfirmation(completionId)) throw ApiException(409, "ACTION_IN_PROGRESS")
        state.value.reviews.firstOrNull { it.str("completionId") == completionId } ?: throw ApiException(404, "RESOURCE_NOT_FOUND")
        mutate("REVIEW_RESULT", completionId, json(
            "completionId" to completionId,
            "revoked" to true,
            "revokedAt" to Instant.now().toString(),
            "revocationReason" to reason
        ), null)
    }

    /**
     * A null reason is sent as an empty string.
     */
    suspend fun revokeReview(item: JSONObject, reason: String? = null) = revokeReview(item.str("completionId"), reason.orEmpty())
    /**
     * An unsaved plan is keyed by child, period type and nextPeriod, so repeated creates of the
     * same combination share one operation key.
     */
    suspend fun saveRewardPlan(
        plan: JSONObject?,
        childId: String,
        periodType: String,
        title: String,
        note: String,
        isEnabled: Boolean = true,
        nextPeriod: Boolean = false,
        artworkKey: String? = null
    ) = action(key = OperationKey.reward(plan?.str("familyRewardPlanId") ?: "new:$childId:$periodType:$nextPeriod")) {
        val rewardPlanId = artworkKey ?: plan?.str("familyRewardPlanId")
        if (!state.value.rewardEditorCanSave(plan, childId, periodType, title, note, nextPeriod)) throw ApiException(409, "REWARD_CONFLICT")
        imageUpdateState = imageScope?.let { PersistedImageUpdate(it, childId, "rewardPlans", rewardPlanId).state() }
        var imageRefs: JSONObject? = null
        if (!rewardPlanId.isNullOrBlank() && plan != null) {
            // For LONG_TERM, the title must be a whole number of minutes, or toInt throws
            // NumberFormatException.
            val savedExtendedBudgetMinutes = if (periodType == "LONG_TERM") {
                json(
                    "amountMinutes" to title.toInt(),
                    "completionMode" to plan.str("completionMode", "BOTH"),
                    "allowanceBasis" to plan.str("allowanceBasis", "EARNED")
                )
            } else {
                null
            }
            val savedOccurrenceDurationMinutes = if (periodType != "LONG_TERM") {
                plan.getJSONObject("durationPolicy").getInt("default")
            } else {
                null
            }
            val savedRewardsEnabled = if (plan.getBoolean("active") == isEnabled) {
                plan.getBoolean("rewardsEnabled")
            } else {
                nextPeriod
            }
            // For money, the title is read as a decimal and shifted two places: "4.5" gives 450,
            // and "4.555" gives 455 because toInt drops the remaining fraction.
            val payload = json(
                "expectedReplacementVersion" to plan.int("version"),
                "visibleDescription" to note,
                "occurrenceDurationMinutes" to savedOccurrenceDurationMinutes,
                "longTermMinutes" to savedExtendedBudgetMinutes,
                "amountMoneyMinor" to if (periodType == "LONG_TERM") null else title.toBigDecimal().movePointRight(2).toInt(),
                "rewardsEnabled" to savedRewardsEnabled
            )
            imageRefs = mutate("FAMILY_REWARD_PLAN", rewardPlanId, payload)
        } else {
            val oneTime = periodType == "ONE_TIME"
            // An enabled ONE_TIME plan must have nextPeriod set; otherwise this throws
            // IllegalArgumentException.
            require(!isEnabled || !oneTime || nextPeriod)
            val creationPayload = json(
                "profileAccessTokenId" to childId,
                "catalogEntryId" to plan?.str("earningCatalogEntryId"),
                "periodType" to periodType,
                "rewardsEnabled" to (!oneTime || nextPeriod),
                "visibleDescription" to note,
                "occurrenceDurationMinutes" to if (periodType != "LONG_TERM") {
                    plan?.getJSONObject("durationPolicy")?.getInt("default")
                } else {
                    null
                },
                "longTermMinutes" to if (periodType == "LONG_TERM") {
                    json(
                        "amountMinutes" to title.toInt(),
                        "completionMode" to (plan?.str("completionMode", "BOTH") ?: "BOTH"),
                        "allowanceBasis" to (plan?.str("allowanceBasis", "EARNED") ?: "EARNED")
                    )
                } else {
                    null
                },
                "amountMoneyMinor" to if (periodType == "LONG_TERM") null else title.toBigDecimal().movePointRight(2).toInt()
            )
            val createdImageRefs = mutate("FAMILY_REWARD_PLAN", null, creationPayload)
            // The image update is persisted only when the response carries the new plan id;
            // otherwise imageRefs stays null and promotion is skipped.
            createdImageRefs?.obj("plan")?.str("familyRewardPlanId")
                ?.let { createdPlanId -> imageRefs = createdImageRefs; persistImageUpdate(childId, "rewardPlans", createdPlanId) }
        }
        // A failed promotion only sets a message; the plan save itself is not undone.
        if (imageRefs != null && !promoteImageUpdate(imageRefs)) mutable.value = state.value.copy(message = message("ATTACHMENT_INVALID"))
    }
}
