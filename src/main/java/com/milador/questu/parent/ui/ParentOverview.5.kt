package com.milador.questu.parent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
 * Removing Android's extra font padding keeps the two text lines close to their 3dp spacing.
 */
private val OverviewTextStyle = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))

/**
 * The test tag is built from id as "overview.action.<id>".
 */
@Composable
private fun GrowthShortcut(
    title: String,
    subtitle: String,
    symbol: String,
    tint: Color,
    id: String,
    modifier: Modifier,
    click: () -> Unit
) {
    // BoxWithConstraints exposes maxWidth for the icon-size choice below. The clip comes before
    // background and clickable, so both the fill and the press ripple keep the 12dp rounded
    // corners.
    BoxWithConstraints(
        modifier
            .fillMaxHeight()
            .testTag("overview.action.$id")
            .clip(RoundedCornerShape(12.dp))
            .background(tint.copy(0.08f))
            .border(1.dp, tint.copy(0.18f), RoundedCornerShape(12.dp))
            .clickable(role = Role.Button, onClick = click),
        contentAlignment = Alignment.Center
    ) {
        // Smaller icon when the tile is narrow and the font is scaled up.
        val iconSize = if (maxWidth < 155.dp && LocalDensity.current.fontScale > 1.1f) 28.dp else 36.dp
        Row(
            Modifier.padding(horizontal = 7.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier.size(iconSize).background(tint.copy(0.12f), RoundedCornerShape(11.dp)),
                contentAlignment = Alignment.Center
            ) {
                // The glyph takes 64% of its box: 36dp gives about 23dp, 28dp about 18dp.
                OverviewIcon(symbol, iconSize * 0.64f, tint)
            }
            // With fill = false the text column can shrink to the width left after the icon
            // without stretching, so the centered row stays tight when the text is short.
            Column(
                Modifier.weight(1f, fill = false),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    title,
                    color = ink,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    style = OverviewTextStyle
                )
                Text(
                    subtitle,
                    color = fieldLabel,
                    fontSize = 10.sp,
                    maxLines = 1,
                    style = OverviewTextStyle
                )
            }
        }
    }
}
