package com.milador.questu.parent.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milador.questu.parent.data.ParentRepository
import com.milador.questu.parent.data.ParentState
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import org.json.JSONObject

@Composable
fun Archive(
    state: ParentState,
    childId: String?,
    repository: ParentRepository,
    action: (suspend () -> Unit) -> Unit,
    load: suspend (String, String, String) -> JSONObject = { id, start, end -> repository.loadArchive(id, start, end) },
) {
    val monthState = remember { mutableStateOf(YearMonth.now()) }
    val selectedDateState = remember { mutableStateOf(LocalDate.now()) }
    val month = monthState.value
    // Keyed on child and month, so switching either drops the old payload and the progress bar
    // shows until the new month loads. A new sync alone keeps the old payload on screen while it
    // refreshes.
    val payloadState = remember(childId, month) { mutableStateOf<JSONObject?>(null) }
    val loadingState = remember { mutableStateOf(false) }
    // Also keyed on child and month, so an error from another month or child is cleared on
    // switching.
    val loadErrorState = remember(month, childId) { mutableStateOf(false) }
    val showingMonthlyState = remember { mutableStateOf(false) }
    val showCalendarPickerState = remember { mutableStateOf(false) }
    val showTodaySheetState = remember { mutableStateOf(false) }
    val showWeeklySheetState = remember { mutableStateOf(false) }
    val showRewardSheetState = remember { mutableStateOf(false) }
    val currentSyncedAt = state.lastSyncedAt
    // Keying on lastSyncedAt reloads the archive after every sync. With no child or an offline
    // snapshot, the payload stays null and the "unavailable" notice shows instead.
    LaunchedEffect(childId, month, currentSyncedAt) {
        if (childId == null || state.isOfflineSnapshot) return@LaunchedEffect
        loadingState.value = true
        try {
            val currentMonth = monthState.value
            val previousMonth = currentMonth.minusMonths(1)
            val nextMonth = currentMonth.plusMonths(1)
            // Neighbouring months are fetched too when their days fall into the first or last week of this month.
            val months = buildList {
                add(currentMonth)
                // The first week of the month begins before day 1, so that week also needs rows
                // from the previous month.
                if (archiveWeekStart(currentMonth.atDay(1)) < currentMonth.atDay(1)) add(previousMonth)
                // The month not ending on a Sunday means its last week runs into the next month.
                // That month is fetched only if it is not in the future.
                if (currentMonth.atEndOfMonth().dayOfWeek.value != DayOfWeek.SUNDAY.value && nextMonth <= YearMonth.now()) add(nextMonth)
            }
            // Months load one after another. Any failure skips the merge, so the previous payload
            // stays visible with the error notice.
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
            // Runs on cancellation too. The run that replaces it sets loading back to true.
            loadingState.value = false
        }
    }

    val payload = payloadState.value
    val authoritativeEntities = payload?.optJSONObject("domainEntities")
    val familyId = state.family?.s("familyId")
    val cloudReviews = payload?.rows("reviewResults")
    // Earnings use cloud reviews plus the local state's reviews. Day progress and approvals below
    // use the cloud reviews only.
    val earnings = archiveTaskEarnings(authoritativeEntities, childId, familyId, cloudReviews.orEmpty() + state.reviews)
    val cloudGrowthDays = archiveScoped(authoritativeEntities?.rows("growthDayFacts").orEmpty(), childId, familyId)
    val completions = archiveScoped(payload?.rows("taskCompletions").orEmpty(), childId, familyId)
    val reviews = cloudReviews.orEmpty()
    // A completion counts as approved only with a manual or automatic approval that has no
    // revokedAt.
    val approvedCompletionIds = reviews
        .filter {
            it.s("decision") in setOf("APPROVED", "AUTO_APPROVED") &&
                it.s("revokedAt").isEmpty()
        }
        .map { it.s("completionId") }
        .toSet()

    MonthNavigator(
        month = monthState.value,
        onPrevious = { previousMonth(monthState, selectedDateState) },
        onNext = { nextMonth(monthState, selectedDateState) },
        onPickMonth = { showCalendarPickerState.value = true }
    )
    Segmented(
        items = listOf(tr("成长日历", "Growth calendar"), tr("月度总结", "Monthly summary")),
        selected = if (showingMonthlyState.value) 1 else 0,
        enabled = true,
        onSelect = { showingMonthlyState.value = it == 1 },
    )
    if (loadErrorState.value) {
        Text(
            tr("部分档案未读取成功，请联网刷新后重试。", "Some archive data could not be loaded. Refresh online and retry."),
            color = rewardOrange,
            fontSize = 12.sp,
        )
    }
    if (loadingState.value && payload == null) {
        LinearProgressIndicator(Modifier.fillMaxWidth(), color = green)
    }

    if (payload != null && !showingMonthlyState.value) {
        val selectedDate = selectedDateState.value
        val selectedGrowthDay = cloudGrowthDays.firstOrNull { it.s("dateKey") == selectedDate.toString() }
        val selectedCompletions = completions.filter { it.archiveCompletionDate() == selectedDate }
        // Repeated submissions of one task on the selected day collapse to the latest. submittedAt
        // is compared as a string, so this ordering relies on a sortable timestamp format.
        val completedForSelectedDay = selectedCompletions
            .groupBy { it.s("taskId") }
            .values
            .mapNotNull { duplicateAttempts ->
                duplicateAttempts.maxByOrNull { completion ->
                    completion.s("submittedAt")
                }
            }
        val taskProgress = archiveDayTasks(
            state,
            childId,
            selectedDate,
            completions,
            reviews,
        )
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
                incompleteCount = taskProgress.pending,
                showTodaySheet = showTodaySheetState,
                taskEarnings = earnings,
            )
        }

        val week = archiveWeekStart(selectedDate)
        val weeklyFact = archiveWeek(state, childId, week, payload)
        ArchiveCard(
            title = if (weeklyFact.current) tr("本周概览", "This week's overview") else tr("周概览", "Weekly overview"),
            icon = "chart.line.uptrend.xyaxis",
            hint = if (weeklyFact.current) tr("截至今日", "To date") else archiveWeekRange(weeklyFact.start),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().testTag("archive.weekOverview"),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                ArchiveMetric(tr("完成任务", "Completed"), weeklyFact.completed.toString(), unit = tr(" 个", " tasks"), hasData = true)
                ArchiveMetric(tr("成长进度", "Growth"), weeklyFact.growthMinutes.toString(), unit = tr(" 分钟", "m"), hasData = true)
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
        val monthWeeklyRecords = authoritativeEntities?.rows("growthPeriodRecords")
            ?.filter { it.s("childId") == childId && it.s("periodType") == "WEEKLY" }
            .orEmpty()
        OverviewDetailCard(color = Color(0xFFEAF5E9), cornerRadius = 16.dp) {
            overviewContent(
                taskEarnings = earnings,
                approvedGrowthDays = cloudGrowthDays,
                completions = completions,
                month = monthState,
                approvedCompletionIds = approvedCompletionIds,
                weeklyRecords = monthWeeklyRecords,
            )
        }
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
        Text(
            tr("完整月度资料尚未读取，请联网刷新。", "Complete monthly records are unavailable. Refresh online."),
            color = detailMuted,
            fontSize = 13.sp,
        )
    }


    if (showWeeklySheetState.value) {
        OverviewDetailSheet(
            title = tr("周度汇总", "Weekly summaries"),
            onDismiss = { showWeeklySheetState.value = false },
            contentHeight = 540.dp,
        ) {
            weeklySheetContent(monthState, state, childId, payloadState)
        }
    }
    if (showRewardSheetState.value) {
        OverviewDetailSheet(
            title = tr("奖励记录", "Reward records"),
            onDismiss = { showRewardSheetState.value = false },
            contentHeight = 620.dp,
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
            datePickerContent(cloudGrowthDays, monthState, selectedDateState, showCalendarPickerState)
        }
    }
    // Only today's date opens the interactive task sheet. Any other date gets a read-only list.
    if (showTodaySheetState.value && selectedDateState.value == LocalDate.now()) {
        TodayTasksSheet(
            state = state,
            selectedChild = childId,
            onClose = { showTodaySheetState.value = false },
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
            // Lists every completion of the day, including repeated submissions that the day card
            // collapses.
            completions.filter { it.archiveCompletionDate() == selected }.forEach { completion ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    TaskBadge(completion.s("iconKeySnapshot"))
                    Column {
                        Text(completion.s("taskTitleSnapshot"), fontWeight = FontWeight.SemiBold)
                        // Prefers the final reward minutes, then the original reward, then 0 when
                        // neither is present.
                        Text(tr("奖励 ", "Reward ") + completion.optInt("finalRewardMinutesSnapshot", completion.optInt("rewardMinutesSnapshot")) + tr(" 分钟", " min"), color = detailMuted, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}
