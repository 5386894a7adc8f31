package com.milador.questu.parent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Drops Android's extra font padding so the text box hugs the glyphs and centres evenly beside the
 * badge.
 */
private val OverviewTextStyle = TextStyle(
    platformStyle = PlatformTextStyle(includeFontPadding = false),
)

// Draws a tinted icon badge beside a single-line bold title.
@Composable
private fun DashboardTitle(
    title: String,
    symbol: String,
    tint: Color,
    modifier: Modifier = Modifier,
    pending: Boolean = false,
) {
    // Pending mode shrinks the title and the badge together, 16 to 15 sp and 22 to 20 dp.
    val textSize = if (pending) 15.sp else 16.sp
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(if (pending) 20.dp else 22.dp)
                .background(tint.copy(alpha = 0.1f), RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The icon stays 15 dp in both modes, leaving 3.5 dp of tinted margin per side at 22
            // dp and 2.5 dp at 20 dp.
            OverviewIcon(symbol, 15.dp, tint)
        }
        Text(
            title,
            color = ink,
            fontSize = textSize,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            style = OverviewTextStyle,
        )
    }
}
