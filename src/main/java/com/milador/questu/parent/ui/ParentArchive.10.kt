package com.milador.questu.parent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

// Formats the seven days starting at [start] as "first–last" in the current locale.
@Composable
fun archiveWeekRange(start: LocalDate): String {
    // Month names are formatted with Locale.getDefault(), whichever pattern tr returns.
    val fmt = DateTimeFormatter.ofPattern(tr("M月d日", "MMM d"), Locale.getDefault())
    // The last day is start plus 6, so the range covers seven days inclusive. For example, a start
    // of Mar 30 gives "Mar 30–Apr 5", with the month repeated on both ends.
    return "${start.format(fmt)}–${start.plusDays(6).format(fmt)}"
}

// Tappable card with a tinted icon, a title, a subtitle and a trailing chevron.
@Composable
private fun ArchiveEntry(title: String, subtitle: String, icon: String, tint: Color, onClick: () -> Unit) {
    // The clickable modifier is passed to the card, so the whole card is the tap target.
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
                OverviewIcon(icon, size = 22.dp, color = tint)
            }
            // weight(1f) makes the text column take the leftover width, which keeps the chevron at
            // the trailing edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(title, fontSize = 14f.sp, fontWeight = FontWeight.SemiBold)
                Text(subtitle, fontSize = 12f.sp, color = detailMuted)
            }
            QuestIcon("chevron.right", size = 13.dp, color = detailMuted)
        }
    }
}
