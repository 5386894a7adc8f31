/*
 * Shows one child's growth highlights for the current month in a Compose section. A launched
 * effect clears its state, then loads the month's archive and, if it can, the previous month's day
 * facts through the repository. The composable body passes archive rows, plus this child's periods
 * and goals from state, to GrowthHighlights.generate. The section then shows a spinner, an
 * unavailable message, an empty-state hint or the highlight rows.
 */
package com.milador.questu.parent.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.milador.questu.parent.data.ParentRepository
import com.milador.questu.parent.data.ParentState
import java.time.LocalDate
import java.time.YearMonth
import java.util.concurrent.CancellationException
import kotlin.Exception
import org.json.JSONObject

@Composable
fun MonthlyHighlights(state: ParentState, childId: String?, repository: ParentRepository) {
    // All four states are keyed on childId, so switching child drops the old archive, the previous
    // days and both flags.
    var archive by remember(childId) { mutableStateOf<JSONObject?>(null) }
    var previousDays by remember(childId) { mutableStateOf<List<JSONObject>?>(null) }
    var loading by remember(childId) { mutableStateOf(false) }
    var failed by remember(childId) { mutableStateOf(false) }
    val month = YearMonth.now()
    // The effect reruns when the child, the last sync time or the offline flag changes, and when
    // the recomputed month moves on.
    LaunchedEffect(childId, state.lastSyncedAt, state.isOfflineSnapshot, month) {
        archive = null
        previousDays = null
        failed = false
        // With no child, or when offline, archive stays null. Offline this shows the unavailable
        // text, and with no child it shows the empty hint.
        if (childId == null || state.isOfflineSnapshot) return@LaunchedEffect
        loading = true
        try {
            // The range runs from day 1 of the month to day 1 of the next month, both as ISO
            // yyyy-MM-dd strings.
            archive = repository.loadArchive(childId, month.atDay(1).toString(), month.plusMonths(1).atDay(1).toString())
            val previousMonth = month.minusMonths(1)
            // The previous month is optional; its failure leaves previousDays null, but cancellation still propagates.
            previousDays = runCatching {
                // Only growthDayFacts are kept, and a missing domainEntities gives an empty list
                // rather than null.
                repository.loadArchive(childId, previousMonth.atDay(1).toString(), month.atDay(1).toString(), "MONTH_CALENDAR")
                    .optJSONObject("domainEntities")
                    ?.let { entities -> rows(entities, "growthDayFacts") } ?: emptyList()
            }.onFailure { if (it is CancellationException) throw it }.getOrNull()
        } catch (error: CancellationException) {
            // Rethrown so that cancellation is not recorded as a failure.
            throw error
        } catch (_: Exception) {
            // Only a failed current-month load lands here, so archive stays null and the
            // unavailable message shows.
            failed = true
        } finally {
            loading = false
        }
    }
    val current = archive
    // Recomputed on every recomposition, and empty while archive is null.
    val highlights = if (current == null) emptyList() else {
        val today = LocalDate.now()
        val domain = current.optJSONObject("domainEntities")
        GrowthHighlights.generate(
            month = month,
            today = today,
            days = domain?.let { entities -> rows(entities, "growthDayFacts") } ?: emptyList(),
            completions = rows(current, "taskCompletions"),
            reviews = rows(current, "reviewResults"),
            periods = (state.growthPeriods.filter { it.s("childId") == childId } +
                (domain?.let { entities -> rows(entities, "growthPeriodRecords") }.orEmpty())),
            goals = state.growthGoals.filter { it.s("childId") == childId },
            previousMonthDays = previousDays,
        )
    }
    Section(tr("这个月，我做到了", "This month, I did it")) {
        when {
            loading -> CircularProgressIndicator()
            // Branch order decides priority: loading first, then missing data, then no highlights,
            // then the rows.
            current == null && (failed || state.isOfflineSnapshot) -> Text(
                tr("完整月度资料尚未读取，请联网刷新后查看亮点。", "Complete monthly records are unavailable. Refresh online to view highlights."),
                color = muted,
            )
            highlights.isEmpty() -> Text(
                tr("完成任务并达到每日成长目标后，这里的成长亮点会慢慢亮起来。", "Growth highlights will appear as tasks and daily goals are completed."),
                color = muted,
            )
            else -> highlights.forEach {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    QuestIcon("leaf", size = 18.dp, tint = green)
                    Text(tr(it.labelZh, it.labelEn))
                }
                Text(tr(it.noteZh, it.noteEn), color = muted)
            }
        }
    }
}

/**
 * Delegates to the JSONObject rows extension.
 */
private fun rows(obj: JSONObject, key: String): List<JSONObject> = obj.rows(key)
