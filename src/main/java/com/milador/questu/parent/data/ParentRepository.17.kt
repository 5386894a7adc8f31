package com.milador.questu.parent.data

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class ParentRepository {
    private val mutable = MutableStateFlow(ParentState())

    val state: StateFlow<ParentState> = mutable

    private val operationStateLock = Any()

    private val reviewDraftMutex = Mutex()

    internal val foregroundDemand = ForegroundSyncDemand()

    suspend fun review(completionId: String, decision: String, reason: String?) {
        withContext(OperationTiming("review")) {
            val identity = getForegroundIdentity()
            val operationId = OperationKey.review(completionId)

            OperationTiming.Key.mark("click")
            // Check and insert happen under one lock, so two concurrent calls for the same
            // completion cannot both pass the operating check; the loser gets ACTION_IN_PROGRESS
            // before waiting on the mutex.
            synchronized(operationStateLock) {
                if (mutable.value.operating(operationId)) throw ApiException(409, "ACTION_IN_PROGRESS")
                mutable.value = mutable.value.copy(
                    operations = mutable.value.operations + (operationId to OperationPhase.SAVING),
                    error = null
                )
            }

            OperationTiming.Key.mark("feedback_published")

            try {
                // Serializes the read-modify-write of the stored draft cache, so reviews of
                // different completions cannot overwrite each other's drafts.
                reviewDraftMutex.withLock {
                    ensureNotRevoked()
                    // Identity was captured before waiting on the mutex; a switch during the wait
                    // aborts here, and a null identity always fails.
                    if (identity == null || identity != getForegroundIdentity()) throw ApiException(409, "IDENTITY_CHANGED")

                    val currentState = mutable.value

                    if (!currentState.canWrite || currentState.busy) throw ApiException(403, "FORBIDDEN")

                    canonicalId(completionId)

                    val draftStage =
                        currentState.reviewDrafts[completionId]
                            ?.str("stage")

                    // A PENDING or CONFIRMED draft means a review for this completion is already
                    // queued, so a second one is refused.
                    if (draftStage == "PENDING" || draftStage == "CONFIRMED") {
                        throw ApiException(409, "ACTION_IN_PROGRESS")
                    }

                    val pending =
                        currentState.pendingReviews.firstOrNull {
                            it.str("completionId") == completionId
                        }

                    if (pending == null) {
                        val alreadyReviewed =
                            currentState.reviews.any {
                                it.str("completionId") == completionId
                            }

                        throw ApiException(
                            409,
                            if (alreadyReviewed) "TASK_REVIEW_CONFLICT" else "TASK_REVIEW_EXPIRED"
                        )
                    }

                    if (pending.str("familyId") != familyId()) throw ApiException(403, "FORBIDDEN")
                    if (currentState.children.none { it.str("childId") == pending.str("childId") }) {
                        throw ApiException(403, "FORBIDDEN")
                    }

                    if (currentState.availableRemoteReviews == 0) {
                        throw ApiException(403, "REMOTE_REVIEW_QUOTA_EXHAUSTED")
                    }

                    if (decision !in setOf("APPROVED", "REJECTED", "RETURNED_FOR_RETRY")) {
                        throw ApiException(400, "VALIDATION_FAILED")
                    }

                    // Non-approvals need a reason of 1 to 500 characters after trimming; 501
                    // characters fail.
                    if (decision != "APPROVED" && (reason.isNullOrBlank() || reason.trim().length > 500)) {
                        throw ApiException(400, "VALIDATION_FAILED")
                    }

                    if (decision == "APPROVED" && !EvidencePolicy.readyForApproval(currentState, pending)) {
                        throw ApiException(409, "TASK_EVIDENCE_NOT_READY")
                    }

                    val imageScope = getImageScope() ?: throw ApiException(403, "FORBIDDEN")

                    val reviewPayload =
                        json(
                            "completionId" to completionId,
                            "decision" to decision,
                            "reviewedAt" to ServerClock.now().toString(),
                            "reviewTimeSource" to "SERVER_RECEIPT"
                        )

                    if (decision != "APPROVED") {
                        // Non-null here because the check above rejects a missing reason for every
                        // non-approval.
                        reviewPayload.put("rejectionReason", reason!!.trim())
                    }

                    val nextDraft =
                        json(
                            "completionId" to completionId,
                            "mutationId" to UUID.randomUUID().toString(),
                            "stage" to "PENDING",
                            "payload" to reviewPayload
                        )

                    val targetCache: JSONObject? =
                        withContext(Dispatchers.IO) {
                            readReviewDrafts()
                        }

                    // Stored drafts of another image scope are discarded.
                    val baseReviewItems =
                        if (targetCache != null && targetCache.str("scope") == imageScope) {
                            targetCache.objects("items")
                        } else {
                            emptyList()
                        }

                    // Any older draft for this completion is replaced, so the cache holds at most
                    // one draft per completionId.
                    val nextReviewItems =
                        JSONArray(
                            baseReviewItems.filterNot {
                                it.str("completionId") == completionId
                            } + nextDraft
                        )

                    val nextReviewCache =
                        json(
                            "scope" to imageScope,
                            "items" to nextReviewItems
                        )

                    withContext(Dispatchers.IO) {
                        saveReviewItems(nextReviewCache)
                    }

                    // Checked again after the disk write; if identity changed, the draft stays on
                    // disk but is not published to this state.
                    if (identity != getForegroundIdentity()) throw ApiException(409, "IDENTITY_CHANGED")

                    publishReviewDrafts(nextReviewCache)
                    OperationTiming.Key.mark("local_review_published")
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // An error is shown only to the identity that started the review.
                if (identity == getForegroundIdentity()) {
                    mutable.value = mutable.value.copy(error = message(error))
                }
                throw error
            } finally {
                // The SAVING mark is cleared only for the same identity, but a foreground sync is
                // requested whether the review succeeded, failed or was cancelled.
                if (identity == getForegroundIdentity()) {
                    synchronized(operationStateLock) {
                        mutable.value = mutable.value.copy(
                            operations = mutable.value.operations - operationId
                        )
                    }
                }
                foregroundDemand.request()
                OperationTiming.Key.mark("busy_released")
            }
        }
    }
}
