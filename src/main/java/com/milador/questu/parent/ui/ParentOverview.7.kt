package com.milador.questu.parent.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.milador.questu.parent.data.ParentEntertainmentStatus
import com.milador.questu.parent.data.ParentState
import com.milador.questu.parent.data.parentEntertainmentStatus
import com.milador.questu.parent.data.parentWalletUsage
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.delay
import org.json.JSONObject

// Body of the overview screen: lays out the five dashboard cards, or a notice when they do not fit.
@Composable
private fun BoxWithConstraintsScope.OverviewContent(
    state: ParentState,
    childId: String,
    pendingItems: List<*>,
    onOpenPending: () -> Unit,
    onNavigate: (String) -> Unit,
    showTodayDetails: MutableState<Boolean>,
    completedToday: Int,
    totalToday: Int,
    growthLevel: Int,
    growthPoints: Int,
    growthDetail: JSONObject?,
    growthRank: Int?,
    showWeeklyRewards: MutableState<Boolean>,
    showRewards: MutableState<Boolean>,
    showArchive: MutableState<Boolean>,
) {
    // Layout is sized from the available box in dp plus the user's font scale, so a larger font
    // can make the same screen too small.
    val geometry = OverviewGeometry.resolve(maxWidth.value, maxHeight.value, LocalDensity.current.fontScale)
    // Returning here skips all five cards, including the session-end refresh effect below, until
    // enough space is available.
    if (!geometry.fits) {
        Section(
            tr("当前显示空间不足", "More display space is needed"),
            tr(
                "请减小系统显示大小或字体，以完整查看总览。当前配置无法无损容纳五张卡片。",
                "Reduce the system display or font size to show all five overview cards without clipping.",
            ),
        ) {}
        return
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .testTag("overview.layout." + geometry.density)
            .padding(horizontal = geometry.horizontalPadding.dp, vertical = geometry.verticalPadding.dp),
        verticalArrangement = Arrangement.spacedBy(geometry.gap.dp),
    ) {
        // Compact layouts put the details entry in the card header; otherwise no header action is
        // passed.
        val todayAction: (@Composable () -> Unit)? = if (geometry.compactActions) {
            {
                CompactDashboardEntry(tr("今日任务详情", "Task details"), WeekBlue, "today") {
                    showTodayDetails.value = true
                }
            }
        } else {
            null
        }
        // Cards read geometry.cards by position, so indices 0 to 4 must follow the order the cards
        // are laid out.
        DashboardCard(
            tr("今日完成情况", "Today's tasks"),
            "checklist",
            geometry.cards[0],
            "today",
            action = todayAction,
        ) {
            TodayCardBody(geometry, completedToday, totalToday, showTodayDetails)
        }

        DashboardCard(
            tr("成长进度", "Growth progress"),
            "leaf",
            geometry.cards[1],
            "growthProgress",
            containerColor = Color(0xFFF8FCF7),
        ) {
            GrowthProgressBody(growthLevel, state, childId, growthPoints, growthDetail, growthRank)
        }

        var refreshTick by remember { mutableIntStateOf(0) }
        // End times of this child's running, unpaused mainland-China entertainment sessions.
        val sessionEnds = state.snapshot
            ?.optJSONObject("domainEntities")
            ?.rows("entertainmentSessions")
            ?.filter { session ->
                session.s("childId") == childId &&
                    session.s("familyId") == state.family?.s("familyId") &&
                    session.s("serviceRegion") == "mainlandChina" &&
                    session.s("status") == "RUNNING" &&
                    session.s("conflictSessionId").isEmpty() &&
                    session.s("pausedAt").isEmpty() &&
                    session.s("endedAt").isEmpty()
            }
            ?.mapNotNull { session ->
                runCatching {
                    // A session whose start time fails to parse is dropped, and a negative
                    // duration is clamped so the end equals the start.
                    Instant.parse(session.s("startedAt"))
                        .plusSeconds(session.optLong("durationSeconds").coerceAtLeast(0L))
                }.getOrNull()
            }
            ?: emptyList()
        // Restarts whenever the child, the last sync or the list of end times changes, cancelling
        // any wait in progress.
        LaunchedEffect(childId, state.lastSyncedAt, sessionEnds) {
            // Refresh the usage snapshot whenever a running session's time runs out.
            sessionEnds.sorted().forEach { end ->
                val waitMillis = Duration.between(Instant.now(), end).toMillis()
                // End times already in the past are skipped without bumping the tick, so only
                // future ends trigger a refresh.
                if (waitMillis > 0) {
                    // Ends are awaited in ascending order, so each delay is measured from the
                    // previous one. For example, ends 60 s and 90 s away give waits of about 60 s,
                    // then 30 s.
                    delay(waitMillis)
                    refreshTick++
                }
            }
        }
        // The clock reading is frozen between ticks, syncs and child switches, so wallet usage and
        // status are both computed against the same instant.
        val now = remember(refreshTick, state.lastSyncedAt, childId) { Instant.now() }
        val usage = parentWalletUsage(state, childId, now)
        val status = parentEntertainmentStatus(state, childId, now)
        val statusLabel = when (status) {
            ParentEntertainmentStatus.NOT_STARTED -> tr("未开始", "Not started")
            ParentEntertainmentStatus.RUNNING -> tr("已开始", "Started")
            ParentEntertainmentStatus.PAUSED -> tr("已暂停", "Paused")
            ParentEntertainmentStatus.ENDED -> tr("已结束", "Ended")
            // With no status, no label is shown.
            null -> null
        }
        val pausedColor = Color(0xFFE89136)
        val statusColor = when (status) {
            ParentEntertainmentStatus.RUNNING -> SheetGreen
            ParentEntertainmentStatus.PAUSED -> pausedColor
            else -> Color(0xFF858585)
        }
        val weeklyAction: (@Composable () -> Unit)? = if (geometry.compactActions) {
            {
                CompactDashboardEntry(tr("本周任务奖励", "Weekly rewards"), RewardOrange, "weekly") {
                    showWeeklyRewards.value = true
                }
            }
        } else {
            null
        }
        DashboardCard(
            tr("娱乐时间", "Entertainment time"),
            "gamecontroller",
            geometry.cards[2],
            "wallet",
            RewardOrange,
            Color(0xFFFFFAF3),
            weeklyAction,
        ) {
            EntertainmentCardBody(geometry, usage, onNavigate, pausedColor, statusLabel, statusColor, showWeeklyRewards)
        }

        DashboardCard(
            tr("成长概览", "Growth overview"),
            "star",
            geometry.cards[3],
            "growthSummary",
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalArrangement = Arrangement.spacedBy(9.dp),
            ) {
                val rewardsTitle = tr("待兑现奖励", "Rewards to fulfill")
                // Only this child's rewards that are unlocked but not yet fulfilled are counted.
                val pendingRewards = state.rewardRecords.count { record ->
                    record.s("childId") == childId && record.s("status") == "UNLOCKED_PENDING_FULFILLMENT"
                }
                GrowthShortcut(
                    rewardsTitle,
                    "$pendingRewards " + tr("项待处理", "pending"),
                    "gift",
                    RewardOrange,
                    "rewards",
                    Modifier.weight(1f),
                ) {
                    showRewards.value = true
                }
                GrowthShortcut(
                    tr("成长档案", "Growth archive"),
                    tr("查看成长记录", "View records"),
                    "calendar",
                    Green,
                    "archive",
                    Modifier.weight(1f),
                ) {
                    showArchive.value = true
                }
            }
        }

        PendingOverviewCard(geometry.cards[4], pendingItems.size) {
            // With nothing pending, the card opens the review screen instead of the pending list.
            if (pendingItems.isNotEmpty()) {
                onOpenPending()
            } else {
                onNavigate("review")
            }
        }
    }
}
