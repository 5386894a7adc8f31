/*
 * Derives a completion's review status from its completion and review JSON, then uses that status
 * to decide how many reward minutes count, whether evidence media may be shown and whether
 * approval can proceed. bundle joins a completion with its evidence record and ordered media
 * assets from the parent state snapshot. readyForApproval chains bundle, allowsMedia and
 * visibleAssets. Time checks default to ServerClock.now().
 */
package com.milador.questu.parent.data

import java.time.Instant

import org.json.JSONArray
import org.json.JSONObject

object EvidencePolicy {
    fun status(completion: JSONObject, review: JSONObject?, now: Instant = ServerClock.now()): String =
        when {
            !completion.isNull("reviewExpiredAt") -> "REVIEW_EXPIRED"
            review != null && !review.isNull("revokedAt") -> "CANCELLED"
            review != null -> review.str("decision")
            // A deadline equal to now counts as expired because the test is not isAfter, and an
            // unparseable deadline also counts as expired.
            completion.str("reviewDeadlineAt").takeIf(String::isNotBlank)
                ?.let { runCatching { !Instant.parse(it).isAfter(now) }.getOrDefault(true) } == true -> "REVIEW_EXPIRED"
            completion.str("reviewModeSnapshot") == "AUTO_APPROVE" -> "AUTO_APPROVED"
            else -> "PENDING"
        }

    fun recordedMinutes(
        completion: JSONObject,
        review: JSONObject?,
        linkedMinutes: Int? = null,
        estimatedMinutes: Int? = null,
    ): Int {
        // Any status outside these three, such as CANCELLED or REVIEW_EXPIRED, records zero
        // minutes.
        if (status(completion, review) !in setOf("PENDING", "APPROVED", "AUTO_APPROVED")) return 0
        // Fallback chain. With no final snapshot, no linked minutes, estimatedMinutes 15 and
        // status PENDING, the result is 15. Once approved, the estimate is skipped and
        // rewardMinutesSnapshot is used, or baseRewardMinutesSnapshot when that key is absent.
        val amount = (if (completion.isNull("finalRewardMinutesSnapshot")) null else completion.optInt("finalRewardMinutesSnapshot"))
            ?: linkedMinutes
            ?: estimatedMinutes?.takeIf { status(completion, review) == "PENDING" }
            ?: completion.optInt("rewardMinutesSnapshot", completion.optInt("baseRewardMinutesSnapshot"))
        return amount.coerceAtLeast(0)
    }

    /**
     * Null evidence gives false. A blank retention date allows media, while an unparseable one
     * blocks it.
     */
    fun allowsMedia(completion: JSONObject, evidence: JSONObject?, now: Instant = ServerClock.now()) =
        evidence != null &&
        evidence.isNull("mediaDeletedAt") && completion.isNull("reviewExpiredAt") &&
            evidence.str("retentionExpiresAt")
                .takeIf(String::isNotBlank)
                ?.let { runCatching { Instant.parse(it).isAfter(now) }.getOrDefault(false) } != false

    /**
     * Returns null when the family is missing, the completion belongs to another family, its child
     * is not in state, there is no snapshot, or no evidence matches on completion, family and
     * child.
     */
    fun bundle(state: ParentState, completion: JSONObject): JSONObject? {
        val family = state.family?.str("familyId") ?: return null
        val childId = completion.str("childId")
        if (completion.str("familyId") != family) return null
        if (state.children.none { it.str("childId") == childId }) return null
        val domain = state.snapshot?.optJSONObject("domainEntities") ?: return null
        val evidence = domain.objects("taskEvidence").firstOrNull {
            it.str("completionId") == completion.str("completionId") && it.str("familyId") == family && it.str("childId") == childId
        } ?: return null
        val assets = domain.objects("mediaAssets").filter {
            it.str("familyId") == family && it.str("purpose") == "TASK_EVIDENCE" &&
                it.optJSONObject("evidenceLink")?.str("taskEvidenceId") == evidence.str("taskEvidenceId")
        }.sortedBy { it.optJSONObject("evidenceLink")?.optInt("displayOrder") ?: 0 }
        // The evidence is copied through its string form, so adding mediaAssets leaves the
        // snapshot object unchanged.
        return JSONObject(evidence.toString()).put("mediaAssets", JSONArray(assets))
    }

    fun readyForApproval(state: ParentState, completion: JSONObject): Boolean {
        // Only REQUIRED evidence gates approval. Every other requirement value passes at once.
        if (completion.str("evidenceRequirementSnapshot") != "REQUIRED") return true
        val evidence = bundle(state, completion) ?: return false
        return allowsMedia(completion, evidence) && visibleAssets(evidence).any {
            it.optJSONObject("evidenceLink")
                ?.str("role") == "PRIMARY" &&
                it.str("uploadStatus") == "UPLOADED" &&
                it.str("validationStatus") == "VALID" &&
                it.str("deletionStatus") == "NOT_REQUESTED" &&
                it.isNull("deletedAt")
        }
    }

    /**
     * The role comes from evidenceLink and falls back to the asset's own role. THUMBNAIL and COVER
     * entries are hidden, and null evidence yields an empty list.
     */
    fun visibleAssets(evidence: JSONObject?) = evidence?.objects("mediaAssets")?.filter {
        val role = it.optJSONObject("evidenceLink")
            ?.str("role") ?: it.str("role")
        role !in setOf("THUMBNAIL", "COVER") && it.str("mediaType") in setOf("PHOTO", "VIDEO", "AUDIO")
    }.orEmpty()
}
