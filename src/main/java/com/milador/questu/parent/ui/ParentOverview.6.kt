package com.milador.questu.parent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Turning off Android's extra font padding keeps the text lines tight, so the title and the
 * two-line message fit inside the fixed card height.
 */
private val OverviewTextStyle = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))

/**
 * The caller sets the card height. The same click callback runs whether the button reads "View
 * history" or "Review now".
 */
@Composable
private fun PendingOverviewCard(
    height: Dp,
    count: Int,
    click: () -> Unit,
) {
    // Modifier order matters here. Clip comes before background so the fill gets rounded corners.
    // Padding comes last so it insets the content inside the border.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .testTag("overview.card.pending")
            .questShadow(23.dp, 16.dp, 6.dp, color = Color(0xFFFFF6E9))
            .clip(RoundedCornerShape(23.dp))
            .background(Color(0xFFFFF6E9))
            .border(1.dp, RewardOrange.copy(alpha = 0.35f), RoundedCornerShape(23.dp))
            .padding(horizontal = 13.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            DashboardTitle(tr("待审核任务", "Pending reviews"), "checkmark.seal", RewardOrange, emphasized = true)
            Text(
                text = buildAnnotatedString {
                    // Only zero gets the empty-state text. Any other count, including a negative
                    // one, takes the count message.
                    if (count == 0) {
                        append(tr("目前没有任务需要审核", "No tasks awaiting review"))
                    } else {
                        append(tr("孩子有 ", "Waiting: "))
                        // Only the count phrase is bold orange. For count 3 it reads "Waiting: 3
                        // tasks to review". The pop() must match this push, or the trailing text
                        // keeps the style.
                        pushStyle(SpanStyle(color = RewardOrange, fontWeight = FontWeight.ExtraBold))
                        append(tr("$count 项任务", "$count tasks"))
                        pop()
                        append(tr("等你审核", " to review"))
                    }
                },
                color = FieldLabel,
                fontSize = 11.5.sp,
                maxLines = 2,
                style = OverviewTextStyle,
            )
        }
        // This 110×48dp box is the touch target. The visible button inside is only 35dp tall, but
        // taps anywhere in the 48dp height still register.
        Box(
            modifier = Modifier
                .width(110.dp)
                .height(48.dp)
                .testTag("overview.action.pending")
                .clickable(role = Role.Button, onClick = click),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 35.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (count == 0) SheetSurface else RewardOrange)
                    .border(1.dp, RewardOrange.copy(alpha = 0.35f), RoundedCornerShape(12.dp))
                    .padding(horizontal = 6.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    when {
                        count == 0 -> tr("查看记录", "View history")
                        else -> tr("立即审核", "Review now")
                    },
                    color = if (count == 0) RewardOrange else Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    style = OverviewTextStyle,
                )
            }
        }
    }
}
