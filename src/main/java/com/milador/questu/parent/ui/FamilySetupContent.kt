/*
 * Supplies composable content for a family setup screen: a decorative illustration, labels for
 * three buttons, and the title and text of a sign-out dialog. The illustration is an extension on
 * BoxWithConstraintsScope, so it must run inside BoxWithConstraints, whose maxWidth places its two
 * badges. Each piece of text passes a Chinese and an English string to tr, and the object holds no
 * state between calls.
 */
package com.milador.questu.parent.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object FamilySetupContent {
    val familyIllustration: @Composable (BoxWithConstraintsScope.() -> Unit) = {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val color = Color(0xFF82CAA0).copy(alpha = 0.35f)
            val radius = 120.dp.toPx()
            // Centered 24dp from the left and at 92% of the height, so most of the 120dp ring lies
            // beyond the bottom-left corner and only an arc crosses the illustration.
            val center = Offset(24.dp.toPx(), size.height * 0.92f)
            val style = Stroke(width = 1.2.dp.toPx())
            drawCircle(color = color, radius = radius, center = center, style = style)
            val arcColor = Color(0xFFDCCF9D).copy(alpha = 0.45f)
            // A matching ring centered 72dp above the top edge and 62dp in from the right shows as
            // an arc across the top-right corner.
            drawCircle(
                color = arcColor,
                radius = 120.dp.toPx(),
                center = Offset(size.width - 62.dp.toPx(), (-72).dp.toPx()),
                style = Stroke(width = 1.2.dp.toPx()),
            )
        }
        val houseCardModifier = Modifier.size(93.dp).rotate(-6f)
            .questShadow(
                27.dp,
                12.dp,
                9.dp,
                Color(0xFF537D57).copy(alpha = 0.1f),
                HeaderBackground,
            ).background(color = HeaderBackground, shape = RoundedCornerShape(27.dp))
        Box(modifier = houseCardModifier, contentAlignment = Alignment.Center) {
            // Turns the house back by 6 degrees so it stands upright inside the card, which is
            // tilted by -6 degrees.
            Box(modifier = Modifier.rotate(6f), contentAlignment = Alignment.TopStart) {
                LineHouse(53.dp)
            }
        }
        // Sparkle badge kept between the left edge and the middle of the available width
        val sparkleBadgeModifier = Modifier.align(Alignment.TopStart).offset(
            x = maxOf(12.dp, minOf(maxWidth * 0.22f, maxWidth / 2 - 100.dp)),
            y = 29.dp,
        ).size(40.dp).background(color = Color(0xFFF4B365), shape = CircleShape)
        Box(modifier = sparkleBadgeModifier, contentAlignment = Alignment.Center) {
            // Sparkle offset example: at maxWidth 400dp, min(88dp, 100dp) gives 88dp. At 200dp,
            // min(44dp, 0dp) is 0dp, so the 12dp floor wins.
            Text(text = "✦", color = Color.White, fontSize = 22.sp)
        }
        // Check badge kept between the middle and the right edge of the available width
        val checkBadgeModifier = Modifier.align(Alignment.TopStart).offset(
            x = minOf(maxOf(maxWidth * 0.77f - 36.dp, maxWidth / 2 + 50.dp), maxWidth - 48.dp),
            y = 84.dp,
        ).size(36.dp).background(color = Color(0xFF89CCA0), shape = CircleShape)
        Box(modifier = checkBadgeModifier, contentAlignment = Alignment.Center) {
            // Check offset example: at maxWidth 400dp, max(272dp, 250dp) is 272dp, which is under
            // the 352dp cap. At 200dp, max(118dp, 150dp) gives 150dp, just under the 152dp cap
            // that keeps the 36dp badge 12dp from the right edge.
            QuestIcon(symbol = "checkmark", size = 20.dp, tint = Color.White)
        }
    }

    /**
     * The QR icon and the label are separated by an 8dp spacer inside the caller's row.
     */
    val scanInvitationButtonContent: @Composable (RowScope.() -> Unit) = {
        QuestIcon(symbol = "qrcode.viewfinder")
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = tr("扫描家长邀请二维码", "Scan parent invitation"))
    }

    val signOutButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(text = tr("退出登录", "Sign out"))
    }

    val continueSetupButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(text = tr("继续设置家庭", "Continue setup"))
    }

    val signOutDialogTitle: @Composable (() -> Unit) = {
        Text(text = tr("退出当前账号？", "Sign out of this account?"))
    }

    val signOutDialogText: @Composable (() -> Unit) = {
        Text(text = tr(
            zh = "当前账号还没有创建或加入家庭。退出后将返回登录页面，并清理这台设备上的登录信息。账号本身不会被删除。",
            en = "This account has no family yet. Signing out returns to the login page and clears this device's login information. The account is kept.",
        ))
    }
}
