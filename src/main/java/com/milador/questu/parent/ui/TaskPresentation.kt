/*
 * Works out how the parent screen shows tasks stored as JSON: whether a one-time task is still
 * listed or should reopen, whether a task falls on a weekday numbered 1 (Monday) to 7 (Sunday) as
 * in DayOfWeek.value, its reward minutes for that day, and an English or Chinese schedule label.
 * The visibility and reopen checks use the same cycle window: the task's completions submitted at
 * or after the cycle start, matched against ParentState reviews and pending reviews. Dates are
 * read as instants and turned into calendar days in the device's default zone.
 */
package com.milador.questu.parent.ui

import com.milador.questu.parent.data.ParentState
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * Any parse failure gives null, so an unreadable scheduled date makes taskOccursOn false, skips
 * the past-date checks, and is labelled as any day.
 */
internal fun localDate(value: String): LocalDate? = runCatching { Instant.parse(value).atZone(ZoneId.systemDefault()).toLocalDate() }.getOrNull()

// One-time tasks stay visible to the parent until an approval in the current cycle closes them.
internal fun parentTaskVisible(task: JSONObject, state: ParentState, today: LocalDate = LocalDate.now()): Boolean {
    if (task.s("repeatType") != "NONE") return true
    // The cycle starts at oneTimeCycleStartedAt, or at createdAt when that is absent, and
    // submittedAt is compared to it as a string.
    val start = task.s("oneTimeCycleStartedAt", task.s("createdAt"))
    val completions = state.completions.filter { it.s("taskId") == task.s("taskId") && it.s("submittedAt") >= start }
    val completionReviews = state.reviews.filter { review -> completions.any { it.s("completionId") == review.s("completionId") } }
    // An unrevoked approval of any completion in the cycle hides the task, even when a later
    // completion is still pending.
    if (completionReviews.any { it.s("decision") in listOf("APPROVED", "AUTO_APPROVED") && it.s("revokedAt").isEmpty() }) return false
    // This runs before the rejected and retry checks, so a pending completion keeps the task
    // visible whatever earlier reviews said.
    if (state.pendingReviews.any { pending -> completions.any { it.s("completionId") == pending.s("completionId") } }) return true
    val latest = completions.maxByOrNull { it.s("submittedAt") }
    // Only the review of the newest completion decides between rejected and returned; with no
    // review, control falls through to the date check.
    if (completionReviews.firstOrNull { it.s("completionId") == latest?.s("completionId") }?.s("decision") == "REJECTED") return false
    if (completionReviews.firstOrNull { it.s("completionId") == latest?.s("completionId") }?.s("decision") == "RETURNED_FOR_RETRY") return true
    // A specific date before today hides the task, while today or a later date keeps it shown.
    if (task.s("oneTimeScheduleKind") == "SPECIFIC_DATE") localDate(task.s("oneTimeScheduledDate"))?.let { if (it < today) return false }
    return true
}

internal fun taskOccursOn(task: JSONObject, weekday: Int): Boolean {
    // A task with no isActive field counts as active.
    if (!task.optBoolean("isActive", true)) return false
    if (task.s("repeatType") == "NONE") {
        if (task.s("oneTimeScheduleKind") == "SPECIFIC_DATE") return localDate(task.s("oneTimeScheduledDate"))?.dayOfWeek?.value == weekday
        return true
    }
    val days = task.optJSONArray("repeatDays")
    // A missing or empty repeatDays list means every day, whatever the repeatType.
    if (task.s("repeatType") == "DAILY" || days == null || days.length() == 0) return true
    return (0 until days.length()).any { days.optInt(it) == weekday }
}

internal fun taskRewardOn(task: JSONObject, weekday: Int): Int {
    val days = task.optJSONArray("repeatDays")
    // Recurring tasks that cover every day of the week.
    val isDaily = task.s("repeatType") != "NONE" && (
        task.s("repeatType") == "DAILY" ||
            days == null ||
            days.length() == 0 ||
            (1..7).all { d -> (0 until days.length()).any { days.optInt(it) == d } }
        )
    // Nothing here checks whether the task occurs that day, so callers filter first; for example,
    // 25 minutes with a multiplier of 1.5 on Saturday (6) gives 37.5, which rounds to 38.
    val stored = task.optDouble("weekendRewardMultiplier", 2.0)
    // Only daily tasks earn the weekend multiplier; unsupported values fall back to 2.0.
    val weekendMultiplier = if (weekday >= 6 && isDaily) {
        if (stored in listOf(1.0, 1.5, 2.0, 2.5, 3.0)) stored else 2.0
    } else {
        1.0
    }
    return (task.optInt("rewardMinutes") * weekendMultiplier).roundToInt()
}

internal fun weeklyRecurringSummary(tasks: List<JSONObject>, weekday: Int): Pair<Int, Int> {
    // One-time tasks are left out, and the pair holds the task count and the total reward minutes.
    val selected = tasks.filter { it.s("repeatType") != "NONE" && taskOccursOn(it, weekday) }
    return selected.size to selected.sumOf { taskRewardOn(it, weekday) }
}

internal fun taskScheduleLabel(task: JSONObject, chinese: Boolean, today: LocalDate = LocalDate.now()): String {
    if (task.s("repeatType") == "NONE") {
        val date = localDate(task.s("oneTimeScheduledDate"))
        val datePart = if (task.s("oneTimeScheduleKind") == "SPECIFIC_DATE" && date != null) {
            when {
                date == today -> if (chinese) "今天" else "Today"
                date == today.plusDays(1) -> if (chinese) "明天" else "Tomorrow"
                else -> if (chinese) "${date.monthValue}月${date.dayOfMonth}日" else date.toString()
            }
        } else if (chinese) "任意一天" else "Any day"
        return "${if (chinese) "一次性" else "Once"} · $datePart"
    }
    // The days go into a set, so order and duplicates are ignored; for example, [3, 1, 1] is
    // labelled "Mon, Wed".
    val days = task.optJSONArray("repeatDays")?.let { a -> (0 until a.length()).map { a.optInt(it) }.toSet() }.orEmpty()
    if (days.isEmpty() || days == (1..7).toSet()) return if (chinese) "每天" else "Daily"
    if (days == (1..5).toSet()) return if (chinese) "工作日" else "Weekdays"
    if (days == setOf(6, 7)) return if (chinese) "周末" else "Weekend"
    // Values outside 1..7 are dropped before they are used as list indexes.
    return days.filter { it in 1..7 }.sorted().joinToString(if (chinese) "、" else ", ") {
        if (chinese) "周${listOf("一", "二", "三", "四", "五", "六", "日")[it - 1]}" else listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")[it - 1]
    }
}

// A one-time task reopens once approved, or once its scheduled date has passed without a pending or rejected completion.
internal fun shouldReopenOneTime(task: JSONObject, state: ParentState, today: LocalDate = LocalDate.now()): Boolean {
    // Follows the same cycle window as parentTaskVisible, but an approval here means the task
    // should reopen.
    if (task.s("repeatType") != "NONE") return false
    val start = task.s("oneTimeCycleStartedAt", task.s("createdAt"))
    val completions = state.completions.filter { it.s("taskId") == task.s("taskId") && it.s("submittedAt") >= start }
    val ids = completions.map { it.s("completionId") }.toSet()
    val completionReviews = state.reviews.filter { ids.contains(it.s("completionId")) }
    if (completionReviews.any { it.s("decision") in listOf("APPROVED", "AUTO_APPROVED") && it.s("revokedAt").isEmpty() }) return true
    if (state.pendingReviews.any { ids.contains(it.s("completionId")) }) return false
    val latest = completions.maxByOrNull { it.s("submittedAt") }?.s("completionId")
    if (completionReviews.firstOrNull { it.s("completionId") == latest }?.s("decision") in listOf("REJECTED", "RETURNED_FOR_RETRY")) return false
    // A past specific date with no approval, pending completion, or rejected or returned latest
    // completion reopens the task.
    if (task.s("oneTimeScheduleKind") == "SPECIFIC_DATE") localDate(task.s("oneTimeScheduledDate"))?.let { if (it < today) return true }
    return false
}
