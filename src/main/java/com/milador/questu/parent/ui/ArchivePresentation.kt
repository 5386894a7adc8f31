/*
 * Builds the parent app's history views from archived sync data: weekly progress summaries and a
 * per-month list of family reward periods. mergeArchivePages first combines archive pages into one
 * object, keeping the highest revision of each entity. archiveWeek replays each elapsed day of a
 * week through archiveDayTasks, which decides which tasks belonged to that day and sorts them by
 * review status, then adds growth-day facts and the weekly period record. familyRewardHistory
 * merges archived and live reward and growth records and derives a status for each week and for
 * the month. archiveScoped limits every lookup to the selected child and family.
 */
package com.milador.questu.parent.ui

import com.milador.questu.parent.data.EvidencePolicy
import com.milador.questu.parent.data.ParentState
import com.milador.questu.parent.data.json
import org.json.JSONArray
import org.json.JSONObject
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters

/**
 * Returns the Monday on or before the given day: a Sunday maps to six days earlier and a Monday to
 * itself.
 */
internal fun archiveWeekStart(day: LocalDate): LocalDate = day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))

/**
 * Week starts can begin in the previous month: if the 1st is a Wednesday, the first entry is the
 * Monday two days earlier, and no Monday on or after next month's 1st is included.
 */
internal fun archiveMonthWeeks(month: YearMonth): List<LocalDate> =
    generateSequence(archiveWeekStart(month.atDay(1))) { it.plusWeeks(1) }
        .takeWhile { it < month.plusMonths(1).atDay(1) }
        .toList()

/**
 * Ten-character values are parsed as ISO dates and give null if invalid; values of any other
 * length go through localDate.
 */
internal fun archiveDate(value: String): LocalDate? =
    if (value.length == 10) runCatching { LocalDate.parse(value) }.getOrNull() else localDate(value)

/**
 * Turns the submission instant into a date in the zone the child submitted from, so a late-evening
 * submission stays on its local day; any parse failure yields null.
 */
internal fun archiveCompletionDate(row: JSONObject): LocalDate? = runCatching {
    val instant = Instant.parse(row.s("submittedAt"))
    // A missing or unknown zone id falls back to the device zone, so the row is still kept.
    val zoneId = runCatching { ZoneId.of(row.s("submittedTimeZoneIdentifier")) }.getOrDefault(ZoneId.systemDefault())
    instant.atZone(zoneId).toLocalDate()
}.getOrNull()

/**
 * The extension and the plain function would compile to the same JVM static signature, so the
 * extension needs its own JVM name.
 */
@JvmName("archiveCompletionDateOf")
internal fun JSONObject.archiveCompletionDate(): LocalDate? = archiveCompletionDate(this)

/**
 * Keeps only undeleted rows for this child and family in the mainlandChina region.
 */
internal fun archiveScoped(rows: List<JSONObject>, child: String?, family: String?): List<JSONObject> =
    rows.filter { it.s("childId") == child && it.s("familyId") == family && it.s("serviceRegion") == "mainlandChina" && it.s("deletedAt").isEmpty() }

/**
 * The result has the same shape as a page: taskCompletions and reviewResults at the top level, and
 * every collection from any page under domainEntities.
 */
internal fun mergeArchivePages(pages: List<JSONObject>): JSONObject {
    // Keeps the highest revision of every entity, grouped by the collection's id field.
    fun merge(target: JSONObject, collection: String, rows: List<JSONObject>) {
        val idKey = mapOf(
            "taskCompletions" to "completionId",
            "reviewResults" to "reviewResultId",
            "growthDayFacts" to "growthDayFactId",
            "growthPeriodRecords" to "growthPeriodRecordId",
            "familyRewardRecords" to "familyRewardRecordId",
            "rewardExecutions" to "rewardExecutionId",
            "walletTransactions" to "timeWalletTransactionId",
            "walletExpirations" to "walletExpirationId",
            "entertainmentSessions" to "entertainmentSessionId",
        )[collection]
        // Rows without a usable id are identified by their whole content.
        fun id(row: JSONObject): String = idKey?.let { key -> row.s(key).takeUnless { it.isBlank() } } ?: row.toString()
        // A missing revision reads as 0, and on equal revisions maxBy keeps the first row seen, so
        // an earlier page wins a tie.
        target.put(collection, JSONArray(rows.groupBy { id(it) }.values.map { group -> group.maxBy { it.optInt("revision") } }))
    }

    val result = json("domainEntities" to json())
    listOf("taskCompletions", "reviewResults").forEach { merge(result, it, pages.flatMap { page -> page.rows(it) }) }
    pages.flatMap { page -> page.optJSONObject("domainEntities")?.keys()?.asSequence()?.toList() ?: emptyList() }.distinct().forEach { collection ->
        merge(result.getJSONObject("domainEntities"), collection, pages.flatMap { page -> page.optJSONObject("domainEntities")?.rows(collection).orEmpty() })
    }
    return result
}

/**
 * Counts a day's tasks as they stood up to that day: completions after the day are ignored, but
 * review results are used as given.
 */
internal fun archiveDayTasks(
    state: ParentState,
    child: String?,
    day: LocalDate,
    completions: List<JSONObject>,
    reviews: List<JSONObject>,
): ArchiveTaskCounts {
    val scopedCompletions = archiveScoped(completions, child, state.family?.s("familyId"))
        .filter { archiveCompletionDate(it)?.let { value -> value <= day } == true }
    // If two reviews share a completion id, the later one in the list wins.
    val reviewByCompletion = reviews.associateBy { it.s("completionId") }
    val latestByTask = scopedCompletions
        .filter { archiveCompletionDate(it) == day }
        .groupBy { it.s("taskId") }
        .mapValues { (_, rows) -> rows.maxBy { it.s("submittedAt") } }
    // Only active, undeleted tasks of this child created on or before the day qualify; isActive
    // defaults to true.
    val tasks = state.tasks.filter {
        it.s("childId") == child &&
            it.s("deletedAt").isEmpty() &&
            it.optBoolean("isActive", true) &&
            localDate(it.s("createdAt"))?.let { created -> created <= day } == true
    }.filter { task ->
        if (task.s("repeatType") != "NONE") {
            // Passes the ISO weekday number, 1 for Monday through 7 for Sunday.
            taskOccursOn(task, day.dayOfWeek.value)
        } else {
            // One-time tasks are judged by their current-cycle submissions up to this day, and the
            // first matching case below decides.
            val rows = archiveTaskCycle(scopedCompletions, task)
            val latest = rows.maxByOrNull { it.s("submittedAt") }
            when {
                // An approved task drops out of the list, though a completion made that same day
                // still enters through latestByTask.
                rows.any { archiveTaskStatus(reviewByCompletion, it) in setOf("APPROVED", "AUTO_APPROVED") } -> false
                rows.any { archiveTaskStatus(reviewByCompletion, it) == "PENDING" } -> true
                // A rejection keeps the task listed only on the day it was reviewed.
                latest?.let { archiveTaskStatus(reviewByCompletion, it) } == "REJECTED" ->
                    reviewByCompletion[latest?.s("completionId")]?.s("reviewedAt").orEmpty().let { localDate(it) == day }
                latest?.let { archiveTaskStatus(reviewByCompletion, it) } == "RETURNED_FOR_RETRY" -> true
                // A specific-date task shows only on that date; an unparsable date leaves it
                // shown.
                task.s("oneTimeScheduleKind") == "SPECIFIC_DATE" -> localDate(task.s("oneTimeScheduledDate"))?.let { it == day } ?: true
                else -> true
            }
        }
    }
    val counted = tasks.associateBy { it.s("taskId") }
    // Tasks completed that day count even if they fail the task filter above.
    val dayTaskIds = counted.keys + latestByTask.keys
    var completed = 0
    var pending = 0
    dayTaskIds.forEach { taskId ->
        // One-time tasks without a completion that day fall back to their latest completion in the current cycle.
        val completion = latestByTask[taskId] ?: counted[taskId]?.takeIf { it.s("repeatType") == "NONE" }?.let { task ->
            archiveTaskCycle(scopedCompletions, task).maxByOrNull { it.s("submittedAt") }
        }
        // Any other status, or no completion at all, falls into the remainder.
        when (completion?.let { archiveTaskStatus(reviewByCompletion, it) }) {
            "PENDING" -> pending++
            "APPROVED", "AUTO_APPROVED" -> completed++
        }
    }
    // With four task ids, two approved and one pending, this gives 2 completed, 1 pending and 1
    // remaining.
    return ArchiveTaskCounts(completed, pending, dayTaskIds.size - completed - pending)
}

/**
 * Returns this task's submissions made on or after its cycle start, with createdAt given as the
 * fallback; start and submittedAt are compared as strings.
 */
private fun archiveTaskCycle(rows: List<JSONObject>, task: JSONObject): List<JSONObject> {
    val start = task.s("oneTimeCycleStartedAt", task.s("createdAt"))
    return rows.filter { it.s("taskId") == task.s("taskId") && it.s("submittedAt") >= start }
}

/**
 * Passes the review with the same completion id to EvidencePolicy, or null when there is none.
 */
private fun archiveTaskStatus(reviews: Map<String, JSONObject>, completion: JSONObject): String =
    EvidencePolicy.status(completion, reviews[completion.s("completionId")])

internal fun archiveWeek(
    state: ParentState,
    child: String?,
    start: LocalDate,
    archive: JSONObject,
    today: LocalDate = LocalDate.now(),
): ArchiveWeekData {
    val domain = archive.optJSONObject("domainEntities")
    val growthDays = archiveScoped(domain?.rows("growthDayFacts").orEmpty(), child, state.family?.s("familyId"))
    val schedule = archiveScoped(domain?.rows("growthPeriodRecords").orEmpty(), child, state.family?.s("familyId"))
        .firstOrNull { it.s("periodType") == "WEEKLY" && archiveDate(it.s("periodStartDate")) == start }
    // Days after today are dropped, so the current week covers only elapsed days.
    val days = (0L..6L).map { start.plusDays(it) }.filter { it <= today }
    val tasks = days.map { archiveDayTasks(state, child, it, archive.rows("taskCompletions"), archive.rows("reviewResults")) }
    val growthRows = growthDays.filter { archiveDate(it.s("dateKey")) in days }
    val completed = tasks.sumOf { it.completed }
    val total = tasks.sumOf { it.total }
    val seconds = growthRows.sumOf { it.optInt("earnedSeconds") }
    // With no day facts for the week, the period record's currentGrowthDays is used, or 0.
    val achieved = if (growthRows.isEmpty()) schedule?.optInt("currentGrowthDays") ?: 0 else growthRows.count { it.optBoolean("achieved") }
    // Integer division turns 150 seconds into 2 minutes; a null targetDaysSnapshot stays null
    // instead of 0, and the last flag marks the week containing today.
    return ArchiveWeekData(start, completed, total, seconds / 60, achieved, schedule?.takeUnless { it.isNull("targetDaysSnapshot") }?.optInt("targetDaysSnapshot"), schedule?.optBoolean("hasEverReachedGoal") == true, start == archiveWeekStart(today))
}

/**
 * Sorted newest start first; a month beginning on a Monday shares a start with its first week, and
 * the tie is ordered by type.
 */
internal fun familyRewardHistory(
    state: ParentState,
    child: String?,
    month: YearMonth,
    archive: JSONObject? = null,
    today: LocalDate = LocalDate.now(),
): List<FamilyRewardHistoryRow> {
    // Archived and live reward records are combined and cut to the highest revision per
    // familyRewardRecordId.
    val scopedRecords = archiveScoped(
        (archive?.optJSONObject("domainEntities")?.rows("familyRewardRecords").orEmpty() + state.rewardRecords),
        child,
        state.family?.s("familyId"),
    ).groupBy { it.s("familyRewardRecordId") }.values.map { rows -> rows.maxBy { it.optInt("revision") } }
    val growthRecords = archiveScoped(
        archive?.optJSONObject("domainEntities")?.rows("growthPeriodRecords").orEmpty() + state.growthPeriods,
        child,
        state.family?.s("familyId"),
    )
    val plans = archiveScoped(state.rewardPlans, child, state.family?.s("familyId"))
    val starts = archiveMonthWeeks(month).map { "WEEKLY" to it } + ("MONTHLY" to month.atDay(1))
    return starts.map { (periodType, start) ->
        val record = scopedRecords.filter { it.s("periodType") == periodType && archiveDate(it.s("periodStartDate")) == start }.maxByOrNull { it.optInt("revision") }
        val plan = plans.filter { it.s("periodType") == periodType && archiveDate(it.s("periodStartDate")) == start }.maxByOrNull { it.optInt("revision") }
        val growth = growthRecords.filter { it.s("periodType") == periodType && archiveDate(it.s("periodStartDate")) == start }.maxByOrNull { it.optInt("revision") }
        val end = if (periodType == "WEEKLY") start.plusWeeks(1) else start.plusMonths(1)
        // A stored record status wins; otherwise the status comes from the plan, goal progress and
        // where today falls.
        val status = record?.s("status") ?: when {
            plan == null -> "UNSET"
            !plan.optBoolean("isEnabled") -> "DISABLED"
            growth?.optBoolean("hasEverReachedGoal") == true -> "REACHED"
            // The end is exclusive: a week starting Monday the 3rd ends Monday the 10th, so an
            // unreached week is MISSED from the 10th on.
            today >= end -> "MISSED"
            today < start -> "UPCOMING"
            else -> "IN_PROGRESS"
        }
        // Without a record or plan, a placeholder with a weekly or monthly title is used; target
        // days prefer the record's snapshot, and growth days prefer the growth record's current
        // count.
        FamilyRewardHistoryRow(periodType, start, end, record ?: plan ?: json("title" to if (periodType == "WEEKLY") "周奖励" else "月奖励"), record, status, record?.takeUnless { it.isNull("targetDaysSnapshot") }?.optInt("targetDaysSnapshot") ?: growth?.takeUnless { it.isNull("targetDaysSnapshot") }?.optInt("targetDaysSnapshot"), growth?.takeUnless { it.isNull("currentGrowthDays") }?.optInt("currentGrowthDays") ?: record?.takeUnless { it.isNull("growthDaysAtUnlock") }?.optInt("growthDaysAtUnlock"))
    }.sortedWith(compareByDescending<FamilyRewardHistoryRow> { it.start }.thenBy { it.type })
}
