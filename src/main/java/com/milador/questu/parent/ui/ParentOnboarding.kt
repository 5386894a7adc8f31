/*
 * Renders the parent onboarding step that either collects a first child's nickname and portrait
 * or, once that child exists, confirms setup and offers entry into parent mode. The caller owns
 * all progress: it passes the ParentState and the complete flag, and receives the user's choices
 * through the create, finish and logout callbacks. Local state holds only the draft nickname and
 * the chosen avatar symbol, which are handed to create when Next is pressed. A scrolling content
 * area sits above a fixed footer that holds a three-step indicator and the two action buttons, and
 * every control is disabled while state.busy is set.
 */
package com.milador.questu.parent.ui

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.milador.questu.parent.data.BundledArtwork
import com.milador.questu.parent.data.ParentState

/**
 * The complete flag selects the whole screen variant: false shows the creation form and wires the
 * main button to create(nickname, avatarSymbol), and true shows the confirmation and wires the
 * same button to finish.
 */
@Composable
fun ParentOnboardingPage(
    state: ParentState,
    complete: Boolean,
    logout: () -> Unit,
    create: (String, String) -> Unit,
    finish: () -> Unit
) {
    val family = state.family
    // familyKey is null when there is no family, and it keys the saveable draft state below.
    val familyKey = family?.s("familyId")
    // Keying rememberSaveable on familyKey throws away the draft nickname and avatar whenever the
    // family identity changes, so one family's unfinished input never carries over to another,
    // while rotation or recreation with the same family keeps it.
    var nickname by rememberSaveable(familyKey) { mutableStateOf("") }
    // The draft starts on the bundled default symbol, so create always receives an avatar even if
    // the user never taps a portrait.
    var selectedAvatar by rememberSaveable(familyKey) { mutableStateOf(BundledArtwork.DEFAULT_AVATAR_SYMBOL) }
    // imePadding on the outer box lifts the footer buttons above the software keyboard while the
    // nickname field is focused.
    Box(Modifier.fillMaxSize().background(sheetBackground).imePadding(), contentAlignment = Alignment.TopCenter) {
        Column(Modifier.widthIn(max = 480.dp).fillMaxSize().padding(horizontal = 28.dp).testTag("entry.onboarding")) {
            // weight(1f) gives the scrolling area only the height left after the footer is
            // measured, so the buttons stay pinned at the bottom and long content scrolls instead
            // of pushing them off screen.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                if (complete) {
                    Spacer(Modifier.height(24.dp))
                    Box(
                        Modifier.size(160.dp).align(Alignment.CenterHorizontally)
                            .background(grass.copy(alpha = 0.13f), CircleShape),
                        Alignment.Center
                    ) {
                        QuestIcon("person.crop.circle.badge.checkmark", size = 68.dp, tint = sheetGreen)
                    }
                    Spacer(Modifier.height(16.dp))
                    Text(
                        tr("设置完成\n准备进入家长模式 🌿", "All set\nReady for parent mode 🌿"),
                        color = ink,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 36.sp
                    )
                    Text(
                        tr(
                            "第一个孩子已经创建完成。这台设备将作为家长设备使用。",
                            "Your first child is ready. This phone will be used as a parent device."
                        ),
                        color = fieldLabel,
                        fontSize = 16.sp,
                        lineHeight = 24.sp
                    )
                    Row(
                        Modifier.fillMaxWidth().background(grass.copy(alpha = 0.1f), RoundedCornerShape(20.dp))
                            .padding(16.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        QuestIcon("checkmark.circle.fill", size = 22.dp)
                        Text(
                            tr(
                                "接下来进入家长模式，管理任务、审核和家庭设置。",
                                "Continue to parent mode to manage tasks, reviews and family settings."
                            ),
                            color = sheetGreen,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = 22.sp
                        )
                    }
                } else {
                    Spacer(Modifier.height(12.dp))
                    Text(tr("创建孩子 🌱", "Create a child 🌱"), fontSize = 26.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
                    Text(
                        tr("给孩子起个昵称，选择一个喜欢的头像。", "Choose a nickname and a favorite portrait."),
                        color = fieldLabel,
                        fontSize = 15.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // Each edit passes through visibleLimit(24) before it is stored, and the text
                    // is kept untrimmed here; trimming happens only where the button state and the
                    // create call are computed.
                    Field(nickname, { nickname = it.visibleLimit(24) }, tr("昵称", "Nickname"))
                    Column(
                        Modifier.fillMaxWidth().background(sheetSurface, RoundedCornerShape(22.dp)).padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(tr("选择头像", "Choose a portrait"), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        BoxWithConstraints(Modifier.fillMaxWidth()) {
                            // Four tiles share the width after a 30 dp allowance, clamped to 48–72
                            // dp. For example, a 300 dp width gives (300 − 30) / 4 = 67.5 dp, 400
                            // dp gives 92.5 dp clamped to 72 dp, and 200 dp gives 42.5 dp raised
                            // to 48 dp.
                            val tileSize = ((maxWidth - 30.dp) / 4f).coerceIn(48.dp, 72.dp)
                            // Avatars are laid out four per row.
                            Column(
                                Modifier.fillMaxWidth(),
                                verticalArrangement = Arrangement.spacedBy(10.dp),
                                horizontalAlignment = Alignment.Start,
                            ) {
                                // chunked(4) leaves a shorter final row when the avatar count is
                                // not a multiple of four. For example, ten avatars give rows of 4,
                                // 4 and 2, and SpaceEvenly spreads that last pair across the full
                                // width instead of left-aligning them.
                                BundledArtwork.avatars.chunked(4).forEach { rowItems ->
                                    Row(
                                        Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceEvenly,
                                        verticalAlignment = Alignment.Top,
                                    ) {
                                        // Selection is compared by symbol, so the chosen tile gets
                                        // a 3 dp grass ring and every other tile a 1 dp white one.
                                        // Taps are ignored while busy, so the avatar cannot change
                                        // while a create request is running.
                                        rowItems.forEach { avatar ->
                                            BundledImage(
                                                avatar.drawableId,
                                                tr("内置头像", "Built-in portrait"),
                                                Modifier.size(tileSize)
                                                    .border(if (selectedAvatar == avatar.symbol) 3.dp else 1.dp, if (selectedAvatar == avatar.symbol) grass else Color.White, CircleShape)
                                                    .padding(4.dp)
                                                    .questShadow(50.dp, 8.dp, 4.dp, Color(0xFF3D583B).copy(alpha = 0.16f), Color.White)
                                                    .border(2.dp, Color.White, CircleShape)
                                                    .padding(2.dp)
                                                    .clip(CircleShape)
                                                    .clickable(enabled = !state.busy) { selectedAvatar = avatar.symbol }
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
            }
            Column(Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                    // Three dots mark progress: the middle one is active on the form and the last
                    // one after completion. The active dot stretches to a 24 dp pill while the
                    // others stay 8 dp circles.
                    repeat(3) { index ->
                        val active = if (complete) index == 2 else index == 1
                        Box(Modifier.padding(horizontal = 3.dp).size(if (active) 24.dp else 8.dp, 8.dp).background(if (active) grass else border, CircleShape))
                    }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    // Exit is offered in both variants but, like every control here, is disabled
                    // while busy.
                    OutlinedButton(logout, enabled = !state.busy, modifier = Modifier.heightIn(min = 48.dp), border = BorderStroke(1.5.dp, grass.copy(alpha = 0.5f))) { ExitSetupButtonLabel(this) }
                    // Next requires that nothing is busy and that the state is not an offline
                    // snapshot. On the form it also needs a nickname with non-blank content, so "
                    // ab " enables it while "   " does not. In the complete variant the nickname
                    // is ignored.
                    val enabledNext = !state.busy && !state.isOfflineSnapshot && (complete || nickname.trim().isNotEmpty())
                    // The trimmed nickname is what create receives, so " ab " is sent as "ab", and
                    // the avatar goes out as its symbol rather than its drawable id.
                    Button(
                        { if (complete) finish() else create(nickname.trim(), selectedAvatar) },
                        enabled = enabledNext,
                        modifier = Modifier.heightIn(min = 48.dp),
                        colors = ButtonDefaults.buttonColors(grass)
                    ) {
                        Text(if (complete) tr("进入家长模式", "Enter parent mode") else tr("下一步", "Next"), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.width(6.dp))
                        QuestIcon("chevron.right", tint = Color.White)
                    }
                }
            }
        }
    }
}
