/*
 * Builds the payload for creating or updating a family reward plan and passes it to
 * repository.mutate. Fields the caller does not supply come from the existing plan when one is
 * given, else from defaults or freshly computed period dates.
 */
package com.milador.questu.parent.data

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters

import org.json.JSONObject

internal class RewardPlanSaver(
    private val artworkKey: String?,
    private val periodType: String,
    private val nextPeriod: Boolean,
    private val childId: String,
    private val plan: JSONObject?,
    private val title: String,
    private val note: String,
    private val isEnabled: Boolean,
    private val repository: ParentRepository
) {
    suspend operator fun invoke() {
        // A non-null key must match a BundledArtwork.rewards entry, checked before any other work;
        // null means keep the existing artwork.
        if (artworkKey != null && BundledArtwork.rewards.none { it.key == artworkKey }) throw ApiException(400, "VALIDATION_FAILED")
        val zone = ZoneId.systemDefault()
        // Any periodType other than WEEKLY is treated as monthly; weekly periods start on the
        // Monday on or before today in the device zone.
        val currentStart = if (periodType == "WEEKLY") LocalDate.now(zone).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)) else LocalDate.now(zone).withDayOfMonth(1)
        // With nextPeriod set, on a Wednesday a weekly plan runs from next Monday to the Monday
        // after, and a monthly plan from the first of next month to the first of the one after.
        val periodStart = if (nextPeriod) {
            if (periodType == "WEEKLY") currentStart.plusWeeks(1) else currentStart.plusMonths(1)
        } else {
            currentStart
        }
        val nextPeriodStart = if (periodType == "WEEKLY") periodStart.plusWeeks(1) else periodStart.plusMonths(1)
        // Stored period dates of an existing plan win over the computed ones, which are
        // start-of-day instants in the device zone.
        val payload = json(
            "childId" to childId,
            "periodType" to periodType,
            "periodStartDate" to (plan?.let { str(it, "periodStartDate") } ?: periodStart.atStartOfDay(zone).toInstant().toString()),
            "periodEndDate" to (plan?.let { str(it, "periodEndDate") } ?: nextPeriodStart.atStartOfDay(zone).toInstant().toString()),
            "title" to title,
            "note" to note.ifBlank { null },
            "defaultArtworkKey" to (artworkKey ?: if (plan == null) BundledArtwork.DEFAULT_REWARD_KEY else plan.opt("defaultArtworkKey")),
            "imageMediaAssetId" to (if (artworkKey == null) plan?.opt("imageMediaAssetId") else null),
            "coverFocusX" to (plan?.optDouble("coverFocusX", 0.5) ?: 0.5),
            "coverFocusY" to (plan?.optDouble("coverFocusY", 0.5) ?: 0.5),
            "coverZoom" to (plan?.optDouble("coverZoom", 1.0) ?: 1.0),
            "isEnabled" to isEnabled,
            "enabledAt" to if (isEnabled) plan?.let { str(it, "enabledAt") }?.ifBlank { null } ?: Instant.now().toString() else null
        )
        // Edits keep the plan's id and revision; a new plan gets an id from creationId and a null
        // revision.
        repository.mutate("FAMILY_REWARD_PLAN", plan?.let { str(it, "familyRewardPlanId") } ?: repository.creationId("FAMILY_REWARD_PLAN", payload), payload, plan?.optInt("revision"))
    }
}
