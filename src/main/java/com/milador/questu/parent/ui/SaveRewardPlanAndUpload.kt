/*
 * Saves a reward plan, optionally uploads a cropped photo for it, and then closes the editor. The
 * operation key is set first from the existing plan id or a built key for a new plan. It is then
 * switched to the saved plan's real id before the upload, so each step is tagged with its editor.
 * The upload needs the saved plan, which is found again in repository state by child, period type,
 * and plan id or period start.
 */
package com.milador.questu.parent.ui

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.milador.questu.parent.data.ImageCrop
import com.milador.questu.parent.data.OperationKey
import com.milador.questu.parent.data.ParentRepository
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

internal suspend fun saveRewardPlanAndUpload(
    current: Editor,
    id: String,
    period: String,
    nextPeriod: Boolean,
    repository: ParentRepository,
    title: String,
    note: String,
    enabled: Boolean,
    artwork: String?,
    photo: Uri?,
    crop: ImageCrop?,
    operationKey: MutableState<Pair<Editor, String>?>,
    editorState: MutableState<Editor?>,
) {
    // Editor values flagged _draft count as new plans, so null is passed as the existing plan.
    val existing = current.value.takeUnless { it?.optBoolean("_draft") == true }
    val key = existing?.s("familyRewardPlanId")
        ?: "new:$id:$period:$nextPeriod"
    operationKey.value = current to OperationKey.reward(key)
    repository.saveRewardPlan(
        existing,
        id,
        period,
        title,
        note,
        enabled,
        nextPeriod,
        artwork,
    )
    if (photo != null && crop != null) {
        val today = LocalDate.now()
        // Computes the start of the covered period. A weekly plan edited on a Thursday with
        // nextPeriod true starts on the Monday of the following week. A monthly plan starts on the
        // first of this month or the next.
        val start = if (period == "WEEKLY") {
            today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                .plusWeeks(if (nextPeriod) 1L else 0L)
        } else {
            today.withDayOfMonth(1).plusMonths(if (nextPeriod) 1L else 0L)
        }
        val saved = repository.state.value.rewardPlans
            .firstOrNull {
                // Matches on child and period type, then requires the editor's plan id when it is
                // non-empty, otherwise the computed start date.
                it.s("childId") == id &&
                    it.s("periodType") == period &&
                    (current.value
                        ?.s("familyRewardPlanId")
                        ?.ifEmpty { null }
                        ?.let { planId ->
                            it.s("familyRewardPlanId") == planId
                        }
                        ?: (localDate(it.s("periodStartDate")) == start))
            }
        // If no plan matches, this throws IllegalStateException, so no upload happens and the
        // editor stays open.
        checkNotNull(saved) { "Saved reward plan is unavailable" }
        operationKey.value = current to
            OperationKey.reward(saved.s("familyRewardPlanId"))
        repository.uploadRewardImage(saved, photo, crop)
    }
    // Clears only if the editor was not replaced while the save and upload suspended.
    if (editorState.value === current) editorState.value = null
}
