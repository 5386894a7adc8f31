package com.milador.questu.parent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun EntertainmentTimeButton(
    title: String,
    tag: String,
    value: Int,
    enabled: Boolean,
    click: () -> Unit
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(title, color = muted, fontSize = 13.sp)
        // Clip comes before the background so the grey fill is round. Padding comes after
        // clickable so the whole pill takes taps. A disabled button still shows its value.
        Text(
            entertainmentTime(value),
            color = ink,
            fontSize = 18.sp,
            fontWeight = FontWeight.Normal,
            modifier = Modifier
                .testTag("entertainment.time.$tag")
                .clip(CircleShape)
                .background(Color(0xFFEFEFEC))
                .clickable(enabled = enabled, onClick = click)
                .padding(horizontal = 12.dp, vertical = 8.dp)
        )
    }
}

// Splits the stored minutes into an hour wheel and a minute wheel.
@Composable
private fun EntertainmentTimeSheet(
    title: String,
    minutes: Int,
    dismiss: () -> Unit,
    save: (Int) -> Unit
) {
    // Seeded once from minutes, e.g. 135 gives hour 2 and minute 15. remember has no key, so a new
    // minutes value while the sheet stays open does not reset the wheels.
    var hour by remember { mutableIntStateOf(minutes / 60) }
    var minute by remember { mutableIntStateOf(minutes % 60) }
    // Reads the wheel state when Done is tapped and recombines it (2 * 60 + 15 = 135). With wheel
    // maxima of 23 and 59 the result stays within 0..1439.
    val confirm = { save(hour * 60 + minute) }
    TaskSheet(
        title = title,
        onDismiss = dismiss,
        primaryText = tr("完成", "Done"),
        onPrimary = confirm,
        dim = true,
        height = 286.dp
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            EntertainmentWheel(
                label = "hour",
                value = hour,
                max = 23,
                modifier = Modifier.weight(1f)
            ) { hour = it }
            Text(":", fontSize = 24.sp)
            EntertainmentWheel(
                label = "minute",
                value = minute,
                max = 59,
                modifier = Modifier.weight(1f)
            ) { minute = it }
        }
    }
}
