package com.milador.questu.parent.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.YearMonth
import org.json.JSONObject

@Composable
private fun ColumnScope.ArchiveSheetContent(
    entries: List<JSONObject>,
    monthState: MutableState<YearMonth>,
    dateState: MutableState<LocalDate>,
    expandedState: MutableState<Boolean>
) {
    // Delegating to the caller's MutableState objects makes every assignment below write back to
    // them, so the caller keeps month, date and expansion.
    var month by monthState
    var date by dateState
    var expanded by expandedState
    MonthNavigator(month, { month = previousMonth(month, date) }, { month = nextMonth(month, date) }, {})
    // Picking a day selects it and collapses the calendar
    CalendarGrid(month, date, entries) { date = it; expanded = false }
}

@Composable
private fun ArchiveCard(title: String, icon: String, trailing: String = "", content: @Composable ColumnScope.() -> Unit) {
    OverviewDetailCard(spacing = 14.dp) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            QuestIcon(icon, tint = Grass, size = 18.dp)
            // weight(1f) gives the title all leftover width, which pushes any trailing label to
            // the row's end.
            Text(title, modifier = Modifier.weight(1f), fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // The default empty trailing string draws no label at all.
            if (trailing.isNotEmpty()) Text(trailing, color = detailMuted, fontSize = 11.sp)
        }
        content()
    }
}
