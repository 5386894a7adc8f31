/*
 * Renders a parent's month-by-month archive of one child's growth, tasks and reward time as
 * Compose UI built from JSON archive pages. Archive loads pages for the shown month through load
 * and merges them. It then derives earnings, growth days, completions and approved IDs, and feeds
 * them either to the calendar view (selected-day card plus weekly overview) or to the monthly
 * summary view with entries that open the weekly and reward sheets. The month, the selected date,
 * the payload and the sheet flags are MutableState objects remembered in Archive and passed by
 * reference to the helpers, so the navigation and picker code writes the same state the screen
 * reads. The lowercase wrappers near the end forward to the real content and draw nothing when the
 * child id is null.
 */
package com.milador.questu.parent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milador.questu.parent.data.ParentRepository
import com.milador.questu.parent.data.ParentState
import com.milador.questu.parent.data.parentWalletUsage
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import org.json.JSONObject

// Month navigator row: previous-month control, the month label that opens the calendar, and
// next-month control (only enabled for months before the current one).
@Composable private fun MonthNavigator(month: YearMonth, previous: () -> Unit, next: () -> Unit, calendar: () -> Unit) {
    // The three controls sit centred in a full-width row, and the label between the two 44dp
    // squares is itself the calendar trigger.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.testTag("archive.month.previous").size(44.dp).background(softGreen, RoundedCornerShape(12.dp)).clickable(onClick = previous), contentAlignment = Alignment.Center) {
            QuestIcon("chevron.left", size = 24.dp)
        }
        Row(Modifier.testTag("archive.calendar").padding(horizontal = 20.dp).heightIn(min = 44.dp).clickable(onClick = calendar), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The English form formats with Locale.ENGLISH, so the month name stays English
            // whatever the device locale is.
            Text(tr("${month.year} 年 ${month.monthValue} 月", month.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH))), color = rootInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            QuestIcon("calendar", size = 13.dp, tint = green)
        }
        // YearMonth compares chronologically, so while the shown month is the current one the
        // right control is greyed and its click is disabled, keeping navigation out of future
        // months.
        val nextEnabled = month < YearMonth.now()
        Box(Modifier.size(44.dp).background(if (nextEnabled) softGreen else Color(0xFFF2F2EC), RoundedCornerShape(12.dp)).clickable(enabled = nextEnabled, onClick = next), contentAlignment = Alignment.Center) {
            QuestIcon("chevron.right", size = 24.dp, tint = if (nextEnabled) green else muted.copy(alpha = .18f))
        }
    }
}

/**
 * Profile card for a child's saved packet; retained and contributionCount come from the caller and
 * are not derived from summary, while the month count is the size of monthArtifacts.
 */
@Composable private fun ChildArchiveProfile(summary: MonthSummary, retained: Int, contributionCount: Int) {
    val policy = summary.archiveRetentionPolicy
    Column(
        Modifier.fillMaxWidth().background(cardSurface, RoundedCornerShape(12.dp)).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(54.dp).background(softGreen, RoundedCornerShape(14.dp)).testTag("archive.child.avatar"), contentAlignment = Alignment.Center) {
                // Shows the uppercased first character of the name; an empty name yields an empty
                // avatar instead of failing.
                Text(summary.childName.firstOrNull()?.toString().orEmpty().uppercase(), color = green, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(tr("${summary.childName} 的档案夹", "${summary.childName}'s Packet"), color = rootInk, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(tr("近 6 个月保存了 ${summary.monthArtifacts.size} 个月、 $retained 个资料", "${summary.monthArtifacts.size} months and $retained artifacts are saved from the last six months"), color = muted, fontSize = 13.sp)
                // The same policy text is passed as both arguments, so the retention wording is
                // whatever the policy holds.
                Text(tr(policy.secondaryDetail, policy.secondaryDetail), color = muted, fontSize = 11.sp)
            }
        }
        Row(Modifier.fillMaxWidth().background(Color(0xFFF7FBEE), RoundedCornerShape(12.dp)).padding(horizontal = 12.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            QuestIcon("shield.checkered", size = 16.dp, tint = green)
            Text(tr(policy.primaryDetail, policy.primaryDetail), color = green, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        }
        // Each metric gets weight(1f), so the three tiles split the row into equal thirds.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            StageTripletMetric(
                value = summary.monthArtifacts.size.toString(),
                label = tr("保存", "Saved"),
                modifier = Modifier.weight(1f).testTag("archive.childProfile.months"),
            )
            StageTripletMetric(
                value = retained.toString(),
                label = tr("资料", "Packet"),
                modifier = Modifier.weight(1f).testTag("archive.childProfile.entries"),
            )
            StageTripletMetric(
                value = contributionCount.toString(),
                label = tr("累积", "Growth"),
                modifier = Modifier.weight(1f).testTag("archive.childProfile.credits"),
            )
        }
        Text(tr(policy.footnote, policy.footnote), color = muted, fontSize = 11.sp)
    }
}

/**
 * Monday-first month grid; by default only days up to today are tappable, and a day's dot colour
 * comes from its record in days matched on dateKey.
 */
@Composable
fun CalendarGrid(
    month: YearMonth,
    selected: LocalDate,
    days: List<JSONObject>,
    allowed: (LocalDate) -> Boolean = { it <= LocalDate.now() },
    select: (LocalDate) -> Unit,
) {
    // The header order Monday to Sunday matches ISO day-of-week values 1 to 7, which the lead
    // calculation below relies on.
    Row(verticalAlignment = Alignment.Top) {
        (1..7).forEach { n ->
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                Text(
                    tr(
                        listOf("一", "二", "三", "四", "五", "六", "日")[n - 1],
                        listOf("M", "T", "W", "T", "F", "S", "S")[n - 1],
                    ),
                    color = Muted,
                    fontSize = 11.sp,
                )
            }
        }
    }
    // ISO day-of-week is 1 for Monday, so a month whose first day is a Wednesday gets 2 leading
    // blank cells and one starting on Monday gets none.
    val lead = month.atDay(1).dayOfWeek.value - 1
    // Zeros mark blank cells; for a 31-day month starting on a Saturday there are 5 blanks plus 31
    // days, 36 cells in 6 rows of 7 with one cell in the last row.
    val cells = List(lead) { 0 } + (1..month.lengthOfMonth()).toList()
    cells.chunked(7).forEach { w ->
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
        for (i in 0..6) {
            // The last chunk can be shorter than 7, so missing positions read as 0 and become
            // blank cells that still take their share of the width.
            val d = w.getOrNull(i) ?: 0
            val day = if (d == 0) null else month.atDay(d)
            // Linear search per cell over the day records, matching the record's dateKey against
            // the ISO date text; the first match wins.
            val rec = days.firstOrNull { it.s("dateKey") == day?.toString() }
            // Achieved outranks earned seconds: a day that reached its goal is green even with
            // earnings, a day with only earned seconds is orange, otherwise muted.
            val dot =
                when {
                    rec?.optBoolean("achieved") == true -> Green
                    (rec?.optInt("earnedSeconds") ?: 0) > 0 -> RewardOrange
                    else -> Muted
                }
            // Clicks are enabled only for real days that allowed accepts, so blank cells and
            // disallowed future days ignore taps; selection is shown by background and border
            // together.
            Column(
                modifier =
                    Modifier.testTag("archive.day.$day").weight(1f).aspectRatio(.85f)
                        .background(if (day == selected) SoftGreen else Color.Transparent, RoundedCornerShape(12.dp))
                            .border(
                                1.dp,
                                if (day == selected) Green.copy(alpha=.4f) else Color.Transparent,
                                RoundedCornerShape(12.dp)
                            )
                            .clickable(enabled = day != null && allowed(day)) { day?.let(select) },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Blank cells render nothing inside, but the weight and aspect ratio above still
                // reserve their space so the columns line up.
                if (day != null) {
                    Text(
                        "$d",
                        color = if (allowed(day)) Ink else Muted.copy(alpha = .4f),
                        fontSize = 14.sp,
                        fontWeight = if (day == selected) FontWeight.Bold else FontWeight.Medium,
                    )
                    Spacer(Modifier.height(5.dp))
                    // With no record the dot is transparent rather than removed, keeping the
                    // number at the same height in every cell.
                    Box(
                        Modifier.size(5.dp).background(
                            if (rec == null) Color.Transparent else dot,
                            CircleShape
                        )
                    )
                }
            }
        }
    }
    }
}

/**
 * Base metric: a title above a large value with an optional smaller unit; tile wraps it in a white
 * bordered box, compact shrinks the fonts, and weight(1f) gives every metric an equal share of its
 * row.
 */
@Composable
private fun RowScope.ArchiveMetric(title: String, value: String, color: Color = rootInk, unit: String = "", compact: Boolean = false, tile: Boolean = false) {
    Column(
        modifier = Modifier
            .weight(1f)
            .then(
                if (tile) {
                    Modifier
                        .background(Color.White, RoundedCornerShape(14.dp))
                        .border(1.dp, border, RoundedCornerShape(14.dp))
                } else {
                    Modifier
                }
            )
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(title, color = detailMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
            Text(value, color = color, fontSize = if (compact) 18.sp else 24.sp, fontWeight = FontWeight.ExtraBold)
            // An empty unit adds no second Text, so the value sits alone at the bottom of the row.
            if (unit.isNotEmpty()) {
                Text(unit, color = color.copy(alpha = 0.7f), fontSize = if (compact) 11.sp else 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 2.dp))
            }
        }
    }
}

/**
 * Main archive screen; the load parameter defaults to the repository, and action is only handed on
 * to the today task sheet.
 */
@Composable
fun Archive(
    state: ParentState,
    childId: String?,
    repository: ParentRepository,
    action: (suspend () -> Unit) -> Unit,
    load: suspend (String, String, String) -> JSONObject = { id, start, end -> repository.loadArchive(id, start, end) },
) {
    // Remembered without keys, so the shown month and selected date survive recompositions and
    // child changes until the navigator or picker sets them.
    val monthState = remember { mutableStateOf(YearMonth.now()) }
    val selectedDateState = remember { mutableStateOf(LocalDate.now()) }
    val month = monthState.value
    // Keyed on child and month: switching either gives a fresh null payload, which hides the
    // previous month's data and shows the progress bar until the new load ends.
    val payloadState = remember(childId, month) { mutableStateOf<JSONObject?>(null) }
    val loadingState = remember { mutableStateOf(false) }
    // Also keyed on month and child, so an error banner from one month does not follow the user
    // into another.
    val loadErrorState = remember(month, childId) { mutableStateOf(false) }
    val showingMonthlyState = remember { mutableStateOf(false) }
    val showCalendarPickerState = remember { mutableStateOf(false) }
    val showTodaySheetState = remember { mutableStateOf(false) }
    val showWeeklySheetState = remember { mutableStateOf(false) }
    val showRewardSheetState = remember { mutableStateOf(false) }
    val currentSyncedAt = state.lastSyncedAt
    // Reruns when the child, the month or the last sync time changes; a rerun cancels the previous
    // coroutine first.
    LaunchedEffect(childId, month, currentSyncedAt) {
        // Without a child or while showing an offline snapshot nothing is fetched, so the payload
        // stays null for this key and the unavailable message appears.
        if (childId == null || state.isOfflineSnapshot) return@LaunchedEffect
        loadingState.value = true
        try {
            // Reads the state again; within one run it equals the month key, since a month change
            // restarts the effect.
            val currentMonth = monthState.value
            val previousMonth = currentMonth.minusMonths(1)
            val nextMonth = currentMonth.plusMonths(1)
            // Neighbouring months are fetched too when their days fall into the first or last week of this month.
            val months = buildList {
                add(currentMonth)
                if (archiveWeekStart(currentMonth.atDay(1)) < currentMonth.atDay(1)) add(previousMonth)
                // The next month is fetched only when this month does not end on a Sunday and that
                // month is not in the future, so viewing the current month never asks for the
                // following one.
                if (currentMonth.atEndOfMonth().dayOfWeek.value != DayOfWeek.SUNDAY.value && nextMonth <= YearMonth.now()) add(nextMonth)
            }
            // One load per month, run one after another, from the month's first day to the next
            // month's first day; if any call throws, the merge is skipped and the old payload
            // stays.
            val payloads = months.map { item ->
                load(childId, item.atDay(1).toString(), item.plusMonths(1).atDay(1).toString())
            }
            payloadState.value = mergeArchivePages(payloads)
            loadErrorState.value = false
        } catch (error: CancellationException) {
            throw error
        } catch (failure: Exception) {
            loadErrorState.value = true
        } finally {
            // Runs on success, failure and cancellation alike; a restarted run sets the flag to
            // true again at its start.
            loadingState.value = false
        }
    }

    val payload = payloadState.value
    val authoritativeEntities = payload?.optJSONObject("domainEntities")
    val familyId = state.family?.s("familyId")
    val cloudReviews = payload?.rows("reviewResults")
    // Earnings use the cloud reviews followed by the reviews held in local state, while the
    // approved ID set below uses only the cloud reviews.
    val earnings = archiveTaskEarnings(authoritativeEntities, childId, familyId, cloudReviews.orEmpty() + state.reviews)
    val cloudGrowthDays = archiveScoped(authoritativeEntities?.rows("growthDayFacts").orEmpty(), childId, familyId)
    val completions = archiveScoped(payload?.rows("taskCompletions").orEmpty(), childId, familyId)
    val reviews = cloudReviews.orEmpty()
    // A completion counts as approved when some review has decision APPROVED or AUTO_APPROVED and
    // no revokedAt text; a revoked approval therefore drops it from the monthly count.
    val approvedCompletionIds = reviews
        .filter {
            it.s("decision") in setOf("APPROVED", "AUTO_APPROVED") &&
                it.s("revokedAt").isEmpty()
        }
        .map { it.s("completionId") }
        .toSet()

    MonthNavigator(
        month = monthState.value,
        previous = { previousMonth(monthState, selectedDateState) },
        next = { nextMonth(monthState, selectedDateState) },
        calendar = { showCalendarPickerState.value = true }
    )
    // Index 0 is the calendar view, index 1 the monthly summary; the choice is remembered across
    // month changes.
    Segmented(
        options = listOf(tr("成长日历", "Growth calendar"), tr("月度总结", "Monthly summary")),
        selected = if (showingMonthlyState.value) 1 else 0,
        select = { showingMonthlyState.value = it == 1 },
    )
    // The banner appears above whatever payload is still held, so a failed refresh keeps the
    // earlier data visible.
    if (loadErrorState.value) {
        Text(
            tr("部分档案未读取成功，请联网刷新后重试。", "Some archive data could not be loaded. Refresh online and retry."),
            color = rewardOrange,
            fontSize = 12.sp,
        )
    }
    // The bar shows only while nothing is loaded yet; a refresh over an existing payload keeps the
    // old content with no bar.
    if (loadingState.value && payload == null) {
        LinearProgressIndicator(Modifier.fillMaxWidth(), color = green)
    }

    if (payload != null && !showingMonthlyState.value) {
        val selectedDate = selectedDateState.value
        // Growth days are matched on dateKey equal to the selected date's ISO text.
        val selectedGrowthDay = cloudGrowthDays.firstOrNull { it.s("dateKey") == selectedDate.toString() }
        val selectedCompletions = completions.filter { it.archiveCompletionDate() == selectedDate }
        // Repeated attempts at the same task collapse to one, the one with the greatest
        // submittedAt compared as text; that is the newest only when the timestamps share a
        // sortable format. Two attempts at one task give one entry.
        val completedForSelectedDay = selectedCompletions
            .groupBy { it.s("taskId") }
            .values
            .mapNotNull { duplicateAttempts ->
                duplicateAttempts.maxByOrNull { completion ->
                    completion.s("submittedAt")
                }
            }
        // The completed, total and pending counts for the day card come from this helper, not from
        // the deduplicated list above.
        val taskProgress = archiveDayTasks(
            state,
            childId,
            selectedDate,
            completions,
            reviews,
        )
        // The title pattern is chosen per language and formatted with the device locale, so
        // weekday names follow that locale.
        ArchiveCard(
            title = selectedDate.format(
                DateTimeFormatter.ofPattern(tr("M月d日 E", "MMM d, EEE"), Locale.getDefault())
            ),
            icon = "calendar",
        ) {
            dayDetailsContent(
                growthDay = selectedGrowthDay,
                state = state,
                childId = childId,
                entities = authoritativeEntities,
                completedCount = taskProgress.completed,
                selectedDate = selectedDateState,
                totalCount = taskProgress.total,
                completedThisDay = completedForSelectedDay,
                pendingCount = taskProgress.pending,
                showTodaySheet = showTodaySheetState,
                taskEarnings = earnings,
            )
        }

        // The weekly overview always covers the week containing the selected date, even when that
        // week starts in the previous month.
        val week = archiveWeekStart(selectedDate)
        val weeklyFact = archiveWeek(state, childId, week, payload)
        ArchiveCard(
            title = if (weeklyFact.current) tr("本周概览", "This week's overview") else tr("周概览", "Weekly overview"),
            icon = "chart.line.uptrend.xyaxis",
            trailing = if (weeklyFact.current) tr("截至今日", "To date") else archiveWeekRange(weeklyFact.start),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().testTag("archive.weekOverview"),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                ArchiveMetric(tr("完成任务", "Completed"), weeklyFact.completed.toString(), unit = tr(" 个", " tasks"), hasData = true)
                ArchiveMetric(tr("成长进度", "Growth"), weeklyFact.growthMinutes.toString(), unit = tr(" 分钟", "m"), hasData = true)
                // Math.rint rounds halves to even: 1 of 8 tasks gives 12.5 and shows 12%, 3 of 8
                // gives 37.5 and shows 38%; a week with no tasks shows a dash instead of dividing
                // by zero.
                ArchiveMetric(
                    title = tr("完成率", "Complete"),
                    value = if (weeklyFact.total > 0) {
                        "${Math.rint(weeklyFact.completed * 100.0 / weeklyFact.total).toInt()}%"
                    } else {
                        "—"
                    },
                    hasData = true,
                )
            }
        }
    } else if (payload != null) {
        // Weekly records are filtered directly on childId and periodType WEEKLY; missing domain
        // entities give an empty list, so the goals metric shows 0.
        val monthWeeklyRecords = authoritativeEntities?.rows("growthPeriodRecords")
            ?.filter { it.s("childId") == childId && it.s("periodType") == "WEEKLY" }
            .orEmpty()
        OverviewDetailCard(tint = Color(0xFFEAF5E9)) {
            monthSummaryContent(
                taskEarnings = earnings,
                approvedGrowthDays = cloudGrowthDays,
                completions = completions,
                month = monthState,
                approvedCompletionIds = approvedCompletionIds,
                weeklyRecords = monthWeeklyRecords,
            )
        }
        // These entries only raise flags; the sheets themselves are drawn at the end of Archive.
        ArchiveEntry(
            tr("周度汇总", "Weekly summaries"),
            tr("查看本月各周的成长记录", "View this month's weekly growth records"),
            "calendar",
            sheetGreen,
        ) { showWeeklySheetState.value = true }
        ArchiveEntry(
            tr("家庭奖励记录", "Family reward records"),
            tr("查看本月完整家庭奖励结果", "View this month's family reward outcomes"),
            "gift",
            rewardOrange,
        ) { showRewardSheetState.value = true }
    } else if (!loadingState.value) {
        // Reached when there is no payload and no load running, which covers a missing child, an
        // offline snapshot and a failed first load.
        Text(
            tr("完整月度资料尚未读取，请联网刷新。", "Complete monthly records are unavailable. Refresh online."),
            color = detailMuted,
            fontSize = 13.sp,
        )
    }


    // The sheets are drawn after the main content and each is shown while its flag is true;
    // dismiss clears the flag.
    if (showWeeklySheetState.value) {
        OverviewDetailSheet(
            title = tr("周度汇总", "Weekly summaries"),
            dismiss = { showWeeklySheetState.value = false },
            height = 540.dp,
        ) {
            // The sheet gets the payload state itself, so it reads the current payload each time
            // it recomposes.
            weeklySheetContent(monthState, state, childId, payloadState)
        }
    }
    if (showRewardSheetState.value) {
        OverviewDetailSheet(
            title = tr("奖励记录", "Reward records"),
            dismiss = { showRewardSheetState.value = false },
            height = 620.dp,
        ) {
            rewardSheetContent(state, childId, monthState, payloadState, repository)
        }
    }
    if (showCalendarPickerState.value) {
        PageSheet(
            tr("选择日期", "Choose a date"),
            { showCalendarPickerState.value = false },
            tr("完成", "Done"),
        ) {
            // The date picker marks days with the cloud growth-day records, and tapping a day also
            // clears the picker flag.
            datePickerContent(cloudGrowthDays, monthState, selectedDateState, showCalendarPickerState)
        }
    }
    // The interactive today sheet is used only when the selected date is today; any other day gets
    // the read-only list below.
    if (showTodaySheetState.value && selectedDateState.value == LocalDate.now()) {
        TodayTasksSheet(
            state = state,
            childId = childId,
            dismiss = { showTodaySheetState.value = false },
            repository = repository,
            action = action,
        )
    } else if (showTodaySheetState.value) {
        PageSheet(
            tr("全部任务详情", "Task details"),
            { showTodaySheetState.value = false },
            tr("关闭", "Close"),
        ) {
            val selected = selectedDateState.value
            // Every completion of the day is listed, including repeated attempts that the day card
            // collapses.
            completions.filter { it.archiveCompletionDate() == selected }.forEach { completion ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    TaskBadge(completion.s("iconKeySnapshot"))
                    Column {
                        Text(completion.s("taskTitleSnapshot"), fontWeight = FontWeight.SemiBold)
                        // optInt with a fallback uses the final reward when present and a number,
                        // otherwise the original reward snapshot, which itself reads as 0 when
                        // absent.
                        Text(tr("奖励 ", "Reward ") + completion.optInt("finalRewardMinutesSnapshot", completion.optInt("rewardMinutesSnapshot")) + tr(" 分钟", " min"), color = detailMuted, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

/**
 * Plain accessors used by the month navigation helpers below.
 */
private fun archiveMonth(state: MutableState<YearMonth>): YearMonth = state.value

private fun archiveDate(state: MutableState<LocalDate>): LocalDate = state.value

private fun archiveRecord(state: MutableState<JSONObject?>): JSONObject? = state.value

private fun archiveFlag1(state: MutableState<Boolean>): Boolean = state.value

private fun setArchiveFlag1(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun archiveFlag2(state: MutableState<Boolean>): Boolean = state.value

private fun setArchiveFlag2(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun archiveFlag3(state: MutableState<Boolean>): Boolean = state.value

private fun setArchiveFlag3(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun archiveFlag4(state: MutableState<Boolean>): Boolean = state.value

private fun setArchiveFlag4(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun archiveFlag5(state: MutableState<Boolean>): Boolean = state.value

private fun setArchiveFlag5(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun archiveFlag6(state: MutableState<Boolean>): Boolean = state.value

private fun setArchiveFlag6(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun archiveFlag7(state: MutableState<Boolean>): Boolean = state.value

private fun setArchiveFlag7(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Steps back one month and selects its first day.
internal fun previousMonth(
    monthState: MutableState<YearMonth>,
    dateState: MutableState<LocalDate>
) {
    // The date is set after the month and reads the new value, so stepping back always selects the
    // first day of the month before.
    setMonth(monthState, archiveMonth(monthState).minusMonths(1))
    setDate(dateState, archiveMonth(monthState).atDay(1))
}

// Steps forward one month; selects today in the current month, otherwise the first day.
internal fun nextMonth(
    monthState: MutableState<YearMonth>,
    dateState: MutableState<LocalDate>
) {
    // Arriving at the current month selects today; any earlier month selects its first day.
    setMonth(monthState, archiveMonth(monthState).plusMonths(1))
    setDate(
        dateState,
        if (archiveMonth(monthState) == YearMonth.now()) {
            LocalDate.now()
        } else {
            archiveMonth(monthState).atDay(1)
        }
    )
}

/**
 * Body of the selected-day card: goal status, growth and task counts, a link to the task details
 * and the day's reward time.
 */
@Composable
private fun ColumnScope.archiveDayContent(
    progress: JSONObject?,
    parentState: ParentState,
    childId: String,
    wallet: JSONObject?,
    completedCount: Int,
    selectedDate: MutableState<LocalDate>,
    totalCount: Int?,
    records: List<JSONObject>,
    pendingCount: Int,
    detailsOpen: MutableState<Boolean>,
    earnedByDate: Map<String, Long>?,
) {
    // Goal status wins over mere growth, and a missing progress record counts as no growth.
    val met = progress?.optBoolean("achieved") == true
    val grew = (progress?.optInt("earnedSeconds") ?: 0) > 0
    val summary = when { met -> tr("已达成今日成长目标", "Daily growth goal reached")
        grew -> tr("有成长记录，未达成今日目标", "Growth recorded; goal not yet reached")
        else -> tr("今天尚无成长记录", "No growth recorded today") }
    Text(summary, color = green, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.background(softGreen, RoundedCornerShape(50)).padding(horizontal = 12.dp, vertical = 5.dp))
    Row(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(16.dp)), verticalAlignment = Alignment.Top) {
        // Earned seconds become whole minutes by integer division, so 150 seconds shows 2. When a
        // progress record exists, its goalMinutes is used even if absent, where optInt gives 0;
        // the effective goal and then a dash are used only when there is no record.
        ArchiveMetric(tr("成长进度", "Growth progress"), "${(progress?.optInt("earnedSeconds") ?: 0) / 60}",
            green, " / ${progress?.optInt("goalMinutes") ?: effectiveGoal(parentState, childId, "DAILY_MINUTES", selectedDate.value) ?: "—"} ${tr("分钟", "min")}")
        ArchiveMetric(tr("完成任务", "Completed tasks"), "$completedCount", weekBlue, tr(" 个", " tasks"))
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(tr("任务摘要", "Task summary"), fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // Without a total from the task helper, the count of the day's deduplicated completions is
        // shown.
        Text(tr("共 ${totalCount ?: records.size} 条", "${totalCount ?: records.size} records"), color = detailMuted, fontSize = 12.sp)
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(tr("已完成 $completedCount 个", "$completedCount completed"), fontSize = 12.sp)
        // Remaining is total minus completed minus pending, floored at zero: 5 tasks with 3
        // completed and 1 pending leaves 1; an unknown total shows a dash.
        val remaining = totalCount?.let { (it - completedCount - pendingCount).coerceAtLeast(0) }
        Text(tr("未完成 ${remaining ?: "—"} 个", "${remaining ?: "—"} incomplete"), fontSize = 12.sp)
        Text(tr("待审核 $pendingCount 个", "$pendingCount pending"), fontSize = 12.sp)
    }
    // Sets the flag Archive uses for its task sheet, which is interactive for today and a plain
    // list for other days.
    Row(Modifier.fillMaxWidth().heightIn(min = 32.dp).background(greenSurface, RoundedCornerShape(14.dp))
        .clickable { detailsOpen.value = true }.padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        QuestIcon("list.bullet.rectangle", size = 15.dp, tint = green)
        Spacer(Modifier.width(7.dp))
        Text(tr("查看全部任务详情", "View all task details"), color = green, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
    Text(tr("娱乐时间", "Reward time"), fontSize = 15.sp, fontWeight = FontWeight.Bold)
    // For a past day, usage is computed from that day's wallet data as of the end of the day.
    val rowSnapshot = parentState.snapshot?.let { JSONObject(it.toString()).put("domainEntities", JSONObject(wallet?.toString() ?: "{}").put("childEntertainmentPolicies", it.optJSONObject("domainEntities")?.optJSONArray("childEntertainmentPolicies"))) }
    // Today keeps the live state; only past days are measured against the rebuilt snapshot.
    val rowState = if (selectedDate.value == LocalDate.now()) parentState else parentState.copy(snapshot = rowSnapshot)
    // A past day is measured at 23:59:59 in the system time zone, so usage covers that whole day.
    val rowNow = if (selectedDate.value == LocalDate.now()) Instant.now() else selectedDate.value.atTime(23, 59, 59).atZone(ZoneId.systemDefault()).toInstant()
    val daily = parentWalletUsage(rowState, childId, rowNow)
    // Sums the day's EXPIRATION_DEBIT transactions attributed to the selected date, deduplicated
    // on the key built from sourceId and timeWalletTransactionId. Amounts are negated and floored
    // at zero, so debits of -600 and -300 seconds give 900, shown as 15 minutes; no wallet or no
    // transaction array gives a dash.
    val expired = wallet?.optJSONArray("walletTransactions")?.asRows()?.filter {
        it.s("transactionType") == "EXPIRATION_DEBIT" && it.s("attributionDateKey") == selectedDate.value.toString()
    }?.distinctBy { it.s("sourceId", it.s("timeWalletTransactionId")) }?.sumOf { (-it.optLong("amountSeconds")).coerceAtLeast(0L) }
        ?.let { it / 60 }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // Earnings are looked up by the ISO date text with 0 for a missing day; only a null map
        // shows a dash.
        ArchiveMetric(tr("当天获得", "Earned"), earnedByDate?.let { (it.getOrDefault(selectedDate.value.toString(), 0L) / 60).toString() } ?: "—", green, tr(" 分钟", "m"), highlighted = true)
        ArchiveMetric(tr("当天使用", "Used"), daily?.todayUsedMinutes?.toString() ?: "—", rewardOrange, tr(" 分钟", "m"), highlighted = true)
        // Expiry is only settled after the day ends, so today shows an open state instead of a
        // number.
        ArchiveMetric(tr("到期未使用", "Expired"), if (selectedDate.value == LocalDate.now()) tr("未结束", "Open") else expired?.toString() ?: "—", weekBlue, highlighted = true)
    }
    if (selectedDate.value == LocalDate.now()) Text(tr("今天尚未结束。未使用的娱乐时间按家庭现有规则在当天结束时清算。", "Today is still in progress. Unused reward time follows your family's existing end-of-day rules."), color = detailMuted, fontSize = 11.sp)
}

/**
 * Monthly totals; month membership is tested by the month's yyyy-MM text prefix or YearMonth,
 * which keeps out the neighbouring-month days that the merged pages also contain.
 */
@Composable
private fun ColumnScope.archiveMonthSummary(
    rewards: Map<String, Long>?,
    growthDays: List<JSONObject>,
    completions: List<JSONObject>,
    monthState: MutableState<YearMonth>,
    approvedCompletionIds: Set<String>,
    goals: List<JSONObject>,
) {
    Text(
        tr("本月总结", "Monthly summary"),
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
    )

    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Counts only achieved growth days whose dateKey starts with the shown month's text.
        archiveMetric(
            tr("本月成长日", "Growth days"),
            growthDays.count {
                s(it, "dateKey").startsWith(monthState.value.toString()) &&
                    it.optBoolean("achieved")
            }.toString(),
            unit = tr(" 天", " days"),
            highlighted = true,
            bordered = true,
        )
        archiveMetric(
            tr("本月完成任务", "Completed tasks"),
            completions.count {
                // A null completion date makes let return null, and == true treats that as not
                // counted. Completions that were not approved are also left out.
                archiveCompletionDate(it)?.let {
                        date -> YearMonth.from(date) == monthState.value
                } == true && s(it, "completionId") in approvedCompletionIds
            }.toString(),
            unit = tr(" 个", " tasks"),
            highlighted = true,
            bordered = true,
        )
    }

    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        archiveMetric(
            tr("获得娱乐时间", "Reward time earned"),
            rewards?.filterKeys {
                it.startsWith(monthState.value.toString())
            }?.values?.sum()?.div(60)?.toString() ?: "—",
            unit = tr(" 分钟", " min"),
            highlighted = true,
            bordered = true,
        )
        archiveMetric(
            tr("达成周目标", "Weekly goals met"),
            goals.count {
                s(
                    it,
                    "periodStartDate",
                ).let(::archiveDate) in archiveMonthWeeks(monthState.value) &&
                    it.optBoolean("hasEverReachedGoal")
            }.toString(),
            unit = tr(" 次", " times"),
            highlighted = true,
            bordered = true,
        )
    }

    // A null earnings map means reward credits could not be determined, so the note explains the
    // dash shown above.
    if (rewards == null) {
        Text(
            tr("部分奖励入账记录尚未完整同步，请联网刷新。", "Some reward credit records are not fully synced. Refresh online."),
            color = detailMuted, fontSize = 11.sp,
        )
    }
}

@Composable
private fun ColumnScope.archiveWeekSheet(
    monthState: MutableState<YearMonth>,
    state: ParentState,
    childId: String,
    payloadState: MutableState<JSONObject?>,
) {
    // One card per week of the month; without a payload an empty JSONObject is passed, so the
    // cards still render.
    archiveMonthWeeks(monthState.value).forEach { date ->
        val week = archiveWeek(state, childId, date, payloadState.value ?: JSONObject())
        OverviewDetailCard(Modifier.testTag("archive.week.$date")) {
            archiveWeekCard(week, date)
        }
    }
}

/** Body of a week's detail card: date range, growth days against the target, and completed tasks. */
@Composable
private fun ColumnScope.ArchiveWeekDetail(data: ArchiveWeekData, date: LocalDate) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(archiveWeekRange(date), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        if (data.current) {
            Text(
                tr("本周", "This week"),
                modifier = Modifier
                    .background(softGreen, RoundedCornerShape(50))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                color = sheetGreen,
                fontSize = 11.sp,
            )
        }
    }
    Row {
        ArchiveMetric(
            tr("成长日", "Growth days"),
            "${data.growthDays}" + (data.target?.let { " / $it" } ?: ""),
            fill = true,
        )
        ArchiveMetric(
            tr("完成任务", "Completed tasks"),
            data.completed.toString(),
            fill = true,
        )
    }
    // Progress bar only when a positive weekly target exists.
    data.target?.takeIf { it > 0 }?.let { target ->
        Box(
            Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(RoundedCornerShape(50))
                .background(border),
        ) {
            // The fill fraction is clamped: 3 growth days of a target of 5 fill 60%, and 7 of 5
            // fill the whole bar.
            Box(
                Modifier
                    .fillMaxWidth((data.growthDays.toFloat() / target).coerceIn(0f, 1f))
                    .fillMaxHeight()
                    .background(sheetGreen),
            )
        }
    }
    // Shown whenever the goal was reached at any point in the week.
    if (data.reached) {
        Text(
            tr("✓ 曾达成周目标", "✓ Weekly goal reached"),
            color = sheetGreen,
            fontSize = 12.sp,
        )
    }
}

/** Body of the reward history sheet: one card per family reward record of the selected month. */
@Composable
private fun ColumnScope.ArchiveRewardHistory(
    state: ParentState,
    childId: String,
    monthState: MutableState<YearMonth>,
    historyState: MutableState<JSONObject?>,
    repo: ParentRepository,
) {
    // Records come from both the parent state and the payload passed in as historyState.
    val month = monthState.value
    for (row in familyRewardHistory(state, childId, month, historyState.value)) {
        FamilyRewardHistoryCard(row, repo)
    }
}

@Composable
private fun ColumnScope.ArchiveSheetContent(
    entries: List<JSONObject>,
    monthState: MutableState<YearMonth>,
    dateState: MutableState<LocalDate>,
    expandedState: MutableState<Boolean>
) {
    // Delegated properties write straight into the shared states, so the assignments below update
    // the Archive screen too.
    var month by monthState
    var date by dateState
    var expanded by expandedState
    // The month label does nothing here, since this sheet already shows the calendar.
    MonthNavigator(month, previousMonthAction(monthState, dateState), nextMonthAction(monthState, dateState), {})
    // Picking a day selects it and collapses the calendar
    CalendarGrid(month, date, entries) { date = it; expanded = false }
}

/**
 * Card with a header row of icon, a title that takes the remaining width and optional trailing
 * text, followed by the caller's content in the card's column.
 */
@Composable
private fun ArchiveCard(title: String, icon: String, trailing: String = "", content: @Composable ColumnScope.() -> Unit) {
    OverviewDetailCard {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            QuestIcon(icon, tint = Grass, size = 18.dp)
            Text(title, modifier = Modifier.weight(1f), fontSize = 16.sp, fontWeight = FontWeight.Bold)
            if (trailing.isNotEmpty()) Text(trailing, color = detailMuted, fontSize = 11.sp)
        }
        content()
    }
}

// Formats the seven days starting at [start] as "first–last" in the current locale.
@Composable
fun archiveWeekRange(start: LocalDate): String {
    val fmt = DateTimeFormatter.ofPattern(tr("M月d日", "MMM d"), Locale.getDefault())
    return "${start.format(fmt)}–${start.plusDays(6).format(fmt)}"
}

// Tappable card with a tinted icon, a title, a subtitle and a trailing chevron.
@Composable
private fun ArchiveEntry(title: String, subtitle: String, icon: String, tint: Color, onClick: () -> Unit) {
    // The whole card is the click target, not only the chevron.
    OverviewDetailCard(Modifier.clickable(onClick = onClick)) {
        androidx.compose.foundation.layout.Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .background(tint.copy(alpha = 0.10f), RoundedCornerShape(13.dp)),
                contentAlignment = Alignment.Center,
            ) {
                OverviewIcon(icon, size = 22.dp, tint = tint)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(title, fontSize = 14f.sp, fontWeight = FontWeight.SemiBold)
                Text(subtitle, fontSize = 12f.sp, color = detailMuted)
            }
            QuestIcon("chevron.right", size = 13.dp, tint = detailMuted)
        }
    }
}

/** A child's archive profile as ChildArchiveProfile shows it: the name, the saved months and the retention texts. */
internal class MonthSummary(val childName: String, val monthArtifacts: List<JSONObject>, val archiveRetentionPolicy: ArchiveRetentionPolicy)

/** Retention texts shown by the archive profile. */
internal class ArchiveRetentionPolicy(val primaryDetail: String, val secondaryDetail: String, val footnote: String)

/**
 * Setters used by the month navigation helpers.
 */
private fun setMonth(state: MutableState<YearMonth>, value: YearMonth) {
    state.value = value
}

private fun setDate(state: MutableState<LocalDate>, value: LocalDate) {
    state.value = value
}

/**
 * The metric under the option names the archive cards use: without data the value shows a dash,
 * and a highlighted or bordered metric is drawn as a tile. Every metric takes an equal share of
 * its row, which is what fill asks for. Calls naming none of these options resolve to the
 * ArchiveMetric above.
 */
@Composable
private fun RowScope.ArchiveMetric(title: String, value: String, color: Color = rootInk, unit: String = "", hasData: Boolean = true, highlighted: Boolean = false, bordered: Boolean = false, fill: Boolean = true) =
    ArchiveMetric(title, if (hasData) value else "—", color, unit, tile = highlighted || bordered)

/**
 * Naming highlighted and bordered makes this call resolve to the option overload, so any
 * highlighted or bordered metric is drawn as a tile.
 */
@Composable
private fun RowScope.archiveMetric(title: String, value: String, unit: String = "", highlighted: Boolean = false, bordered: Boolean = false) =
    ArchiveMetric(title, value, unit = unit, highlighted = highlighted, bordered = bordered)

// The selected day's card body. The archive loads nothing without a child, so there is no day to show then.
@Composable
private fun ColumnScope.dayDetailsContent(
    growthDay: JSONObject?,
    state: ParentState,
    childId: String?,
    entities: JSONObject?,
    completedCount: Int,
    selectedDate: MutableState<LocalDate>,
    totalCount: Int?,
    completedThisDay: List<JSONObject>,
    pendingCount: Int,
    showTodaySheet: MutableState<Boolean>,
    taskEarnings: Map<String, Long>?,
) {
    // The elvis return ends the composable early, so a null child draws an empty card body.
    archiveDayContent(growthDay, state, childId ?: return, entities, completedCount, selectedDate, totalCount, completedThisDay, pendingCount, showTodaySheet, taskEarnings)
}

// The monthly summary card body.
@Composable
private fun ColumnScope.monthSummaryContent(
    taskEarnings: Map<String, Long>?,
    approvedGrowthDays: List<JSONObject>,
    completions: List<JSONObject>,
    month: MutableState<YearMonth>,
    approvedCompletionIds: Set<String>,
    weeklyRecords: List<JSONObject>,
) {
    // Forwards unchanged; the approved growth days are passed as the growth-day list.
    archiveMonthSummary(taskEarnings, approvedGrowthDays, completions, month, approvedCompletionIds, weeklyRecords)
}

// The weekly summaries sheet: one card per week of the month.
@Composable
private fun ColumnScope.weeklySheetContent(
    monthState: MutableState<YearMonth>,
    state: ParentState,
    childId: String?,
    payloadState: MutableState<JSONObject?>,
) {
    // Without a child the weekly sheet body stays empty.
    archiveWeekSheet(monthState, state, childId ?: return, payloadState)
}

// The family reward records sheet of the month.
@Composable
private fun ColumnScope.rewardSheetContent(
    state: ParentState,
    childId: String?,
    monthState: MutableState<YearMonth>,
    payloadState: MutableState<JSONObject?>,
    repository: ParentRepository,
) {
    // Without a child the reward sheet body stays empty.
    ArchiveRewardHistory(state, childId ?: return, monthState, payloadState, repository)
}

// The date picker sheet: month navigation and the calendar.
@Composable
private fun ColumnScope.datePickerContent(
    growthDays: List<JSONObject>,
    monthState: MutableState<YearMonth>,
    dateState: MutableState<LocalDate>,
    showPickerState: MutableState<Boolean>,
) {
    // The picker flag doubles as the expanded state, so picking a day closes the sheet.
    ArchiveSheetContent(growthDays, monthState, dateState, showPickerState)
}

/**
 * Forwards to the week detail body inside each weekly card.
 */
@Composable
private fun ColumnScope.archiveWeekCard(week: ArchiveWeekData, date: LocalDate) {
    ArchiveWeekDetail(week, date)
}
