/*
 * Draws the family setup screen, where a signed-in user either creates a family or joins one by
 * invitation. SetupPage keeps a saveable mode string ("choices", "create" or "join") that switches
 * between a list of two choices and a form card. The family name is held here, but the invitation
 * text belongs to the caller through input and change. Results go back to the caller through
 * create, preview, scan and logout, and the buttons, rows and dialog actions are disabled while
 * busy. LineHouse and FamilyBanner are vector artwork, and visibleLimit caps the family name by
 * visible characters.
 */
package com.milador.questu.parent.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.BreakIterator

/**
 * Draws a house outline defined on a 24 by 24 grid and stretched to the canvas. Because the whole
 * drawing is scaled, the 1.9 stroke width grows with it: on a 48 px canvas the line is about 3.8
 * px wide.
 */
@Composable
fun LineHouse(size: Dp) = Canvas(Modifier.size(size)) {
    // Per-axis factors from grid units to pixels. For example, a 48 by 48 px canvas gives sx = sy
    // = 2, so the roof peak (12, 3) lands at (24, 6).
    val sx = this.size.width / 24f; val sy = this.size.height / 24f
    val p = Path().apply {
        // The outer walls and roof. The two quadraticTo calls round only the bottom corners, and
        // the path ends back at (3, 10) without close().
        moveTo(3f,10f); lineTo(12f,3f); lineTo(21f,10f); lineTo(21f,20f); quadraticTo(21f,21f,20f,21f); lineTo(4f,21f); quadraticTo(3f,21f,3f,20f); lineTo(3f,10f)
        // The door is a separate open subpath whose ends rest on the floor line at y = 21.
        moveTo(9f,21f); lineTo(9f,13f); lineTo(15f,13f); lineTo(15f,21f)
    }
    // Scaling about the origin keeps grid point (0, 0) at the canvas's top-left corner.
    withTransform({ scale(sx, sy, Offset.Zero) }) { drawPath(p, Color(0xFF18A75C), style = Stroke(1.9f, cap = StrokeCap.Round, join = StrokeJoin.Round)) }
}
/**
 * A fixed 145 dp gradient card. BoxWithConstraints gives access to maxWidth so the emblem can
 * shrink on narrow layouts.
 */
@Composable
private fun FamilyBanner() = BoxWithConstraints(Modifier.fillMaxWidth().height(145.dp).clip(RoundedCornerShape(25.dp)).background(Brush.linearGradient(listOf(Color(0xFFE4F7E9), Color(0xFFEEF8E8), Color(0xFFFAF6DF)))).border(1.dp, Color.White.copy(alpha=.6f), RoundedCornerShape(25.dp)), contentAlignment = Alignment.Center) {
    // The emblem is 86% of the available width, capped at 134 dp. A 120 dp width gives 103.2 dp,
    // while any width above about 155.8 dp gives 134 dp.
    val h = minOf(maxWidth*.86f,134.dp)
    // With no radius or center given, drawCircle fills the canvas: it is centered with a radius of
    // half the smaller side.
    Canvas(Modifier.size(h)){ drawCircle(Color.White.copy(alpha=.52f)) }
    // Every emblem size follows h. At h = 134 dp, the tile is about 101.8 dp with corners of about
    // 25.5 dp, and the house is about 72.4 dp.
    Box(Modifier.size(h*.76f).clip(RoundedCornerShape(h*.19f)).background(Color(0xFF284264)).border(5.dp,Color(0xFF5A74A2).copy(alpha=.24f),RoundedCornerShape(h*.19f))){ LineHouse(h*.54f) }
}

@Composable
fun SetupPage(
    input: String,
    change: (String) -> Unit,
    scan: () -> Unit,
    create: (String) -> Unit,
    preview: () -> Unit,
    logout: () -> Unit,
    busy: Boolean,
    onEditingChanged: (Boolean) -> Unit = {},
) {
    // mode and familyName survive recreation through rememberSaveable. confirmLogout uses plain
    // remember, so an open sign-out dialog is not restored.
    var mode by rememberSaveable { mutableStateOf("choices") }
    var familyName by rememberSaveable { mutableStateOf("") }
    var confirmLogout by remember { mutableStateOf(false) }
    // The effect restarts whenever either key changes. It reports true while a form is shown or
    // the sign-out dialog is open, and false on the plain choice list.
    LaunchedEffect(mode, confirmLogout) { onEditingChanged(mode != "choices" || confirmLogout) }
    // On leaving composition this reports false, so the caller is not left in the editing state.
    DisposableEffect(Unit) { onDispose { onEditingChanged(false) } }
    Column(
        Modifier.fillMaxSize().background(SheetBackground).verticalScroll(rememberScrollState()).imePadding()
            .padding(horizontal = 24.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        Row(Modifier.fillMaxWidth().heightIn(min = 44.dp), verticalAlignment = Alignment.CenterVertically) {
            // This one label acts as "Sign out" on the choice list, where it only opens the
            // dialog, and as "Back" in a form. The minimum width and height give it a 44 dp touch
            // target.
            Text(
                if (mode == "choices") tr("退出登录", "Sign out") else tr("返回", "Back"),
                Modifier.widthIn(min = 112.dp).heightIn(min = 44.dp).wrapContentHeight()
                    .clickable(enabled = !busy) { if (mode == "choices") confirmLogout = true else mode = "choices" },
                color = Color(0xFF68816E),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Spacer(Modifier.height(6.dp))
        Text(
            if (mode == "create") tr("创建你的家庭", "Create your family")
            else if (mode == "join") tr("加入已有家庭", "Join an existing family")
            else tr("创建或加入家庭", "Create or join a family"),
            color = Ink, fontSize = 29.sp, fontWeight = FontWeight.Bold,
        )

        if (mode == "choices") {
            Spacer(Modifier.height(8.dp))
            Text(tr("与家人一起制定任务、管理奖励，见证孩子的努力与成长。", "Create tasks, manage rewards and celebrate your child's growth together."), color = Color(0xFF809182), fontSize = 14.sp, lineHeight = 20.sp)
            Spacer(Modifier.height(24.dp)); FamilyBanner(); Spacer(Modifier.height(26.dp))
            // Yields two rows in order: the create row (false) and then the join row (true).
            listOf(false, true).forEach { join ->
                Row(
                    Modifier.fillMaxWidth()
                        .questShadow(19.dp, 10.dp, 6.dp, Color(0xFF3D583B).copy(alpha = 0.08f), SheetSurface)
                        .clip(RoundedCornerShape(19.dp)).background(SheetSurface)
                        .border(1.dp, Border, RoundedCornerShape(19.dp))
                        .clickable(enabled = !busy) { mode = if (join) "join" else "create"; if (!join) familyName = "" }
                        .padding(18.dp),
                    horizontalArrangement = Arrangement.spacedBy(13.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.size(45.dp).background(Color(if (join) 0xFFFFF1DF else 0xFFE4F6E9), RoundedCornerShape(14.dp)), contentAlignment = Alignment.Center) {
                        if (join) QuestIcon("person.2.fill", size = 25.dp, tint = Color(0xFFC98D43)) else LineHouse(24.dp)
                    }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(if (join) tr("加入已有家庭", "Join an existing family") else tr("创建家庭", "Create family"), color = Ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text(if (join) tr("通过家人分享的 8 位邀请码加入", "Join using your family's invitation code") else tr("作为家庭管理员，建立自己的家庭", "Create your own family as its owner"), color = Color(0xFF809182), fontSize = 12.sp)
                    }
                    QuestIcon("chevron.right", size = 13.dp, tint = Color(0xFF809182))
                }
                Spacer(Modifier.height(12.dp))
            }
            Text(tr("每个账号同一时间只能属于一个家庭。家庭成员身份和权益由服务器确认。", "Each account belongs to one family at a time. The server verifies membership and family access."), modifier = Modifier.fillMaxWidth().background(Color(0xFFEAF5E9), RoundedCornerShape(14.dp)).padding(horizontal = 14.dp, vertical = 12.dp), color = Ink, fontSize = 12.sp)
        } else {
            Spacer(Modifier.height(22.dp))
            Column(Modifier.fillMaxWidth().questShadow(20.dp, 10.dp, 7.dp, Color(0xFF3D583B).copy(alpha = 0.063f), SheetSurface).clip(RoundedCornerShape(20.dp)).background(SheetSurface).border(1.dp, Border, RoundedCornerShape(20.dp)).padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // Each edit is trimmed to 32 visible characters, so pasted text longer than that
                // is cut at a character boundary.
                if (mode == "create") Field(familyName, { familyName = it.visibleLimit(32) }, tr("家庭名称", "Family name"))
                else {
                    OutlinedButton(scan, Modifier.fillMaxWidth(), !busy) { QuestIcon("qrcode.viewfinder", size = 18.dp); Text(tr("  扫描邀请二维码", "  Scan invitation QR code")) }
                    // The typed code or link, like the scan result, goes to the caller, which owns
                    // input.
                    Field(input, change, tr("邀请码或邀请链接", "Invitation code or link"))
                }
            }
            Spacer(Modifier.height(20.dp))
            CompositionLocalProvider(LocalSheetChrome provides true) {
                // Enabled only when not busy and the field for the current mode has a non-blank
                // value. Whitespace-only text keeps it disabled, while a valid name is passed to
                // create as typed, untrimmed.
                Primary(
                    if (mode == "create") tr("下一步", "Next") else tr("查看邀请", "Preview invitation"),
                    enabled = !busy && if (mode == "create") familyName.isNotBlank() else input.isNotBlank(),
                    onClick = { if (mode == "create") create(familyName) else preview() },
                )
            }
        }
        Spacer(Modifier.height(24.dp))
    }
    // Dismissing is ignored while busy. Confirming calls logout without resetting confirmLogout,
    // so the dialog stays until the page leaves composition.
    if (confirmLogout) AlertDialog(
        { if (!busy) confirmLogout = false },
        { TextButton(logout, enabled = !busy) { Text(tr("确认退出", "Sign out")) } },
        { TextButton({ confirmLogout = false }, enabled = !busy) { Text(tr("取消", "Cancel")) } },
        title = { Text(tr("退出登录？", "Sign out?")) },
        text = { Text(tr("确认后将退出当前孩子账号。", "This will sign out of the current child account.")) },
    )
}

/**
 * Keeps at most limit characters as a reader sees them, so an emoji or a letter with its accents
 * counts once and is never cut in half.
 */
internal fun String.visibleLimit(limit: Int): String {
    // The character instance finds boundaries between user-perceived characters rather than
    // between UTF-16 units.
    val characters = BreakIterator.getCharacterInstance().apply { setText(this@visibleLimit) }
    var end = 0
    // Each next() moves one visible character forward. After limit steps, end is the index where
    // the last kept character ends.
    repeat(limit) {
        val next = characters.next()
        // The text runs out before the limit, so the whole string is returned unchanged. For "ab"
        // with limit 3, the third call returns DONE.
        if (next == BreakIterator.DONE) return this
        end = next
    }
    // For "e" followed by a combining acute accent and then "x", a limit of 1 gives end = 2, which
    // keeps the accent with the e. A limit of 0 returns an empty string.
    return substring(0, end)
}
