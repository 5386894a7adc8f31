/*
 * Plans changes to a child's growth goals and works out how high a day-count goal may be set.
 * growthGoalEdits checks the write permission, goal type and start mode, and derives the instant
 * the new goal starts. It caps the value, using growthReachableDays for a current-period change.
 * It then returns an ordered list of GrowthGoalEdit entries: an optional baseline for the next
 * period, the new goal, trimmed overlapping goals, then flagged later goals. goalBody builds the
 * JSON body each entry carries.
 */
package com.milador.questu.parent.data

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import org.json.JSONObject

/**
 * Counts distinct achieved, non-deleted days of this child from the start of the current week
 * (Monday) or, for any other type, calendar month up to yesterday. It adds the days from today
 * through the end of the period and returns at least 1. Example: weekly on a Wednesday with only
 * Monday achieved gives 1 + 5 = 6.
 */
fun growthReachableDays(
    state: ParentState,
    childId: String,
    type: String,
    today: LocalDate = LocalDate.now(),
): Int {
    val currentPeriodStart = if (type == "WEEKLY_DAYS") today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    else today.withDayOfMonth(1)
    val nextPeriodStart = if (type == "WEEKLY_DAYS") currentPeriodStart.plusWeeks(1) else currentPeriodStart.plusMonths(1)
    val elapsed = state.growthDays
        .filter {
            it.str("childId") == childId &&
                    it.isNull("deletedAt") &&
                    it.optBoolean("achieved")
        }
        .mapNotNull { day -> runCatching { LocalDate.parse(day.str("dateKey")) }.getOrNull() }
        .distinct()
        .count { it >= currentPeriodStart && it < today }
    val remaining = ChronoUnit.DAYS.between(today, nextPeriodStart).toInt()
    return (elapsed + remaining).coerceAtLeast(1)
}

fun growthGoalEdits(
    state: ParentState,
    childId: String,
    type: String,
    value: Int,
    mode: GrowthGoalStart,
    now: Instant = Instant.now(),
    zone: ZoneId = ZoneId.systemDefault(),
): List<GrowthGoalEdit> {
    // Throws IllegalArgumentException unless writes are allowed and the child exists with
    // entitlementAccess other than LOCKED.
    require(state.canWrite && state.children.any { it.str("childId") == childId && it.str("entitlementAccess") != "LOCKED" })
    val today = now.atZone(zone).toLocalDate()
    val daily = type == "DAILY_MINUTES"
    require(type in listOf("DAILY_MINUTES", "WEEKLY_DAYS", "MONTHLY_DAYS"))
    require(mode in if (daily) listOf(GrowthGoalStart.TODAY, GrowthGoalStart.TOMORROW, GrowthGoalStart.NEXT_WEEK)
        else listOf(GrowthGoalStart.CURRENT_PERIOD, GrowthGoalStart.NEXT_PERIOD))
    // TemporalAdjusters.next is strict, so on a Monday the weekly boundary is the following
    // Monday; daily goals reuse this Monday for NEXT_WEEK.
    val nextPeriod = if (type == "MONTHLY_DAYS") today.withDayOfMonth(1).plusMonths(1).atStartOfDay(zone).toInstant()
    else today.with(TemporalAdjusters.next(DayOfWeek.MONDAY)).atStartOfDay(zone).toInstant()
    val effectiveFrom = when (mode) {
        GrowthGoalStart.TODAY -> today.atStartOfDay(zone).toInstant()
        GrowthGoalStart.TOMORROW -> today.plusDays(1).atStartOfDay(zone).toInstant()
        GrowthGoalStart.NEXT_WEEK -> today.with(TemporalAdjusters.next(DayOfWeek.MONDAY)).atStartOfDay(zone).toInstant()
        GrowthGoalStart.CURRENT_PERIOD -> now
        GrowthGoalStart.NEXT_PERIOD -> nextPeriod
    }
    // Cap for day-count goals: reachable days for a current-period change, 7 for a week, otherwise
    // the length of the month starting at nextPeriod, e.g. 29 for a leap-year February.
    val maximum = if (mode == GrowthGoalStart.CURRENT_PERIOD) growthReachableDays(state, childId, type, today)
    else if (type == "WEEKLY_DAYS") 7 else nextPeriod.atZone(zone).toLocalDate().lengthOfMonth()
    require(if (daily) value in listOf(10, 15, 20, 25, 30, 35) else value in 1..maximum)
    val children = state.growthGoals.filter { it.str("childId") == childId && it.str("goalType") == type }
    val active = children.filter { it.isNull("deletedAt") }
    val edits = mutableListOf<GrowthGoalEdit>()
    // A change for the current period ends at the next period, so a default goal is put in from there on.
    if (mode == GrowthGoalStart.CURRENT_PERIOD && active.none { Instant.parse(it.str("effectiveFrom")) == nextPeriod }) {
        // The baseline runs until the earliest active goal starting after it, or stays open-ended
        // with a null end when none follows.
        val previousEnd = active.map { Instant.parse(it.str("effectiveFrom")) }.filter { it > nextPeriod }.minOrNull()
        // Any record already starting at that instant, deleted or not, becomes the edit target
        // instead of a new one.
        val baseline = children.firstOrNull { Instant.parse(it.str("effectiveFrom")) == nextPeriod }
        val baselineValue = if (type == "WEEKLY_DAYS") 5 else 20
        edits += GrowthGoalEdit(baseline, goalBody(childId, type, baselineValue, nextPeriod, previousEnd))
    }
    // A record with the same start is reused; only a current-period change gets an end, at
    // nextPeriod, while other modes stay open-ended.
    val exact = children.firstOrNull { Instant.parse(it.str("effectiveFrom")) == effectiveFrom }
    edits += GrowthGoalEdit(exact, goalBody(childId, type, value, effectiveFrom, if (mode == GrowthGoalStart.CURRENT_PERIOD) nextPeriod else null))
    // Active goals that began earlier and still run past the new start keep their value and start,
    // but now end at effectiveFrom.
    active.filter {
        Instant.parse(it.str("effectiveFrom")) < effectiveFrom &&
            (it.isNull("effectiveTo") || Instant.parse(it.str("effectiveTo")) > effectiveFrom)
    }.forEach { goal ->
        val end = Instant.parse(goal.str("effectiveFrom"))
        edits += GrowthGoalEdit(goal, goalBody(childId, type, goal.optInt("value"), end, effectiveFrom))
    }
    // Later active goals go out with an empty body and the flag set; a current-period change
    // limits this to goals before nextPeriod, which the baseline covers.
    active.filter {
        Instant.parse(it.str("effectiveFrom")) > effectiveFrom &&
            (mode != GrowthGoalStart.CURRENT_PERIOD || Instant.parse(it.str("effectiveFrom")) < nextPeriod)
    }.forEach { goal ->
        edits += GrowthGoalEdit(goal, json(), true)
    }
    return edits
}

/**
 * Instants are written with Instant.toString (ISO-8601), and a missing end is passed on as null.
 */
private fun goalBody(childId: String, goalType: String, value: Int, effectiveFrom: Instant, effectiveTo: Instant?): JSONObject =
    json(
        "childId" to childId,
        "goalType" to goalType,
        "value" to value,
        "effectiveFrom" to effectiveFrom.toString(),
        "effectiveTo" to effectiveTo?.toString(),
    )
