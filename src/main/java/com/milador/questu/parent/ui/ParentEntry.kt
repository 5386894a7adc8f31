/*
 * Draws the entry screens a signed-in parent sees before the main app. ParentEntryPage picks a
 * screen from ParentEntryPolicy.stage, and EntryCard gives the card stages a shared scrolling
 * layout with sign-out. ConfirmParentContent binds this phone, or replaces another parent device
 * after a confirm dialog. FamilyRenewalSheet holds a draft downgrade to Free in remembered state
 * keyed by family. That draft picks a child and a device, snapshots that child's tasks and the
 * entitlement revision, and refuses to submit once the live tasks or revision drift from the
 * snapshot. Every action hands its suspend work to submit instead of launching it here.
 */
package com.milador.questu.parent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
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

import com.milador.questu.parent.data.DowngradeDraftPolicy
import com.milador.questu.parent.data.ParentEntryPolicy
import com.milador.questu.parent.data.ParentEntryStage
import com.milador.questu.parent.data.ParentRepository
import com.milador.questu.parent.data.ParentState

import org.json.JSONObject

/**
 * The entry stages after the family exists, in the order of ParentEntryPolicy.stage. The family
 * stage has SetupPage, and an expired plan is handled by FamilyRenewalSheet over this page.
 */
@Composable
fun ParentEntryPage(
    state: ParentState,
    repository: ParentRepository,
    submit: (suspend () -> Unit) -> Unit,
    logout: () -> Unit,
    @Suppress("UNUSED_PARAMETER") addChild: () -> Unit,
) {
    // Each stage maps to exactly one screen. A stage not handled here draws nothing from this
    // page.
    when (ParentEntryPolicy.stage(state)) {
        // The Boolean is false here and true for WELCOME. Each stage wires only one of the two
        // callbacks and leaves the other empty: here the create callback submits createChildEntry
        // with the entered name and avatar.
        ParentEntryStage.FIRST_CHILD -> ParentOnboardingPage(
            state,
            false,
            logout,
            { name, avatar -> submit { createChildEntry(repository, name, avatar) } },
            {},
        )
        // Only the finish callback does anything here; it submits finishOnboarding.
        ParentEntryStage.WELCOME -> ParentOnboardingPage(
            state,
            true,
            logout,
            { _, _ -> },
            { submit { finishOnboarding(repository) } },
        )
        ParentEntryStage.CONFIRM_PARENT -> ConfirmParentContent(state, repository, submit, logout)
        // The only action in this card is an online refresh, disabled while state.busy, below the
        // current plan title.
        ParentEntryStage.VERIFY_ACCESS -> EntryCard(
            tr("确认家庭权益", "Confirm family access"),
            tr("需要联网核对当前家庭的权益后才能进入。", "Family access must be verified online before you enter."),
            logout,
        ) {
            Text(familyPlanTitle(state), modifier = Modifier.testTag("entry.plan"), color = ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Button(
                { submit { refreshParentEntry(repository) } },
                modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp),
                enabled = !state.busy,
                shape = RoundedCornerShape(18.dp),
                colors = ButtonDefaults.buttonColors(containerColor = sheetGreen),
                content = refreshOnlineButtonContent,
            )
        }
        // This card has no action besides sign-out. Its content is the shared data-kept text.
        ParentEntryStage.EXPIRY -> EntryCard(
            familyPlanTitle(state),
            tr("请在弹出的页面中选择后续方案。", "Choose how to continue in the sheet."),
            logout,
            dataKeptCardContent,
        )
        // Shows only a centred spinner, with no sign-out button.
        ParentEntryStage.RESTORING -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = sheetGreen)
        }
        // LOGIN, FAMILY and READY are drawn by the shell.
        else -> Unit
    }
}

/**
 * Shared layout for the card stages: sign-out first, then the title, the detail text and a
 * bordered card holding the stage's own content.
 */
@Composable
private fun EntryCard(
    title: String,
    detail: String,
    logout: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The whole page scrolls, sign-out included, with 16.dp between each child.
    Column(
        Modifier.fillMaxSize().background(sheetBackground).verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 8.dp).testTag("entry.page"),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        TextButton(logout, content = signOutButtonContent)
        Text(title, color = ink, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text(detail, color = fieldLabel, fontSize = 15.sp, lineHeight = 22.sp)
        // The caller's content runs in this ColumnScope, spaced 14.dp apart.
        Column(
            Modifier.fillMaxWidth().questShadow(20.dp, 10.dp, 7.dp, Color(0xFF3D583B).copy(alpha = 0.063f), sheetSurface)
                .clip(RoundedCornerShape(20.dp)).background(sheetSurface).border(1.dp, border, RoundedCornerShape(20.dp))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            content = content,
        )
    }
}

/**
 * Binds this phone as the parent device. Other parent devices of this account that free the
 * account's quota can be replaced instead, after a confirm dialog.
 */
@Composable
private fun ConfirmParentContent(
    state: ParentState,
    repository: ParentRepository,
    submit: (suspend () -> Unit) -> Unit,
    logout: () -> Unit,
) {
    // Holds the device picked for replacement. While it is non-null, the confirm dialog below is
    // shown.
    val replacement = remember { mutableStateOf<JSONObject?>(null) }
    // Only other PARENT devices flagged replacesCallerQuota are offered. The current phone is
    // never listed.
    val replaceable = state.devices.filter {
        it.s("deviceRole") == "PARENT" && it.optBoolean("replacesCallerQuota") && !it.optBoolean("isCurrentDevice")
    }
    EntryCard(
        tr("确认家长设备", "Confirm parent device"),
        tr("这台手机将作为家长设备，管理任务、审核和家庭设置。", "This phone will be used as a parent device for tasks, reviews and family settings."),
        logout,
    ) {
        // The family name is shown only when it is present and non-empty.
        state.family?.s("displayName")?.takeIf { it.isNotEmpty() }?.let {
            Text(it, color = ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        CompositionLocalProvider(LocalSheetChrome provides true) {
            // Binding this phone needs an idle state and live data. An offline snapshot disables
            // the button.
            Primary(tr("使用本机进入", "Use this phone and enter"), !state.busy && !state.isOfflineSnapshot) {
                submit { confirmParentEntry(repository) }
            }
        }
        replaceable.forEach { device ->
            HorizontalDivider(color = border)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                QuestIcon("iphone", size = 20.dp, tint = fieldLabel)
                Text(deviceName(device), Modifier.weight(1f).padding(horizontal = 10.dp), color = ink, fontSize = 15.sp)
                // Picking Replace only stores the device. Nothing is submitted until the dialog is
                // confirmed.
                TextButton({ replacement.value = device }, enabled = !state.busy) {
                    Text(tr("替换", "Replace"))
                }
            }
        }
    }
    // Dismissing the dialog is ignored while busy, so a running replacement keeps its dialog.
    // confirmDeviceEntry also receives the replacement state itself.
    replacement.value?.let { device ->
        AlertDialog(
            { if (!state.busy) replacement.value = null },
            { TextButton({ submit { confirmDeviceEntry(repository, device, replacement) } }, enabled = !state.busy, content = replaceAndEnterButtonContent) },
            { TextButton({ replacement.value = null }, enabled = !state.busy, content = cancelButtonContent) },
            title = replaceDeviceDialogTitle,
            text = replaceDeviceDialogText,
        )
    }
}

/**
 * Blocking sheet of the expiry stage (DOWNGRADE_PENDING). Everyone can refresh the plan; the owner
 * can also continue with Free through the downgrade wizard: keep one child, one parent device of
 * this account and the chosen tasks. No purchase is offered here.
 */
@Composable
fun FamilyRenewalSheet(
    familyId: String,
    state: ParentState,
    repository: ParentRepository,
    submit: (suspend () -> Unit) -> Unit,
) {
    // All draft state is keyed on familyId, so a different family starts from a fresh draft on the
    // summary.
    val retained = remember(familyId) { mutableStateListOf<String>() }
    val child = remember(familyId) { mutableStateOf("") }
    val device = remember(familyId) { mutableStateOf("") }
    val revision = remember(familyId) { mutableIntStateOf(0) }
    val tasks = remember(familyId) { mutableStateOf<List<JSONObject>>(emptyList()) }
    val saving = remember(familyId) { mutableStateOf(false) }
    // 0 is the summary; 1 and up are the wizard pages in steps.
    var step by remember(familyId) { mutableIntStateOf(0) }
    // Only OWNER sees the Continue with Free entry. Refresh is open to everyone.
    val isOwner = state.membershipRole == "OWNER"
    // Unlike ConfirmParentContent, this list includes the current device, since the Free plan
    // keeps one of these.
    val parentDevices = state.devices.filter { it.s("deviceRole") == "PARENT" && it.optBoolean("replacesCallerQuota") }
    // The child and device pages appear only when there is a choice to make, and tasks is always
    // last. For example, 2 children and 1 parent device give [child, tasks]: step 1 is the child
    // page and step 2 is the tasks page.
    val steps = buildList {
        if (state.children.size > 1) add("child")
        if (parentDevices.size > 1) add("device")
        add("tasks")
    }
    // The draft keeps the tasks and the revision it was built from, as confirmDowngrade expects.
    val draftTasks = {
        revision.intValue = state.entitlement?.optInt("revision") ?: 0
        tasks.value = state.tasks.filter { it.s("childId") == child.value }
        retained.clear()
        retained.addAll(tasks.value.filter { it.optBoolean("isActive", true) }.map { it.s("taskId") })
    }
    // Keeps the chosen child if it still exists, otherwise takes the first child. The device
    // defaults to this phone's own bound PARENT binding, then to the first parent device, and to
    // an empty string when none exist. It then snapshots the tasks and opens page 1.
    val startDraft = {
        child.value = child.value.takeIf { id -> state.children.any { it.s("childId") == id } }
            ?: state.children.firstOrNull()?.s("childId").orEmpty()
        val binding = state.accountContext?.optJSONObject("deviceBinding")
        device.value = binding?.takeIf { it.optBoolean("isBound") && it.s("deviceRole") == "PARENT" }?.s("deviceBindingId")
            ?: parentDevices.firstOrNull()?.s("deviceBindingId").orEmpty()
        draftTasks()
        step = 1
    }
    // The live tasks of the chosen child, compared on every recomposition against the snapshot
    // taken by draftTasks.
    val currentTasks = state.tasks.filter { it.s("childId") == child.value }
    // Another device or a failed confirm may have changed the tasks or the plan meanwhile.
    val changed = step > 0 && (
        DowngradeDraftPolicy.fingerprint(currentTasks) != DowngradeDraftPolicy.fingerprint(tasks.value) ||
            (state.entitlement?.optInt("revision") ?: 0) != revision.intValue
        )
    // saving is set locally when the downgrade is submitted. The controls are therefore disabled
    // from the tap onward, whatever state.busy says.
    val busy = state.busy || saving.value
    BottomSheetWindow({}, false) { _, _ ->
        BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            // The sheet is pinned to the bottom, capped at 600.dp wide and at 90% of the available
            // height.
            Column(
                Modifier.widthIn(max = 600.dp).fillMaxWidth().heightIn(max = maxHeight * 0.9f)
                    .sheetSurface(false).testTag("entry.renewal"),
            ) {
                SheetHeader(familyPlanTitle(state), "", enabled = false, onLeading = {})
                // weight with fill = false lets the middle part scroll while the footer below
                // stays on screen.
                Column(
                    Modifier.fillMaxWidth().weight(1f, fill = false).verticalScroll(rememberScrollState()).padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // Step 0 is the summary. Every higher step is a wizard page.
                    if (step == 0) {
                        // The expiry line appears only for a non-blank expiresAt.
                        state.entitlement?.s("expiresAt")?.takeIf { it.isNotBlank() }?.let {
                            DetailLine(tr("有效期至", "Valid until"), shortDate(it))
                        }
                        Column(
                            Modifier.fillMaxWidth().background(Color(0xFFEAF5E9), RoundedCornerShape(14.dp)).padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            content = dataKeptCardContent,
                        )
                        if (isOwner) {
                            // Starting the wizard rebuilds the draft from live state each time, so
                            // a draft left earlier is not resumed as it was.
                            OutlinedButton({ startDraft() }, Modifier.fillMaxWidth().heightIn(min = 50.dp), !busy, continueWithFreeButtonContent)
                        }
                        // The refresh row is open to every role and is disabled while busy.
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(cardSurface)
                                .border(1.dp, border, RoundedCornerShape(20.dp))
                                .clickable(enabled = !busy) { submit { refreshAfterExpiry(repository) } }
                                .padding(18.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            content = refreshSubscriptionButtonContent,
                        )
                        Text(
                            if (isOwner) tr(
                                "如已在 iPhone 续订家庭版，刷新后即可同步。",
                                "If you renewed the family plan on iPhone, refresh to sync it."
                            ) else tr(
                                "家庭管理员续订或选择免费版后，刷新即可继续。",
                                "Refresh after the family owner renews or continues with Free."
                            ),
                            color = muted,
                            fontSize = 12.sp,
                        )
                    } else {
                        // For example, with steps [child, tasks] on step 2, this reads "Step 2 of
                        // 2".
                        Text(
                            tr("第 $step/${steps.size} 步", "Step $step of ${steps.size}"),
                            color = muted,
                            fontSize = 13.sp,
                        )
                        if (changed) {
                            Text(
                                tr("任务或家庭权益已更新，请重新核对。", "Tasks or family access changed. Review them again."),
                                color = rewardOrange,
                                fontSize = 13.sp,
                            )
                            // Rebuilds the snapshot from live data and jumps to the tasks page.
                            // Afterwards the fingerprints and revision match again, so changed
                            // goes false.
                            OutlinedButton(
                                { draftTasks(); step = steps.indexOf("tasks") + 1 },
                                Modifier.fillMaxWidth(),
                                !busy,
                                reviewTasksButtonContent,
                            )
                        }
                        // step - 1 indexes steps. Any index outside the list falls through to the
                        // tasks page.
                        when (steps.getOrNull(step - 1)) {
                            "child" -> {
                                Text(tr("免费版保留一个孩子", "Free keeps one child"), color = ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                                state.children.forEach { item ->
                                    val id = item.s("childId")
                                    // Changing the child rebuilds the task snapshot for that
                                    // child, so earlier task picks are dropped.
                                    ChoiceRow(item.s("displayName"), child.value == id, !busy) {
                                        child.value = id
                                        draftTasks()
                                    }
                                }
                            }
                            "device" -> {
                                Text(tr("免费版保留一台家长设备", "Free keeps one parent device"), color = ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                                parentDevices.forEach { item ->
                                    val id = item.s("deviceBindingId")
                                    // Changing the device leaves the task snapshot and picks
                                    // untouched.
                                    ChoiceRow(deviceName(item), device.value == id, !busy) { device.value = id }
                                }
                            }
                            else -> {
                                Text(tr("保留的任务", "Tasks to keep"), color = ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                                Text(
                                    tr("未保留的任务会停用，记录不会删除。", "Tasks you don't keep are deactivated; their records stay."),
                                    color = muted,
                                    fontSize = 12.sp,
                                )
                                tasks.value.forEach { task ->
                                    val id = task.s("taskId")
                                    // Toggles membership in retained. The starting picks are the
                                    // child's active tasks, since isActive defaults to true when
                                    // absent.
                                    ChoiceRow(task.s("title"), id in retained, !busy) {
                                        if (id in retained) retained.remove(id) else retained.add(id)
                                    }
                                }
                            }
                        }
                    }
                }
                // The footer appears only on wizard pages.
                if (step > 0) {
                    HorizontalDivider(color = border)
                    Row(
                        Modifier.fillMaxWidth().background(headerBackground).padding(horizontal = 24.dp, vertical = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Going back from page 1 returns to the summary at step 0.
                        TextButton({ step -= 1 }, enabled = !busy, content = previousPageButtonContent)
                        Spacer(Modifier.weight(1f))
                        // The last page swaps Next for the submit button.
                        if (step < steps.size) {
                            TextButton({ step += 1 }, enabled = !busy, content = nextPageButtonContent)
                        } else {
                            // Disabled while changed is true, so a stale snapshot can never be
                            // submitted.
                            OutlinedButton(
                                {
                                    // Set before submit. The callback passed to submitDowngrade
                                    // returns the sheet to the summary.
                                    saving.value = true
                                    submit {
                                        // Receives both the retained ids and the retained task
                                        // objects taken from the snapshot, along with the draft's
                                        // child, device, revision, tasks and saving states.
                                        submitDowngrade(
                                            repository, retained, tasks.value.filter { it.s("taskId") in retained },
                                            { step = 0 }, child, device, revision, tasks, saving,
                                        )
                                    }
                                },
                                Modifier.heightIn(min = 48.dp),
                                !busy && !changed,
                                continueWithFreeButtonContent,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}

/** The same sheet for callers that hold no family id. */
@Composable
fun ExpiryAccessSheet(state: ParentState, repository: ParentRepository, submit: (suspend () -> Unit) -> Unit) =
    FamilyRenewalSheet(state.family?.s("familyId").orEmpty(), state, repository, submit)

/**
 * One selectable row: a filled check when selected, an empty ring otherwise, and the whole row is
 * clickable when enabled.
 */
@Composable
private fun ChoiceRow(title: String, selected: Boolean, enabled: Boolean, toggle: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).clip(RoundedCornerShape(14.dp))
            .background(if (selected) Color(0xFFEAF5E9) else sheetSurface)
            .border(1.dp, if (selected) sheetGreen.copy(alpha = 0.5f) else border, RoundedCornerShape(14.dp))
            .clickable(enabled = enabled, onClick = toggle)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 22.dp box, so the row's text lines up whether the check or the smaller ring is
        // shown.
        Box(Modifier.size(22.dp), contentAlignment = Alignment.Center) {
            if (selected) QuestIcon("checkmark.circle.fill", size = 22.dp, tint = sheetGreen)
            else Box(Modifier.size(18.dp).border(1.5.dp, border, RoundedCornerShape(50)))
        }
        Text(title, Modifier.weight(1f), color = ink, fontSize = 15.sp)
    }
}
