/*
 * Builds the reward slot for one child's current or next weekly or monthly period. It computes the
 * period start, then takes the highest-revision matching plan and record from ParentState. The
 * kind comes from the record status first and the plan second, and the label and title are packed
 * into a GrowthRewardSlot.
 */
package com.milador.questu.parent.ui

import androidx.compose.runtime.Composable
import com.milador.questu.parent.data.ParentState
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import org.json.JSONObject

@Composable
internal fun growthRewardSlot(state: ParentState, childId: String?, period: String, next: Boolean, today: LocalDate = LocalDate.now()): GrowthRewardSlot {
    // Weekly periods start on the Monday on or before today, monthly ones on the first. A
    // Wednesday maps two days back, and next adds one week or one month.
    val start = if (period == "WEEKLY") today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).plusWeeks(if (next) 1L else 0L) else today.withDayOfMonth(1).plusMonths(if (next) 1L else 0L)
    // The highest revision wins; optInt gives 0 when revision is missing, and no match leaves
    // null.
    val plan = state.rewardPlans.filter { growthRewardSlotMatches(childId, state, period, start, it) }.maxByOrNull { it.optInt("revision") }
    val record = state.rewardRecords.filter { growthRewardSlotMatches(childId, state, period, start, it) }.maxByOrNull { it.optInt("revision") }
    // A known record status decides the kind; any other or missing status falls back to the plan.
    val kind = when (record?.s("status")) {
        "UNLOCKED_PENDING_FULFILLMENT" -> GrowthRewardKind.PENDING
        "FULFILLED" -> GrowthRewardKind.FULFILLED
        "EXPIRED" -> GrowthRewardKind.EXPIRED
        else -> when {
            plan == null -> GrowthRewardKind.EMPTY
            // optBoolean is false when isEnabled is missing, so such a plan counts as skipped.
            plan.optBoolean("isEnabled") -> GrowthRewardKind.PROGRESS
            else -> GrowthRewardKind.SKIPPED
        }
    }
    // Other kinds prefer the record's title snapshot over the plan title, with a default when
    // blank.
    val title = when (kind) {
        GrowthRewardKind.EMPTY -> tr("还没有设置", "Not set yet")
        GrowthRewardKind.SKIPPED -> tr("本周期不设置奖励", "No reward this period")
        else -> (record?.s("titleSnapshot") ?: plan?.s("title").orEmpty()).ifBlank { tr("家庭奖励", "Family reward") }
    }
    val label = if (period == "WEEKLY") {
        if (next) tr("下周奖励", "Next week") else tr("本周奖励", "This week")
    } else {
        if (next) tr("下月奖励", "Next month") else tr("本月奖励", "This month")
    }
    return GrowthRewardSlot(period, next, label, title, kind, plan, record)
}

// An entry belongs to the slot when it is for this child, family, region and period start and is not deleted.
private fun growthRewardSlotMatches(childId: String?, state: ParentState, periodType: String, date: LocalDate, record: JSONObject) =
    record.s("childId") == childId &&
        record.s("familyId") == state.family?.s("familyId") &&
        record.s("serviceRegion") == state.family?.s("serviceRegion") &&
        record.s("periodType") == periodType &&
        localDate(record.s("periodStartDate")) == date &&
        record.isNull("deletedAt")
