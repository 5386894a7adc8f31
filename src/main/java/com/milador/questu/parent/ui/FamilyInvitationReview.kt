/*
 * Shows a bottom sheet for reviewing a family invitation. It loads a preview for the invitation
 * input and shows the invited family, its status, the expiry date and any blocking reason, then
 * lets the user accept, recheck or dismiss. FamilyInvitationReview drives this: a LaunchedEffect
 * loads the preview whenever the input/accountId pair or the retry counter changes, and the
 * confirm action launches the accept call and reports success through joined. All per-invitation
 * state is keyed on input and accountId and guarded by an identity token, so results from an
 * invitation the sheet has moved past are dropped. When FamilyInvitationPolicy classes an error as
 * permanent, the repository is told to cancel the invitation.
 */
package com.milador.questu.parent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.milador.questu.parent.data.ApiException
import com.milador.questu.parent.data.FamilyInvitationPolicy
import com.milador.questu.parent.data.ParentRepository
import com.milador.questu.parent.data.str

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Card shown inside the review sheet when another invitation is waiting. The enabled flag only
 * gates the view button, so the keep action stays clickable even while an accept is being
 * submitted.
 */
@Composable
fun InvitationPrompt(
    enabled: Boolean,
    view: () -> Unit,
    keep: () -> Unit,
) {
    // The shadow is drawn before clip so it falls outside the rounded 18dp shape, and the inner
    // padding comes after border so the content sits inside the outline.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .questShadow(corner = 18.dp, radius = 10.dp, y = 6.dp, Color(0xFF3D583B).copy(alpha = 0.08f), sheetSurface)
            .clip(RoundedCornerShape(18.dp))
            .background(sheetSurface)
            .border(1.dp, border, RoundedCornerShape(18.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            QuestIcon("person.2.fill", size = 18.dp, tint = Color(0xFF18A75C))
            Text(
                tr("收到新的家庭邀请", "New family invitation"),
                fontSize = 15.sp,
                color = ink,
                fontWeight = FontWeight.Bold,
            )
        }
        Text(
            tr("查看邀请后可返回，当前输入会保留。", "You can return to your current draft."),
            fontSize = 13.sp,
            color = Color(0xFF809182),
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons take weight(1f) in a row spaced 12dp, so they split the remaining width
            // equally whatever their label lengths.
            Button(
                onClick = view,
                modifier = Modifier.weight(1f).heightIn(min = 44.dp),
                enabled = enabled,
                shape = RoundedCornerShape(13.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = sheetGreen,
                    disabledContainerColor = Color(0xFF8CDBAC),
                ),
                contentPadding = PaddingValues(8.dp),
            ) {
                Text(tr("查看家庭邀请", "View invitation"), color = Color(0xFF0A4D2C))
            }
            TextButton(
                onClick = keep,
                modifier = Modifier.weight(1f).heightIn(min = 44.dp),
                contentPadding = PaddingValues(8.dp),
            ) {
                Text(tr("稍后处理", "Later"))
            }
        }
    }
}

/**
 * Runs the review flow for one invitation input. The load and accept defaults delegate to
 * repository.previewInvite and repository.acceptInvite and are remembered per repository instance,
 * so their lambda identity stays the same across recompositions. joined is called only after an
 * accept succeeds for the invitation still on screen. close is used both by the sheet window and
 * by the OK button once the preview shows the user has already joined.
 */
@Composable
fun FamilyInvitationReview(
    input: String,
    accountId: String?,
    repository: ParentRepository,
    nextInput: String? = null,
    viewNext: (String) -> Unit = {},
    keep: () -> Unit = {},
    close: () -> Unit,
    joined: () -> Unit,
    load: suspend (String) -> JSONObject = remember(repository) {
        { repository.previewInvite(it) }
    },
    accept: suspend (String) -> Unit = remember(repository) {
        { repository.acceptInvite(it) }
    },
) {
    val scope = rememberCoroutineScope()
    // Every piece of state below is remembered with (input, accountId) as keys, so switching to a
    // different invitation or account starts from a clean slate: no preview, loading true, not
    // submitting, retry 0.
    var preview by remember(input, accountId) { mutableStateOf<JSONObject?>(null) }
    var loadError by remember(input, accountId) { mutableStateOf<String?>(null) }
    var loading by remember(input, accountId) { mutableStateOf(true) }
    var submitting by remember(input, accountId) { mutableStateOf(false) }
    var retry by remember(input, accountId) { mutableIntStateOf(0) }
    // Generation token: a fresh Any() for each input/accountId pair. It is compared by identity
    // (===), so two generations are never mistaken for each other even if the same pair comes back
    // later.
    val reviewGeneration = remember(input, accountId) { Any() }
    // Lets coroutines started under an earlier generation read the newest token. A mismatch with
    // their captured token means the sheet has moved on, and they must not write state or fire
    // callbacks.
    val currentGeneration by rememberUpdatedState(reviewGeneration)
    // Restarts when the generation changes or when Recheck increments retry. Each run clears the
    // previous preview and error before loading, so stale data is never shown next to the spinner.
    LaunchedEffect(reviewGeneration, retry) {
        val requestGeneration = reviewGeneration
        loading = true
        preview = null
        loadError = null
        try {
            val loadedPreview = load(input)
            // Drops the result if the invitation or account changed while the request was in
            // flight, leaving the newer generation's state alone.
            if (currentGeneration !== requestGeneration) return@LaunchedEffect
            preview = loadedPreview
            // The preview's entryBlock code is wrapped in a 409 ApiException so the same
            // permanent-failure policy used for thrown errors can judge it. If the policy says
            // permanent, the invitation is cancelled in the repository.
            val previewError = ApiException(409, loadedPreview.str("entryBlock"))
            if (FamilyInvitationPolicy.permanent(previewError)) repository.cancelInvitation(input)
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that leaving composition or restarting the effect ends
            // the coroutine. If it were caught by the generic branch below, it would be reported
            // as a load error.
            throw error
        } catch (error: Exception) {
            // A failure is only shown, and only triggers cancelInvitation, while the failed
            // request still belongs to the current generation.
            if (currentGeneration === requestGeneration) {
                loadError = repository.message(error)
                if (FamilyInvitationPolicy.permanent(error)) repository.cancelInvitation(input)
            }
        } finally {
            // Clears the spinner only for the current generation, so a request that finishes late
            // cannot switch off loading for a newer one.
            if (currentGeneration === requestGeneration) loading = false
        }
    }
    val entryBlock = preview?.str("entryBlock").orEmpty()
    // An already-joined block turns confirm into a plain close and hides Recheck and the
    // current-family card.
    val alreadyJoined = entryBlock == "FAMILY_INVITE_ALREADY_JOINED"
    // An invitation is acceptable only if a preview exists, carries no entryBlock code and reports
    // status ACTIVE. For example, status ACTIVE with entryBlock ACCOUNT_ALREADY_HAS_FAMILY is not
    // valid.
    val valid = preview != null && entryBlock.isEmpty() && preview?.str("status") == "ACTIVE"
    val currentFamily = preview?.str("currentFamilyName")
    // Called by the main button, which is enabled only when the invitation is valid or already
    // joined, nothing is loading or submitting, and no error is showing.
    val confirm: () -> Unit = {
        if (alreadyJoined) {
            close()
        } else {
            // Set before launching, so the button, the cancel action and the prompt are disabled
            // at once and a second tap cannot start a second accept.
            submitting = true
            // Uses the composition-scoped scope rather than a LaunchedEffect, so the accept call
            // is not restarted when Recheck changes retry.
            scope.launch {
                // Captures the generation at launch, so a successful accept for an invitation the
                // sheet has since replaced does not call joined.
                val requestGeneration = reviewGeneration
                try {
                    accept(input)
                    if (currentGeneration === requestGeneration) joined()
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    if (currentGeneration === requestGeneration) {
                        // An accept failure reuses loadError, which disables the confirm button
                        // until Recheck clears it by reloading.
                        loadError = repository.message(error)
                        if (FamilyInvitationPolicy.permanent(error)) {
                            repository.cancelInvitation(input)
                        }
                    }
                } finally {
                    // Only the owning generation resets submitting. A new generation already
                    // starts with submitting false from its own remember.
                    if (currentGeneration === requestGeneration) submitting = false
                }
            }
        }
    }
    // Receives !submitting alongside close; the same flag disables the header's cancel action, so
    // a running accept is not interrupted from the sheet controls.
    BottomSheetWindow(close, !submitting) { animatedDismiss, _ ->
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.BottomCenter,
        ) {
            Column(
                modifier = Modifier
                    .widthIn(max = 600.dp)
                    .fillMaxWidth()
                    .heightIn(max = maxHeight * 0.9f)
                    .sheetSurface(false),
            ) {
                SheetHeader(
                    tr("家庭邀请", "Family invitation"),
                    tr("取消", "Cancel"),
                    enabled = !submitting,
                    onLeading = animatedDismiss,
                )
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState())
                        .padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    if (nextInput != null) {
                        // Remembered on viewNext and nextInput so InvitationPrompt gets a stable
                        // lambda until either of them changes.
                        val openNext = remember(viewNext, nextInput) { { viewNext(nextInput) } }
                        InvitationPrompt(!submitting, openNext, keep)
                    }
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .questShadow(corner = 20.dp, radius = 10.dp, y = 7.dp, Color(0xFF3D583B).copy(alpha = 0.063f), sheetSurface)
                            .clip(RoundedCornerShape(20.dp))
                            .background(sheetSurface)
                            .border(1.dp, border, RoundedCornerShape(20.dp))
                            .padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(18.dp),
                    ) {
                        // The spinner row sits above the family card rather than replacing it, so
                        // the fallback title stays visible during loading.
                        if (loading) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(18.dp),
                                    strokeWidth = 2.dp,
                                    color = sheetGreen,
                                )
                                Text(
                                    tr("正在核对邀请和账号…", "Checking invitation and account…"),
                                    fontSize = 13.sp,
                                    color = Color(0xFF809182),
                                )
                            }
                        }
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(14.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Box(Modifier.size(52.dp).background(Color(0xFFE4F6E9), RoundedCornerShape(15.dp)), contentAlignment = Alignment.Center) {
                                LineHouse(28.dp)
                            }
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                Text(tr("目标家庭", "Invited family"), fontSize = 12.sp, color = Color(0xFF809182))
                                // Until a preview arrives, the generic "Family invitation" title
                                // stands in for the family name.
                                Text(
                                    preview?.str("familyDisplayName") ?: tr("家庭邀请", "Family invitation"),
                                    fontSize = 22.sp,
                                    fontWeight = FontWeight.Bold,
                                    color = ink,
                                )
                            }
                        }
                        preview?.let { invitation ->
                            val status = invitation.str("status")
                            // Amber styling marks any non-ACTIVE status unless the user already
                            // joined. For example, status USED with no joined block gives the
                            // amber "Used" chip, while an already-joined preview gets the green
                            // "Joined" chip whatever its status.
                            val inactive = status != "ACTIVE" && !alreadyJoined
                            // alreadyJoined is checked first, so it wins over any status value;
                            // any status outside the four known ones shows "Unconfirmed".
                            val label = when {
                                alreadyJoined -> tr("已加入", "Joined")
                                status == "ACTIVE" -> tr("邀请有效", "Active invitation")
                                status == "USED" -> tr("已使用", "Used")
                                status == "REVOKED" -> tr("已撤销", "Revoked")
                                status == "EXPIRED" -> tr("已过期", "Expired")
                                else -> tr("待核对", "Unconfirmed")
                            }
                            Text(
                                label,
                                modifier = Modifier
                                    .background(
                                        if (inactive) Color(0xFFFFF1DF) else Color(0xFFE4F6E9),
                                        RoundedCornerShape(50),
                                    )
                                    .padding(horizontal = 10.dp, vertical = 6.dp),
                                color = if (inactive) Color(0xFFC98D43) else Color(0xFF18A75C),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        HorizontalDivider(color = border)
                        // The role is fixed text; nothing from the preview is read for the joining
                        // role.
                        InvitationFact(
                            tr("加入后的身份", "Joining as"),
                            tr("家长", "Parent"),
                        )
                        // Shown only once a preview exists; the expiresAt string is passed as-is
                        // to shortDate for display.
                        preview?.let { invitation ->
                            InvitationFact(
                                tr("有效期至", "Expires"),
                                shortDate(invitation.str("expiresAt"))
                            )
                        }
                        Text(
                            tr(
                                "确认加入后，与家人一起管理孩子、任务与奖励。",
                                "After joining, manage children, tasks and rewards with your family.",
                            ),
                            fontSize = 13.sp,
                            color = Color(0xFF809182),
                        )
                    }
                    // Shown when the preview names a current family the user would be leaving, and
                    // hidden once they have already joined the invited one.
                    if (!currentFamily.isNullOrEmpty() && !alreadyJoined) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(sheetSurface, RoundedCornerShape(20.dp))
                                .border(1.dp, border, RoundedCornerShape(20.dp))
                                .padding(20.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            Text(
                                tr("当前家庭：", "Current family: ") + currentFamily,
                                fontSize = 15.sp,
                                color = ink,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text(
                                tr("当前身份：", "Current role: ") +
                                    if (preview?.str("currentRole") == "OWNER") {
                                        tr("家庭所有者", "Owner")
                                    } else {
                                        tr("家长", "Parent")
                                    },
                                fontSize = 13.sp,
                                color = Color(0xFF809182),
                            )
                        }
                    }
                    // A single notice box collects the blocking reason and any load or accept
                    // error. It is tinted green for the already-joined case and amber otherwise.
                    if (entryBlock.isNotEmpty() || loadError != null) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(
                                    if (alreadyJoined) Color(0xFFEAF5E9) else Color(0xFFFFF1DF),
                                    RoundedCornerShape(14.dp),
                                )
                                .padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            if (entryBlock.isNotEmpty()) {
                                Text(
                                    repository.message(ApiException(409, entryBlock)),
                                    fontSize = 14.sp,
                                    color = ink,
                                )
                            }
                            // Adds role-specific guidance for accounts that already belong to a
                            // family: owners are told to keep the family or switch account, other
                            // members are pointed to the family members page.
                            if (entryBlock == "ACCOUNT_ALREADY_HAS_FAMILY") {
                                Text(
                                    if (preview?.str("currentRole") == "OWNER") {
                                        tr(
                                            "家庭所有者不能直接加入其他家庭。请保留当前家庭，或主动退出登录后使用其他账号。",
                                            "Family owners cannot directly join another family. Keep your current family, or sign out and use another account.",
                                        )
                                    } else {
                                        tr(
                                            "如需加入其他家庭，请先通过家庭成员页的正式流程离开当前家庭；也可主动退出登录后使用其他账号。",
                                            "First leave through the family members page, or sign out and use another account.",
                                        )
                                    },
                                    fontSize = 14.sp,
                                    color = ink,
                                )
                            }
                            loadError?.let { Text(it, fontSize = 14.sp, color = ink) }
                        }
                    }
                }
                HorizontalDivider(color = border)
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(headerBackground)
                        .padding(horizontal = 24.dp, vertical = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Button(
                        onClick = confirm,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp),
                        enabled = (valid || alreadyJoined) &&
                            !loading && !submitting && loadError == null,
                        shape = RoundedCornerShape(18.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = sheetGreen,
                            disabledContainerColor = Color(0xFF8CDBAC),
                        ),
                    ) {
                        // While submitting, the label is replaced by a white spinner inside the
                        // disabled button.
                        if (submitting) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                strokeWidth = 2.dp,
                                color = Color.White,
                            )
                        } else {
                            Text(
                                if (alreadyJoined) tr("知道了", "OK") else tr("确认加入家庭", "Confirm joining"),
                                fontSize = 17.sp,
                                color = Color.White,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                    // Recheck is hidden once already joined, since the only remaining action is
                    // OK.
                    if (!alreadyJoined) {
                        TextButton(
                            onClick = { retry += 1 },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
                            enabled = !loading && !submitting,
                        ) {
                            Text(tr("重新验证", "Recheck"))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Two-line fact block: a small grey caption above a bold 17sp value, used for the joining role and
 * expiry rows.
 */
@Composable
private fun InvitationFact(title: String, value: String) {
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(title, fontSize = 12.sp, color = Color(0xFF809182))
        Text(value, fontSize = 17.sp, fontWeight = FontWeight.Bold, color = ink)
    }
}
