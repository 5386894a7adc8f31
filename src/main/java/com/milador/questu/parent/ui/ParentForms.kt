/*
 * Builds the parent app's settings forms as Compose sheets and dialogs: generic text forms, the
 * child profile editor, family and invitation management, phone or email linking, password
 * setting, and identity checks before destructive actions. Each form keeps what the user types in
 * remembered state and passes it either to a caller's callback or to a suspend helper launched in
 * the form's own coroutine scope. Invitation loading shares an identity token and a generation
 * counter between the family sheet and refreshInvitation, so a late result for an earlier account,
 * family or request is dropped. Inline errors all go through FormError, which draws nothing for
 * null.
 */
package com.milador.questu.parent.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.milador.questu.parent.data.BundledArtwork
import com.milador.questu.parent.data.ChildProfilePolicy
import com.milador.questu.parent.data.ImageCrop
import com.milador.questu.parent.data.ParentRepository
import com.milador.questu.parent.data.ParentState
import com.milador.questu.parent.data.VerificationDelivery
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Picks the Chinese or the English text by the language the caller read earlier. */
internal fun trError(zh: String, en: String, chinese: Boolean): String = if (chinese) zh else en

/**
 * Reads the family's active invitation into invitation. Each call takes a new generation, so the
 * result of an older call, or one for another account or family, is dropped.
 */
internal suspend fun refreshInvitation(
    loadInvite: suspend () -> JSONObject?,
    identity: Any,
    repository: ParentRepository,
    loading: MutableState<Boolean?>,
    failed: MutableState<Boolean?>,
    generation: MutableIntState,
    currentIdentity: State<Any?>,
    invitation: MutableState<JSONObject?>,
) {
    // The pre-increment returns the new value, so request is this call's number. For example,
    // generation 3 gives request 4; if another call starts, generation becomes 5, and this call's
    // result no longer matches and is discarded.
    val request = ++generation.intValue
    // Loading is set and any earlier failure is cleared before the suspend call, so the sheet
    // shows progress rather than a stale error while the read runs.
    loading.value = true
    failed.value = false
    try {
        val loaded = loadInvite()
        // Both checks must pass. Identity is compared by reference because it is a plain token
        // object, and the generation check drops results that a newer request has overtaken.
        if (currentIdentity.value === identity && generation.intValue == request) invitation.value = loaded
    } catch (error: Exception) {
        // Cancellation is rethrown so the coroutine actually stops, rather than showing up as a
        // failed load.
        if (error is CancellationException) throw error
        if (currentIdentity.value === identity && generation.intValue == request) {
            // This runs only when the failure belongs to the current identity and request. The
            // sheet then reports the failure through failed.
            repository.clearError()
            failed.value = true
        }
    } finally {
        // Only the latest request clears loading, so an older call that ends early never hides the
        // indicator of a newer call still running.
        if (generation.intValue == request) loading.value = false
    }
}

@Composable
private fun FormError(text: String?) {
    // A null text renders nothing, which lets callers pass their optional error directly.
    text?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
}

/** A sheet of text fields, one per label; save stays disabled while any field is blank. */
@Composable
fun SimpleForm(
    title: String,
    labels: List<String>,
    initial: List<String>,
    busy: Boolean,
    dismiss: () -> Unit,
    submit: (List<String>) -> Unit,
) {
    // The list is sized to labels, not to initial. Missing initial values become "" and extras are
    // ignored: with three labels and initial ["a"] it starts as ["a", "", ""]. Because remember
    // has no keys, later changes to labels or initial do not reset it.
    val values = remember { mutableStateListOf(*labels.indices.map { initial.getOrElse(it) { "" } }.toTypedArray()) }
    // toList hands submit a copy, so edits made after saving do not change the list the caller
    // received.
    TaskSheet(title, dismiss, busy = busy, save = { submit(values.toList()) }, valid = values.all { it.isNotBlank() }) {
        // Fields are matched to values by index, so labels and values keep the same order.
        labels.forEachIndexed { index, label ->
            Field(values[index], { values[index] = it }, label, enabled = !busy)
        }
    }
}

/**
 * Adds a child (child is null) or edits one. The portrait is the current one until a bundled
 * avatar or a cropped photo is picked; the two replace each other. save receives the name, birth
 * year, grade, picked avatar symbol, photo and crop; the form asks for no birth year or grade.
 */
@Composable
fun ChildForm(
    child: JSONObject?,
    repository: ParentRepository,
    busy: Boolean,
    dismiss: () -> Unit,
    editable: Boolean,
    delete: (() -> Unit)?,
    save: (String, Int?, String?, String?, Uri?, ImageCrop?) -> Unit,
) {
    val context = LocalContext.current
    // For a new child, child is null and the name starts empty.
    var name by remember { mutableStateOf(child?.s("displayName").orEmpty()) }
    var avatar by remember { mutableStateOf<String?>(null) }
    var photo by remember { mutableStateOf<Uri?>(null) }
    var crop by remember { mutableStateOf<ImageCrop?>(null) }
    // A non-null uri here means a photo is waiting to be cropped; it opens PhotoCropDialog at the
    // end of this function.
    var cropping by remember { mutableStateOf<Uri?>(null) }
    // One flag gates every input, so a read-only profile and a busy save both lock the form.
    val enabled = editable && !busy
    // A null uri means the picker was cancelled; it is ignored, so the current choice stays.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> if (uri != null) cropping = uri }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        // The preview is written to the cache so the crop dialog and the upload can read it by uri.
        if (bitmap != null) {
            // A random name gives each capture its own file, so a new capture never overwrites a
            // file an earlier crop may still point to.
            val file = File(context.cacheDir, "child-photo-${UUID.randomUUID()}.jpg")
            // use closes the stream after compressing at JPEG quality 92, before the uri is handed
            // on.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 92, it) }
            cropping = Uri.fromFile(file)
        }
    }
    // The camera opens only after the permission is granted; a denial leaves the form unchanged.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> if (granted) camera.launch(null) }
    // Save sends the trimmed name and null for birth year and grade, with whichever of avatar or
    // photo and crop is set.
    TaskSheet(
        if (child == null) tr("添加孩子", "Add child") else tr("编辑孩子资料", "Edit child profile"),
        dismiss,
        busy = busy,
        save = { save(name.trim(), null, null, avatar, photo, crop) },
        valid = editable && name.isNotBlank()
    ) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The state values are copied into locals so the null checks below can smart-cast
            // them.
            val picked = photo
            val pickedCrop = crop
            when {
                // A photo is shown only together with its crop, since the crop dialog sets both at
                // once.
                picked != null && pickedCrop != null -> PhotoThumbnail(picked, pickedCrop, false, Modifier.size(96.dp).clip(CircleShape))
                avatar != null -> BundledImage(BundledArtwork.childAvatarId(avatar), name, Modifier.size(96.dp).clip(CircleShape))
                else -> ChildPortrait(child, repository, 96.dp)
            }
        }
        Field(name, { name = it }, tr("孩子昵称", "Child's name"), enabled = enabled)
        Text(tr("选择头像", "Choose a portrait"), fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // chunked(5) makes rows of up to five portraits; a shorter last row is spread out by
        // SpaceEvenly.
        BundledArtwork.avatars.chunked(5).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                row.forEach { item ->
                    BundledImage(
                        item.drawableId,
                        tr("内置头像", "Built-in portrait"),
                        Modifier.size(52.dp)
                            .border(if (avatar == item.symbol) 3.dp else 1.dp, if (avatar == item.symbol) grass else Color.White, CircleShape)
                            .padding(3.dp)
                            .clip(CircleShape)
                            .clickable(enabled = enabled) {
                                // Picking a bundled portrait clears the photo and crop, so save
                                // never receives both kinds of portrait.
                                avatar = item.symbol
                                photo = null
                                crop = null
                            }
                    )
                }
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedButton(
                { gallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                Modifier.weight(1f),
                enabled
            ) { Text(tr("相册", "Photos"), fontSize = 15.sp) }
            OutlinedButton(
                {
                    // If the camera permission is already held, the camera opens directly.
                    // Otherwise the request's callback opens it once the permission is granted.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) camera.launch(null)
                    else permission.launch(Manifest.permission.CAMERA)
                },
                Modifier.weight(1f),
                enabled,
                CameraButtonLabel
            )
        }
        // The delete action appears only when the caller supplies delete.
        delete?.let { remove ->
            HorizontalDivider(color = border)
            TextButton(remove, enabled = enabled) { Text(tr("删除孩子", "Delete child"), color = MaterialTheme.colorScheme.error) }
        }
    }
    // The dialog shows while cropping is set. Dismissing it only clears cropping, so the
    // previously chosen photo or avatar stays.
    cropping?.let { uri ->
        PhotoCropDialog(uri, busy, { cropping = null }) { result ->
            photo = uri
            crop = result
            avatar = null
            cropping = null
        }
    }
}

/**
 * The family sheet of the settings: members, the parent invitation, devices, joining another
 * family, and leaving or dissolving this one.
 */
@Composable
fun FamilyManagement(
    state: ParentState,
    repository: ParentRepository,
    devices: () -> Unit,
    open: (String) -> Unit,
    openValue: (String, JSONObject) -> Unit,
    scan: () -> Unit = {},
    join: () -> Unit = {},
) {
    // Owner status decides the invitation section, the member removal buttons and whether the last
    // button dissolves the family or leaves it.
    val owner = state.membershipRole == "OWNER"
    // Actions that change the family need a live, non-busy state. An offline snapshot disables
    // them.
    val online = !state.isOfflineSnapshot && !state.busy
    // The language of the first configured locale picks the wording of the expiry text.
    val chinese = LocalConfiguration.current.locales[0].language == "zh"
    val scope = rememberCoroutineScope()
    // A new token per account and family: results that arrive for an older one are dropped.
    val identity = remember(state.accountContext?.s("accountId"), state.family?.s("familyId")) { Any() }
    // rememberUpdatedState lets a running helper read the identity at the moment it finishes and
    // compare it with the one it started with.
    val currentIdentity = rememberUpdatedState<Any?>(identity)
    // Every piece of invitation state below is keyed on identity, so switching account or family
    // starts from fresh values and state.invite.
    val invitation = remember(identity) { mutableStateOf(state.invite) }
    val notice = remember(identity) { mutableStateOf<String?>(null) }
    val changing = remember(identity) { mutableStateOf<Boolean?>(false) }
    val loading = remember(identity) { mutableStateOf<Boolean?>(false) }
    val failed = remember(identity) { mutableStateOf<Boolean?>(false) }
    val confirmRevoke = remember(identity) { mutableStateOf<Boolean?>(false) }
    val generation = remember(identity) { mutableIntStateOf(0) }
    val loadInvite: suspend () -> JSONObject? = { repository.activeInvite() }
    // The same clock value decides whether the invitation is usable and what its expiry text says.
    val now = rememberInvitationTime(identity)
    // The effect restarts when identity changes. It loads the invitation only for owners whose
    // state is not an offline snapshot.
    LaunchedEffect(identity) {
        if (owner && !state.isOfflineSnapshot) {
            familyManagementRefreshAfterInvite(loadInvite, identity, repository, loading, failed, generation, currentIdentity, invitation)
        }
    }
    Section(tr("家庭成员", "Family members"), state.family?.s("displayName")) {
        state.members.forEach { member ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(member.s("displayName").ifBlank { tr("家长", "Parent") }, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        (if (member.s("role") == "OWNER") tr("家庭管理员", "Family owner") else tr("家长", "Parent")) +
                            (if (member.optBoolean("isCurrentAccount")) tr(" · 我", " · You") else ""),
                        color = muted,
                        fontSize = 12.sp
                    )
                }
                // Remove is offered only to an owner, and only on members who are neither an owner
                // nor the current account.
                if (owner && member.s("role") != "OWNER" && !member.optBoolean("isCurrentAccount")) {
                    TextButton({ openValue("removeMember", member) }, enabled = online) { Text(tr("移除", "Remove"), color = MaterialTheme.colorScheme.error) }
                }
            }
        }
    }
    if (owner) {
        Section(tr("邀请家长", "Invite a parent"), tr("第二位家长通过邀请码或链接加入家庭。", "A second parent joins the family with the invitation code or link.")) {
            val current = invitation.value
            // Code, link and the refresh and revoke buttons appear only while the invitation is
            // usable at now. A missing or unusable one gets a create button instead.
            if (current != null && familyInviteIsUsable(current, now)) {
                DetailLine(tr("邀请码", "Invitation code"), current.s("inviteCode"))
                DetailLine(tr("邀请链接", "Invitation link"), current.s("inviteUrl"))
                Text(familyInviteExpiryText(current, now, chinese), color = muted, fontSize = 12.sp)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Refresh stays disabled while a load is running, so only one refresh is
                    // requested at a time from this button.
                    OutlinedButton(
                        { scope.launch { familyManagementInviteRefresh(loadInvite, identity, repository, loading, failed, generation, currentIdentity, invitation) } },
                        Modifier.weight(1f),
                        online && loading.value != true
                    ) { Text(tr("刷新", "Refresh")) }
                    // Revoke only opens the confirmation dialog; the actual revoke starts from
                    // that dialog.
                    OutlinedButton({ confirmRevoke.value = true }, Modifier.weight(1f), online && changing.value != true) {
                        Text(tr("撤销邀请", "Revoke"), color = MaterialTheme.colorScheme.error)
                    }
                }
            } else {
                current?.let { Text(familyInviteExpiryText(it, now, chinese), color = muted, fontSize = 12.sp) }
                // Create is blocked while a change or a load is in progress.
                Primary(tr("生成邀请", "Create invitation"), online && changing.value != true && loading.value != true) {
                    // changing is set before the launch so the button disables on this same click,
                    // and the old notice is cleared.
                    changing.value = true
                    notice.value = null
                    scope.launch { familyManagementInviteCreate({ repository.createInvite() }, identity, repository, currentIdentity, invitation, notice, changing) }
                }
            }
            if (loading.value == true) Text(tr("正在读取邀请…", "Loading the invitation…"), color = muted, fontSize = 12.sp)
            if (failed.value == true) FormError(tr("邀请状态读取失败，请刷新后重试。", "The invitation could not be loaded. Refresh and try again."))
            // Each known notice code maps to a message. Null or any other code shows nothing.
            FormError(
                when (notice.value) {
                    "FAMILY_PLAN" -> tr("邀请第二位家长需要家庭版权益，请查看家庭权益。", "Inviting a second parent requires the family plan.")
                    "INVITE_FAILED" -> tr("邀请未能生成，请稍后重试。", "The invitation could not be created. Try again later.")
                    "RECHECKED" -> tr("邀请状态已重新读取，请核对后再操作。", "The invitation was checked again. Review it before continuing.")
                    "REVOKE_FAILED" -> tr("邀请未能撤销，请重试。", "The invitation could not be revoked. Try again.")
                    else -> null
                }
            )
        }
    }
    // The button label includes the number of devices in the current state.
    OutlinedButton(devices, Modifier.fillMaxWidth()) { Text(tr("设备管理", "Device management") + " · ${state.devices.size}") }
    Section(tr("加入其他家庭", "Join another family"), tr("每个账号同一时间只能属于一个家庭。", "Each account belongs to one family at a time.")) {
        // Scanning and joining only require that nothing is busy; unlike the family actions, they
        // stay available on an offline snapshot.
        OutlinedButton(scan, Modifier.fillMaxWidth(), !state.busy) { QuestIcon("qrcode.viewfinder", size = 18.dp); Text(tr("  扫描邀请二维码", "  Scan invitation QR code")) }
        OutlinedButton(join, Modifier.fillMaxWidth(), !state.busy) { Text(tr("输入邀请码或邀请链接", "Enter invitation code or link")) }
    }
    if (owner) {
        OutlinedButton({ open("dissolve") }, Modifier.fillMaxWidth(), online) { Text(tr("解散家庭", "Dissolve family"), color = MaterialTheme.colorScheme.error) }
    } else {
        OutlinedButton({ open("leave") }, Modifier.fillMaxWidth(), online) { Text(tr("退出家庭", "Leave family"), color = MaterialTheme.colorScheme.error) }
    }
    // The dialog stays open while the revoke runs and shows busy through changing.
    if (confirmRevoke.value == true) {
        TaskAlert(
            tr("撤销邀请？", "Revoke the invitation?"),
            tr("撤销后，这个邀请码和链接将不能再用于加入家庭。", "The code and link can no longer be used to join the family."),
            { confirmRevoke.value = false },
            tr("撤销", "Revoke"),
            {
                // As with create, changing is set and the notice cleared before the launch, which
                // disables the confirm button immediately.
                changing.value = true
                notice.value = null
                scope.launch {
                    familyManagementRevokeInvite(
                        { repository.revokeInvite() }, repository, invitation, confirmRevoke, notice,
                        loadInvite, identity, loading, failed, generation, currentIdentity, changing
                    )
                }
            },
            busy = changing.value == true,
            destructive = true
        )
    }
}

/**
 * Links a phone or email (identity is null) or replaces the linked one. Linking sends a code to the
 * new identifier; replacing first confirms a code sent to the current one.
 */
@Composable
fun IdentityForm(
    identity: JSONObject?,
    state: ParentState,
    repository: ParentRepository,
    @Suppress("UNUSED_PARAMETER") dispatch: (suspend () -> Unit) -> Unit,
    dismiss: () -> Unit,
    type: String?,
) {
    // A present identity means replacing an existing phone or email rather than linking a new one.
    val replacement = identity != null
    // The channel comes from type first, then from the current identity, and falls back to PHONE.
    val channel = type ?: identity?.s("type") ?: "PHONE"
    val phone = channel == "PHONE"
    // stage selects the step: 0 is the opening step, 1 enters the current code and the new
    // identifier, and 2 or later enters the code sent to the new identifier.
    val stage = remember { mutableStateOf(0) }
    val operationId = remember { mutableStateOf<String?>(null) }
    val challengeId = remember { mutableStateOf<String?>(null) }
    val identifier = remember { mutableStateOf("") }
    val currentCode = remember { mutableStateOf("") }
    val replacementChallenge = remember { mutableStateOf<String?>(null) }
    val newCode = remember { mutableStateOf("") }
    var working by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val newLabel = if (phone) tr("新手机号", "New phone number") else tr("新邮箱", "New email")
    // Each stage runs here rather than through the editor's dispatch, which would close the form
    // after the first code is sent.
    val advance: () -> Unit = {
        working = true
        error = null
        scope.launch {
            // The helper receives the stage and all field states, so it decides the next step and
            // when to dismiss.
            try {
                identityFormAction(replacement, repository, channel, dismiss, stage, operationId, challengeId, identifier, currentCode, replacementChallenge, newCode)
            } catch (failure: CancellationException) {
                // Cancellation is rethrown rather than shown as an error message.
                throw failure
            } catch (failure: Exception) {
                // Any other failure is turned into a message by the repository and shown under the
                // fields.
                error = repository.message(failure)
            } finally {
                // working is reset whether the step succeeds or fails, so the button becomes
                // usable again.
                working = false
            }
        }
    }
    TaskSheet(
        if (replacement) {
            if (phone) tr("更换手机号", "Replace phone") else tr("更换邮箱", "Replace email")
        } else {
            if (phone) tr("绑定手机号", "Link phone") else tr("绑定邮箱", "Link email")
        },
        dismiss,
        busy = working,
        save = advance,
        saveTitle = if (stage.value == 2) tr("确认", "Confirm") else tr("发送验证码", "Send code"),
        valid = !state.isOfflineSnapshot && when (stage.value) {
            // When replacing, the first step needs no input because the code goes to the current
            // identifier. When linking, it needs the new identifier.
            0 -> replacement || identifier.value.isNotBlank()
            // The second step needs both the code from the current identity and the new
            // identifier. An offline snapshot disables every step.
            1 -> currentCode.value.isNotBlank() && identifier.value.isNotBlank()
            else -> newCode.value.isNotBlank()
        }
    ) {
        when (stage.value) {
            0 -> if (replacement) {
                // Shows the identifier the code will go to, or nothing after the prefix if the
                // identity has none.
                Text(tr("验证码将发送到当前的 ", "A code will be sent to the current ") + identity?.s("identifier").orEmpty(), color = muted, fontSize = 14.sp)
            } else {
                Field(identifier.value, { identifier.value = it }, if (phone) tr("手机号", "Phone number") else tr("邮箱", "Email"), enabled = !working)
            }
            1 -> {
                Field(currentCode.value, { currentCode.value = it }, tr("当前身份收到的验证码", "Code sent to the current identity"), enabled = !working)
                Field(identifier.value, { identifier.value = it }, newLabel, enabled = !working)
            }
            else -> {
                // Echoes the identifier the user entered, so they can see where the last code
                // went.
                Text(tr("验证码已发送到 ", "A code was sent to ") + identifier.value, color = muted, fontSize = 14.sp)
                Field(newCode.value, { newCode.value = it }, tr("验证码", "Verification code"), enabled = !working)
            }
        }
        FormError(error)
    }
}

/** Sets a first account password or changes it, checking length and confirmation first. */
@Composable
fun PasswordChange(
    busy: Boolean,
    hasPassword: Boolean,
    dismiss: () -> Unit,
    submit: (String, String) -> Unit,
) {
    var current by remember { mutableStateOf("") }
    var next by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // The length rule is stated once here, and the check below enforces the same 8 to 128 range.
    val policy = tr("密码不符合安全要求，请使用 8–128 个字符", "Use a password of 8–128 characters")
    val mismatch = tr("两次输入的新密码不一致", "The new passwords do not match")
    TaskSheet(
        if (hasPassword) tr("修改账号密码", "Change account password") else tr("设置账号密码", "Set account password"),
        dismiss,
        busy = busy,
        save = {
            error = when {
                // Length is checked before the match, so "abc" with confirmation "abd" reports the
                // length rule. length counts UTF-16 units.
                next.length !in 8..128 -> policy
                // submit runs only when both checks pass; otherwise the message stays and the
                // sheet stays open.
                next != confirm -> mismatch
                else -> null
            }
            if (error == null) submit(current, next)
        },
        valid = (!hasPassword || current.isNotEmpty()) && next.isNotEmpty() && confirm.isNotEmpty()
    ) {
        // Without an existing password there is no current field, and submit receives "" as the
        // current password.
        if (hasPassword) PasswordField(current, { current = it }, tr("当前密码", "Current password"))
        PasswordField(next, { next = it }, tr("新密码", "New password"))
        PasswordField(confirm, { confirm = it }, tr("确认新密码", "Confirm new password"))
        FormError(error)
    }
}

/**
 * Asks for the account password or a code sent to a verified phone or email, then hands the proof
 * to confirm. kind is deleteChild, dissolve or deleteAccount and is sent as the purpose. The
 * checks run in this dialog's own scope, not through submit: sensitiveDialogAction keeps its
 * failures in the dialog, and submit would take that as success and close the open editor.
 */
@Composable
fun SensitiveDialog(
    kind: String,
    state: ParentState,
    repository: ParentRepository,
    @Suppress("UNUSED_PARAMETER") submit: (suspend () -> Unit) -> Unit,
    dismiss: () -> Unit,
    confirm: suspend (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val chinese = LocalConfiguration.current.locales[0].language == "zh"
    val failed = tr("验证未完成，请重试。", "Verification was not completed. Try again.")
    // Same form as the check in sensitiveDialogAction, taken when the dialog opens.
    val identity = remember { "${state.accountContext?.s("accountId")}:" + (state.family?.s("familyId")) }
    // Only an explicit true counts; a missing flag or missing context means no password.
    val hasPassword = state.accountContext?.optBoolean("hasPassword") == true
    val channels = ChildProfilePolicy.verifiedIdentities(state)
    // Without a password the dialog starts in code mode.
    val useCode = remember { mutableStateOf(!hasPassword) }
    // The first verified identity picks the initial channel; with none, PHONE is used.
    val channel = remember { mutableStateOf(channels.firstOrNull()?.s("type") ?: "PHONE") }
    val password = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    // The dialog starts with no challenge and no cooldown until the effect below reads the stored
    // delivery.
    val delivery = remember { mutableStateOf(VerificationDelivery(null, 0, false)) }
    // Errors are keyed by channel, and only the selected channel's entry is shown.
    val errors = remember { mutableStateMapOf<String, String>() }
    val sending = remember { mutableStateOf(false) }
    val submitting = remember { mutableStateOf(false) }
    // Reads the stored challenge and cooldown of the channel, once a second while it counts down.
    LaunchedEffect(channel.value, sending.value) {
        // do-while reads the delivery at least once each time the channel or sending changes. It
        // then repeats every second while a cooldown remains, so 30 seconds left means about 30
        // more reads.
        do {
            delivery.value = repository.verificationDelivery(channel.value)
            delay(1_000)
        } while (delivery.value.remaining > 0)
    }
    // Any kind other than deleteChild or dissolve gets the account deletion wording.
    val title = when (kind) {
        "deleteChild" -> tr("删除孩子", "Delete child")
        "dissolve" -> tr("解散家庭", "Dissolve family")
        else -> tr("注销账号", "Delete account")
    }
    val message = when (kind) {
        "deleteChild" -> tr("孩子的任务、记录和奖励将一并删除，且不能恢复。请验证身份后继续。", "The child's tasks, records and rewards will be deleted and cannot be restored. Verify it's you to continue.")
        "dissolve" -> tr("所有家长和设备将失去这个家庭的访问权限。请验证身份后继续。", "All parents and devices will lose access to this family. Verify it's you to continue.")
        else -> tr("账号和家庭资料将被删除，且不能恢复。请验证身份后继续。", "Your account and family data will be deleted and cannot be restored. Verify it's you to continue.")
    }
    // The dialog cannot be dismissed by tapping outside while a check is being submitted.
    AlertDialog(
        onDismissRequest = { if (!submitting.value) dismiss() },
        confirmButton = {
            TextButton(
                onClick = {
                    submitting.value = true
                    scope.launch {
                        // The code is trimmed before it is checked. Confirming is enabled only
                        // with a challenge and a code in code mode, or a non-empty password
                        // otherwise.
                        sensitiveDialogAction(
                            repository, code.value.trim(), kind, identity, confirm, errors, chinese, failed,
                            useCode, delivery, password, channel, submitting
                        )
                    }
                },
                enabled = !submitting.value && if (useCode.value) delivery.value.challenge != null && code.value.isNotBlank() else password.value.isNotEmpty()
            ) { Text(tr("验证并继续", "Verify and continue"), color = MaterialTheme.colorScheme.error) }
        },
        dismissButton = { TextButton(dismiss, enabled = !submitting.value, content = CancelButtonLabel) },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(message)
                // The mode chips appear only when both a password and a verified channel exist;
                // otherwise the starting mode stays fixed.
                if (hasPassword && channels.isNotEmpty()) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Switching mode clears all errors, so a message from the other mode does
                        // not linger.
                        FilterChip(!useCode.value, { useCode.value = false; errors.clear() }, Modifier.weight(1f), label = PasswordModeLabel)
                        FilterChip(useCode.value, { useCode.value = true; errors.clear() }, Modifier.weight(1f), label = CodeModeLabel)
                    }
                }
                if (!useCode.value) {
                    PasswordField(password.value, { password.value = it }, tr("账号密码", "Account password"))
                } else {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Selecting a channel clears errors and, because channel.value is a key of
                        // the effect, restarts the delivery reads for that channel.
                        channels.forEach { item ->
                            FilterChip(channel.value == item.s("type"), { channel.value = item.s("type"); errors.clear() }, Modifier.weight(1f)) {
                                Text(item.s("identifier"))
                            }
                        }
                    }
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(
                            code.value,
                            { code.value = it },
                            Modifier.weight(1f),
                            label = VerificationCodeLabel,
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                        )
                        TextButton(
                            {
                                // sending is set before the launch. This disables the button at
                                // once and restarts the delivery effect, since sending is one of
                                // its keys.
                                sending.value = true
                                scope.launch { sensitiveDialogSend(repository, channel.value, errors, chinese, failed, delivery, sending) }
                            },
                            enabled = channels.isNotEmpty() && !sending.value && delivery.value.remaining == 0
                        ) {
                            // During a cooldown the button shows the remaining seconds, for
                            // example "42s", instead of its label.
                            Text(if (delivery.value.remaining > 0) "${delivery.value.remaining}s" else tr("获取验证码", "Send code"))
                        }
                    }
                }
                // Only the error stored for the selected channel is shown.
                FormError(errors[channel.value])
            }
        }
    )
}
