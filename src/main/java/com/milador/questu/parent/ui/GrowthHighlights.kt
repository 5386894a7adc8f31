/*
 * Derives a short list of month highlights for a parent from JSON records for days, task
 * completions, reviews, growth periods and goals, and it only reads them. generate first finds the
 * month's evaluation window, which ends at the earlier of next month's first day and tomorrow. It
 * then tests each candidate highlight on its own against live records in that window. Finally it
 * keeps the highest-priority candidate in each category, breaking ties by id, and orders the
 * survivors by priority, then achievedAt, then id. parseDate turns every timestamp into a local
 * date in the caller's zone.
 */
package com.milador.questu.parent.ui

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import org.json.JSONObject

/**
 * 成长亮点：从报告期的客户端历史投影数据纯本地推导，不写入任何数据，最多输出 4 条。
 */
internal object GrowthHighlights {

    /**
     * Several highlights can qualify at once. A month still in progress is judged only on the days
     * so far, today included. Passing null for previousMonthDays turns off only the
     * month-over-month comparison.
     */
    fun generate(
        month: YearMonth,
        today: LocalDate,
        days: List<JSONObject>,
        completions: List<JSONObject>,
        reviews: List<JSONObject>,
        periods: List<JSONObject>,
        goals: List<JSONObject>,
        previousMonthDays: List<JSONObject>? = null,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<GrowthHighlight> {
        val monthStart = month.atDay(1)
        val nextMonthStart = month.plusMonths(1).atDay(1)
        // 统计区间的上界（不含）：下月首日与明日中较早者。
        val compareCutoff = minOf(nextMonthStart, today.plusDays(1))
        // A month that starts after today gets a cutoff at or before its first day, so it yields
        // nothing.
        if (compareCutoff <= monthStart) return emptyList()

        // Day records are matched by comparing dateKey strings with LocalDate.toString() of the
        // bounds, so dateKey must use that same text form. If two live records share a dateKey,
        // associateBy keeps the last one.
        val monthDays = days.filter { isLive(it) }
            .filter {
                val key = it.s("dateKey")
                key >= monthStart.toString() && key < compareCutoff.toString()
            }
            .associateBy { it.s("dateKey") }
        val achievedDays = monthDays.values.count { it.optBoolean("achieved") }
        // Seconds are floored to minutes per day before summing, so two days of 90 seconds give 2
        // minutes rather than 3. Negative values count as zero.
        val earnedMinutes = monthDays.values.sumOf { it.optInt("earnedSeconds").coerceAtLeast(0) / 60 }

        val dailyRecords = goals.filter { isLive(it) && it.s("goalType") == "DAILY_MINUTES" }
        // This is the earliest start among live DAILY_MINUTES goals, and entries whose
        // effectiveFrom does not parse are skipped. A null here turns off the first-success,
        // comparison and average highlights.
        val firstDailyEffectiveDate = dailyRecords.mapNotNull { parseDate(zone, it.s("effectiveFrom")) }.minOrNull()

        val activeMonthPeriods = periods
            .filter { isLive(it) }
            .distinctBy { it.s("growthPeriodRecordId") }
        // The month's own MONTHLY period is found by turning its start instant into a local date
        // in zone and matching it to the month's first day.
        val monthlyPeriod = activeMonthPeriods.firstOrNull {
            it.s("periodType") == "MONTHLY" &&
                parseDate(zone, it.s("periodStartDate")) == monthStart
        }

        val candidates = mutableListOf<GrowthHighlight>()

        // 1. myFirstSuccess：配置时间后第一次本月目标达成。
        if (firstDailyEffectiveDate != null && monthlyPeriod != null && monthlyPeriod.optBoolean("hasEverReachedGoal")) {
            // If any earlier MONTHLY period ever reached its goal, the first-success highlight is
            // suppressed. So it can appear only for the earliest such month in the supplied
            // periods.
            val alreadyHadEarlier = activeMonthPeriods.any {
                it.s("periodType") == "MONTHLY" &&
                    it.optBoolean("hasEverReachedGoal") &&
                    parseDate(zone, it.s("periodStartDate"))?.isBefore(monthStart) == true
            }
            if (!alreadyHadEarlier) {
                candidates += GrowthHighlight(
                    id = "firstMonth:$month",
                    category = "result",
                    labelZh = "第一次达成本月目标",
                    labelEn = "First monthly goal achieved",
                    noteZh = "你已完成 $achievedDays 个成长日",
                    noteEn = "You completed $achievedDays growth days",
                    priority = 100,
                    achievedAt = monthlyPeriod.s("firstReachedAt"),
                )
            }
        }

        // 2. growthDays：本月已有历史的成长日。
        if (achievedDays >= 5) {
            candidates += GrowthHighlight(
                id = "growthDays:$month",
                category = "result",
                labelZh = "本月已经有 $achievedDays 个成长日",
                labelEn = "$achievedDays growth days this month",
                noteZh = "每一次完成都在留下脚印",
                noteEn = "Every completed task leaves a footprint",
                priority = 70,
            )
        }

        // 3. weeklyGoalStreak：本月有任意周目标达标历史。
        val monthWeeklyAchieved = activeMonthPeriods.filter {
            // A weekly period counts toward this month by the date it was first reached, within
            // the whole calendar month rather than compareCutoff. So a week that began last month
            // but was achieved this month counts here.
            it.s("periodType") == "WEEKLY" &&
                it.optBoolean("hasEverReachedGoal") &&
                parseDate(zone, it.s("firstReachedAt"))?.let { firstReached ->
                    firstReached >= monthStart && firstReached < nextMonthStart
                } == true
        }
        if (monthWeeklyAchieved.isNotEmpty()) {
            // achievedAt takes the smallest firstReachedAt string, which is the earliest instant
            // only when all values share one ISO form.
            candidates += GrowthHighlight(
                id = "weekly:$month",
                category = "consistency",
                labelZh = "本月达成周目标 ${monthWeeklyAchieved.size} 次",
                labelEn = "${monthWeeklyAchieved.size} weekly goals achieved this month",
                noteZh = "一周一周，稳稳向前",
                noteEn = "Steady progress, week by week",
                priority = 80,
                achievedAt = monthWeeklyAchieved.minOf { it.s("firstReachedAt") },
            )
        }

        // 4. comparisonImprovement：对比上月同期。
        if (previousMonthDays != null && firstDailyEffectiveDate != null &&
            firstDailyEffectiveDate <= month.minusMonths(1).atDay(1)
        ) {
            // This runs only when a daily goal was already in force by the previous month's first
            // day, so both months are measured under a configured goal.
            val prevMonth = month.minusMonths(1)
            // dayOffset is the number of days counted this month, and it is at least 1 because of
            // the early return. With today on the 10th it is 10, and the previous month is then
            // counted from day 1 through day 10 inclusive. For a finished 31-day month after a
            // 30-day one, the end is clamped to day 30.
            val dayOffset = ChronoUnit.DAYS.between(monthStart, compareCutoff)
            val prevCompareCutoff = prevMonth.atDay(
                minOf(dayOffset.toInt(), prevMonth.lengthOfMonth()),
            )
            val prevAchievedSameRange = previousMonthDays
                .filter { isLive(it) && it.optBoolean("achieved") }
                .filter {
                    val key = it.s("dateKey")
                    key >= prevMonth.atDay(1).toString() && key <= prevCompareCutoff.toString()
                }
                .distinctBy { it.s("dateKey") }
                .size
            // Only a strict increase produces a highlight; an equal or lower count adds nothing.
            val delta = achievedDays - prevAchievedSameRange
            if (delta > 0) {
                candidates += GrowthHighlight(
                    id = "comparison:$month",
                    category = "progress",
                    labelZh = "比上月同期多 $delta 个成长日",
                    labelEn = "$delta more growth days than last month at this point",
                    noteZh = "这份进步看得见",
                    noteEn = "Your progress is showing",
                    priority = 90,
                )
            }
        }

        // 6. monthMinutesAndTasks：本月获得的分钟数与完成的任务数各为一条。
        if (earnedMinutes >= 30) {
            candidates += GrowthHighlight(
                id = "minutes:$month",
                category = "progress",
                labelZh = "本月通过任务获得 $earnedMinutes 分钟",
                labelEn = "$earnedMinutes minutes earned through tasks this month",
                noteZh = "努力换来了更多自由",
                noteEn = "Your effort brings more freedom",
                priority = 30,
            )
        }
        // 5. monthlyAverageGoal：从首条 DAILY_MINUTES 生效日起，本月累计获得的分钟数
        // 不低于逐日适用目标分钟数的合计时成立；任一天没有适用目标则不生成。
        if (firstDailyEffectiveDate != null) {
            // The loop walks day by day from the later of the month's first day and the first goal
            // start, up to compareCutoff. If that start is already at or past the cutoff, no day
            // is walked and evaluatedDays stays 0.
            var allDaysHaveTarget = true
            var evaluatedDays = 0
            var targetMinutes = 0
            var earnedInRange = 0
            var cursor = if (monthStart >= firstDailyEffectiveDate) monthStart else firstDailyEffectiveDate
            while (cursor < compareCutoff) {
                val record = monthDays[cursor.toString()]
                val dayStart = cursor.atStartOfDay(zone).toInstant()
                val dayEnd = cursor.plusDays(1).atStartOfDay(zone).toInstant()
                // A positive goalMinutes on the day record wins. Otherwise the target comes from a
                // live daily goal whose effective window overlaps that local day, taking the
                // greatest effectiveFrom string when several overlap.
                var target = record?.optInt("goalMinutes", 0)?.takeIf { it > 0 }
                val activeDaily = dailyRecords.filter { g ->
                    val from = runCatching { Instant.parse(g.s("effectiveFrom")) }.getOrNull() ?: return@filter false
                    // An empty or unparseable effectiveTo leaves the goal open-ended.
                    val to = g.s("effectiveTo").takeIf { it.isNotEmpty() }
                        ?.let { runCatching { Instant.parse(it) }.getOrNull() }
                    from < dayEnd && (to == null || to > dayStart)
                }.maxByOrNull { it.s("effectiveFrom") }
                if (target == null) target = activeDaily?.optInt("value", 0)?.takeIf { it > 0 }
                if (target == null) {
                    // A single day with no positive target stops the walk and cancels this
                    // highlight, even when the totals so far would pass.
                    allDaysHaveTarget = false
                    break
                }
                // A day with no record counts as 0 earned minutes but still adds its target.
                earnedInRange += (record?.optInt("earnedSeconds", 0)?.coerceAtLeast(0) ?: 0) / 60
                targetMinutes += target
                evaluatedDays++
                cursor = cursor.plusDays(1)
            }
            // Example: three days with targets 20, 20 and 30 sum to 70. Earning 10, 40 and 25
            // minutes gives 75, so the goal counts as met on average even though the first day
            // fell short.
            if (allDaysHaveTarget && evaluatedDays > 0 && targetMinutes > 0 && earnedInRange >= targetMinutes) {
                candidates += GrowthHighlight(
                    id = "average:$month",
                    category = "tasks",
                    labelZh = "本月平均每天达到成长目标",
                    labelEn = "Daily growth goals met on average this month",
                    noteZh = "稳定的努力最有力量",
                    noteEn = "Consistent effort makes a difference",
                    priority = 60,
                )
            }
        }

        // A completion counts only if a live, unrevoked review with the same completionId was
        // APPROVED or AUTO_APPROVED.
        val approvedReviewIds = reviews
            .filter { isLive(it) && it.s("revokedAt").isEmpty() && it.s("decision") in listOf("APPROVED", "AUTO_APPROVED") }
            .map { it.s("completionId") }
            .toSet()
        val monthTasks = completions
            .filter { isLive(it) && it.s("completionId") in approvedReviewIds }
            .filter {
                // Tasks are placed on a day by submittedAt in zone and use the same window as the
                // day records. An unparseable submittedAt leaves the completion out.
                val key = parseDate(zone, it.s("submittedAt"))
                key != null && key >= monthStart && key < compareCutoff
            }
            .distinctBy { it.s("completionId") }
            .size
        if (monthTasks >= 5) {
            candidates += GrowthHighlight(
                id = "tasks:$month",
                category = "tasks",
                labelZh = "本月完成了 $monthTasks 个任务",
                labelEn = "$monthTasks tasks completed this month",
                noteZh = "行动正在变成习惯",
                noteEn = "Action is becoming a habit",
                priority = 40,
            )
        }

        // 每 category 最多一条（priority 高者先），最多 4 条，priority desc → achievedAt asc → id asc。
        return candidates
            .groupBy { it.category }
            .map { (_, items) ->
                items.sortedWith(compareByDescending<GrowthHighlight> { it.priority }.thenBy { it.id }).first()
            }
            .sortedWith(compareByDescending<GrowthHighlight> { it.priority }.thenBy { it.achievedAt }.thenBy { it.id })
            .take(4)
    }

    /**
     * This accepts only strings that Instant.parse can read; anything else returns null instead of
     * throwing.
     */
    private fun parseDate(zone: ZoneId, s: String): LocalDate? =
        runCatching { Instant.parse(s).atZone(zone).toLocalDate() }.getOrNull()

    /**
     * A record is live while its deletedAt value is empty, and every input list above passes
     * through this check.
     */
    private fun isLive(obj: JSONObject): Boolean = obj.s("deletedAt").isEmpty()
}
