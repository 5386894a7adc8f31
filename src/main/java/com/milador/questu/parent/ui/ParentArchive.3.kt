package com.milador.questu.parent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.ArchiveMetric(title: String, value: String, color: Color = rootInk, unit: String = "", compact: Boolean = false, tile: Boolean = false) {
    Column(
        modifier = Modifier
            .weight(1f)
            .then(
                if (tile) {
                    // Background and border come before padding, so the 8×6 dp inset falls inside
                    // the tile outline.
                    Modifier
                        .background(Color.White, RoundedCornerShape(14.dp))
                        .border(1.dp, border, RoundedCornerShape(14.dp))
                } else {
                    Modifier
                }
            )
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(title, color = detailMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
            Text(value, color = color, fontSize = if (compact) 18.sp else 24.sp, fontWeight = FontWeight.ExtraBold)
            // An empty unit adds no Text at all.
            if (unit.isNotEmpty()) {
                // Bottom alignment plus 2 dp lifts the smaller unit toward the value's baseline.
                Text(unit, color = color.copy(alpha = 0.7f), fontSize = if (compact) 11.sp else 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 2.dp))
            }
        }
    }
}
