package com.milador.questu.parent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Dropping font padding keeps single-line labels vertically centred inside these short rows.
 */
private val OverviewTextStyle = TextStyle(
    platformStyle = PlatformTextStyle(includeFontPadding = false)
)

@Composable
private fun DashboardEntry(title: String, symbol: String, tint: Color, id: String, click: () -> Unit) {
    // Row height grows with font scales above 1.0
    val fontScale = LocalDensity.current.fontScale.coerceAtLeast(1f)
    // At scale 1.0 this gives 29dp and at 1.3 it gives 35dp (29 + 0.3 × 20). Smaller scales are
    // clamped to 1, so the row never drops below 29dp.
    val height = (29f + (fontScale - 1f) * 20f).dp

    Box(
        Modifier
            .fillMaxWidth()
            .height(height)
            .testTag("overview.action.$id")
            .clickable(role = Role.Button, onClick = click),
        contentAlignment = Alignment.Center
    ) {
        // The minimum height equal to the Box height lets the tinted background fill the whole
        // fixed-height row.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = height)
                .clip(RoundedCornerShape(14.dp))
                .background(tint.copy(alpha = 0.09f))
                .padding(horizontal = 10.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            OverviewIcon(symbol, 14.dp, tint)
            // The weight pushes the chevron to the trailing edge.
            Text(title, Modifier.weight(1f), color = tint, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1, style = OverviewTextStyle)
            QuestIcon("chevron.right", size = 11.dp, tint = tint)
        }
    }
}

@Composable
private fun CompactDashboardEntry(title: String, tint: Color, id: String, click: () -> Unit) {
    // Clipping comes before clickable so the ripple keeps the rounded shape. Padding comes after
    // it, so the padding is part of the touch target.
    Box(
        Modifier
            .testTag("overview.action.$id")
            .clip(RoundedCornerShape(12.dp))
            .background(tint.copy(alpha = 0.09f))
            .clickable(role = Role.Button, onClick = click)
            .padding(horizontal = 9.dp, vertical = 3.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(title, color = tint, fontSize = 10.5.sp, fontWeight = FontWeight.Bold, maxLines = 1, style = OverviewTextStyle)
    }
}
