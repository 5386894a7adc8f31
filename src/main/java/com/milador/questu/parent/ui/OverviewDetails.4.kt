package com.milador.questu.parent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milador.questu.parent.data.ParentRepository
import com.milador.questu.parent.data.ParentState
import java.time.LocalDate

private val DetailMuted = Color(0xFF819084)

@Composable
fun TodayTasksSheet(
    state: ParentState,
    childId: String?,
    dismiss: () -> Unit,
    repository: ParentRepository? = null,
    action: (suspend () -> Unit) -> Unit = {},
) {
    val rows = overviewTodayRows(state, childId)
    var filterIndex by remember { mutableIntStateOf(0) }
    // Keyed on childId so switching child drops the open task detail, while the filter tab stays
    // as it was.
    var selectedTaskId by remember(childId) { mutableStateOf<String?>(null) }
    // Looked up again on every recomposition. If the selected task leaves the rows, this becomes
    // null and the sheet falls back to the list. With duplicate taskIds the first row wins.
    val selectedRow = rows.firstOrNull { s(it.task, "taskId") == selectedTaskId }
    
    val sheetTitle = if (selectedRow == null) tr("今日任务详情", "Today's tasks") else tr("任务详情", "Task details")
    val cancelLabel = if (selectedRow == null) tr("关闭", "Close") else tr("返回", "Back")
    val confirmLabel = tr("完成", "Done")
    // Null in list view. In detail view the cancel action clears the selection, returning to the
    // list instead of closing the sheet.
    val dismissAction = if (selectedRow == null) null else { { selectedTaskId = null } }

    OverviewDetailSheet(
        title = sheetTitle,
        dismiss = dismiss,
        cancelLabel = cancelLabel,
        confirmLabel = confirmLabel,
        dismissAction = dismissAction,
        showConfirm = selectedRow != null
    ) {
        if (selectedRow != null) {
            val completion = selectedRow.completion
            // Completion detail needs both a completion and a repository. Otherwise only the task
            // definition is shown.
            if (completion != null && repository != null) {
                CompletionDetailContent(state = state, completion = completion, repository = repository)
            } else {
                TaskDefinitionContent(task = selectedRow.task)
            }
            // Ends the content here so the list below is not drawn under the detail.
            return@OverviewDetailSheet
        }

        val completed = rows.count { it.status == "COMPLETED" }
        val pending = rows.count { it.status == "PENDING" }
        // Everything except COMPLETED and PENDING, including RETRY and unknown statuses. This
        // makes the three tabs sum to rows.size.
        val other = rows.count { it.status !in listOf("COMPLETED", "PENDING") }
        val tabCounts = listOf(rows.size, completed, pending, other)
        val tabLabels = listOf(tr("全部", "All"), tr("已完成", "Done"), tr("待审核", "Pending"), tr("未完成", "To do"))

        // 进度概览
        Row(
            Modifier.fillMaxWidth().background(Color(0xFFE9F5E9), RoundedCornerShape(20.dp)).padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Remaining counts every non-completed row, pending included. The percentage uses
            // integer division, so 2 of 3 shows 66%. The empty check avoids division by zero.
            listOf(completed.toString(), (rows.size - completed).toString(), if (rows.isEmpty()) "0%" else "${completed * 100 / rows.size}%").forEachIndexed { index, value ->
                Column(
                    Modifier.weight(1f).background(sheetSurface, RoundedCornerShape(14.dp)).border(1.dp, border, RoundedCornerShape(14.dp)).padding(vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Index 1 is the Remaining column.
                    Text(value, color = if (index == 1) rewardOrange else sheetGreen, fontWeight = FontWeight.Bold, fontSize = 24.sp)
                    Text(listOf(tr("已完成", "Completed"), tr("待完成", "Remaining"), tr("完成率", "Complete"))[index], fontSize = 12.sp)
                }
            }
        }

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(tr("今天的任务 · ${rows.size} 项", "Today's tasks · ${rows.size}"), fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            Text(tr("只读记录", "Read-only"), color = DetailMuted, fontSize = 12.sp)
        }

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            tabLabels.forEachIndexed { index, label ->
                val selected = filterIndex == index
                Box(
                    Modifier.weight(1f).heightIn(min = 32.dp)
                        .background(if (selected) Color(0xFFE4F5E8) else sheetSurface, RoundedCornerShape(50))
                        .border(1.dp, if (selected) Color(0xFFA2D9B6) else border, RoundedCornerShape(50))
                        .clickable { filterIndex = index }
                        .padding(vertical = 5.dp),
                    contentAlignment = Alignment.Center
                ) { Text("$label ${tabCounts[index]}", color = if (selected) sheetGreen else ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
            }
        }

        // Indices must match the order of tabLabels and tabCounts. An out-of-range index shows all
        // rows.
        val filteredRows = rows.filter { row ->
            when (filterIndex) {
                0 -> true
                1 -> row.status == "COMPLETED"
                2 -> row.status == "PENDING"
                3 -> row.status !in listOf("COMPLETED", "PENDING")
                else -> true
            }
        }

        if (filteredRows.isEmpty()) Text(tr("暂无符合条件的任务", "No tasks in this category"), color = DetailMuted, fontSize = 13.sp)

        // 任务清单列表卡片
        filteredRows.forEach { row ->
            OverviewDetailCard(
                modifier = Modifier.clickable { selectedTaskId = s(row.task, "taskId") }
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    TaskBadge(s(row.task, "iconKey"), 40.dp)
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(s(row.task, "title"), fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                        // dayOfWeek.value is ISO numbering, 1 for Monday through 7 for Sunday,
                        // taken from the system default time zone.
                        Text(tr("奖励 ", "Reward ") + taskRewardOn(row.task, LocalDate.now().dayOfWeek.value) + tr(" 分钟", " min"), color = DetailMuted, fontSize = 12.sp)
                    }
                    // RETRY shares the pending colour but is counted under the To do tab, not
                    // Pending.
                    val color = when (row.status) {
                        "COMPLETED" -> sheetGreen
                        "PENDING", "RETRY" -> rewardOrange
                        else -> DetailMuted
                    }
                    Text(todayStatus(row.status), color = color, fontWeight = FontWeight.SemiBold, fontSize = 12.sp, modifier = Modifier.background(color.copy(alpha = .12f), RoundedCornerShape(50)).padding(horizontal = 10.dp, vertical = 5.dp))
                }
            }
        }
    }
}
