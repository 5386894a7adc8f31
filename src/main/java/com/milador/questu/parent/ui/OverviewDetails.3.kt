package com.milador.questu.parent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.milador.questu.parent.data.ParentState
import java.time.LocalDate

@Composable
internal fun OverviewDetailCard(modifier: Modifier = Modifier, tint: Color = SheetSurface, padding: Dp = 14.dp, content: @Composable ColumnScope.() -> Unit) {
    // Clip comes before background so the fill follows the rounded corners.
    Column(modifier = modifier.fillMaxWidth().questShadow(20.dp, 14.dp, 6.dp, tint = tint).clip(RoundedCornerShape(20.dp)).background(tint).border(1.dp, Border, RoundedCornerShape(20.dp)).padding(padding), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start, content = content)
}

internal fun overviewTodayRows(state: ParentState, childId: String?, today: LocalDate = LocalDate.now()): List<TodayTaskRow> {
    // Completions with a non-empty deletedAt are left out.
    val todayCompletions = state.completions.filter { it.s("childId") == childId && it.s("deletedAt").isEmpty() }
    // A task submitted today still shows even if it is not scheduled or visible today.
    return state.tasks.filter { it.s("childId") == childId && (taskOccursOn(it, today.dayOfWeek.value) && parentTaskVisible(it, state, today) || todayCompletions.any { item -> item.s("taskId") == it.s("taskId") && localDate(item.s("submittedAt")) == today }) }
        .map { task ->
            val completion = todayCompletions.filter {
                it.s("taskId") == task.s("taskId") &&
                    if (task.s("repeatType") == "NONE") {
                        // One-time tasks count any completion from the current cycle, not just
                        // today's, falling back to createdAt. Timestamps compare as strings, so
                        // both need one sortable format.
                        it.s("submittedAt") >= task.s("oneTimeCycleStartedAt", task.s("createdAt"))
                    } else {
                        localDate(it.s("submittedAt")) == today
                    }
            }.maxByOrNull { it.s("submittedAt") }
            val review = state.reviews.find { it.s("completionId") == completion?.s("completionId") }
            val status = when {
                // Order matters: an approved review wins over a pending entry, which wins over a
                // retry; a revoked review drops the row to INCOMPLETE.
                completion != null && (review == null || review.s("revokedAt").isEmpty()) && review?.s("decision") in listOf("APPROVED", "AUTO_APPROVED") -> "COMPLETED"
                completion != null && (review == null || review.s("revokedAt").isEmpty()) && state.pendingReviews.any { it.s("completionId") == completion.s("completionId") } -> "PENDING"
                completion != null && (review == null || review.s("revokedAt").isEmpty()) && review?.s("decision") == "RETURNED_FOR_RETRY" -> "RETRY"
                else -> "INCOMPLETE"
            }
            TodayTaskRow(task, completion, status)
        }
}

@Composable
private fun todayStatus(status: String) = when (status) { "COMPLETED" -> tr("已完成", "Completed"); "PENDING" -> tr("待审核", "Pending"); "RETRY" -> tr("待重做", "Retry"); else -> tr("未完成", "Incomplete") }
