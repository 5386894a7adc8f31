package com.milador.questu.parent.ui

import android.content.Context
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.milador.questu.parent.data.OperationKey
import com.milador.questu.parent.data.ParentEntryPolicy
import com.milador.questu.parent.data.ParentEntryStage
import com.milador.questu.parent.data.ParentRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun ParentApp(
    repository: ParentRepository,
    pendingInvite: String?,
    consumeInvite: () -> Unit,
    onScan: () -> Unit,
    notificationStatus: String,
    onEnableNotifications: () -> Unit,
    onDisableNotifications: () -> Unit,
    notificationRoute: String?,
    consumeNotificationRoute: () -> Unit
) {
    val state by repository.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    var tab by remember { mutableStateOf("overview") }
    var settingsOpen by remember { mutableStateOf(false) }
    var quickReviewOpen by remember { mutableStateOf(false) }
    var childId by remember { mutableStateOf<String?>(null) }
    var editor by remember { mutableStateOf<Editor?>(null) }
    var sensitiveChild by remember { mutableStateOf<JSONObject?>(null) }
    var editorNotice by remember { mutableStateOf<String?>(null) }
    var editorOperation by remember { mutableStateOf<Pair<Editor, String>?>(null) }
    var editorError by remember { mutableStateOf<String?>(null) }
    var editorFailureCode by remember { mutableStateOf<String?>(null) }
    val pendingSyncNotice = tr(
        "\u5df2\u4fdd\u5b58\u5728\u672c\u673a\uff0c\u7b49\u5f85\u540c\u6b65\u786e\u8ba4", "Saved locally, awaiting sync confirmation"
    )
    val genericFailure = tr(
        "\u64cd\u4f5c\u672a\u5b8c\u6210\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u5e76\u91cd\u8bd5\u3002",
        "The action could not be completed. Check your connection and try again."
    )
    // These survive configuration changes and state restoration, while plain remember state
    // resets.
    var setupQuery by rememberSaveable { mutableStateOf("") }
    var reviewInput by rememberSaveable { mutableStateOf<String?>(null) }
    var returnInvitation by rememberSaveable { mutableStateOf<String?>(null) }
    var deferredInvitation by rememberSaveable { mutableStateOf<String?>(null) }
    var setupEditing by remember { mutableStateOf(false) }
    var pendingDialog by remember { mutableStateOf<String?>(null) }
    val entryStage = ParentEntryPolicy.stage(state)
    val ready = entryStage == ParentEntryStage.READY &&
        state.revocationReason == null && state.lossNotice == null
    // The shell also stays visible during expiry when entry was confirmed and a binding key
    // exists, so the renewal sheet shows over it.
    val shellVisible = ready || (
        entryStage == ParentEntryStage.EXPIRY && state.entryConfirmed &&
            ParentEntryPolicy.bindingKey(state) != null &&
            state.revocationReason == null && state.lossNotice == null
        )
    val preferenceScope = LocalContext.current
    val selections = remember(preferenceScope) {
        preferenceScope.getSharedPreferences("questu_parent_child_selection", Context.MODE_PRIVATE)
    }
    // The selected child is remembered per account and family.
    val selectionKey = state.accountContext?.s("accountId")?.takeIf { it.isNotBlank() }?.let { accountId ->
        state.family?.s("familyId")?.takeIf { it.isNotBlank() }?.let { familyId ->
            "mainlandChina:$accountId:$familyId"
        }
    }
    var selectionScope by remember { mutableStateOf<String?>(null) }

    // Ids that are not among the current children are ignored, so a stale id is never stored.
    val chooseChild: (String) -> Unit = { id ->
        if (state.children.any { it.s("childId") == id }) {
            childId = id
            if (selectionKey != null) {
                selections.edit().putString(selectionKey, id).apply()
            }
        }
    }
    // Runs the action in the composition scope and records which editor was open when it started.
    // Success closes that editor only if it is still the open one. A failure shows the generic
    // message inside the editor if that same editor is still open, and in the snackbar otherwise.
    val submit: (suspend () -> Unit) -> Unit = { action ->
        val current = editor
        scope.launch {
            editorError = null
            editorFailureCode = null
            editorNotice = null
            try {
                action()
                // Identity check: if another editor was opened while the action ran, it stays
                // open.
                if (editor === current) editor = null
                editorOperation = null
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (failure: Exception) {
                if (current != null && editor === current) {
                    editorError = genericFailure
                } else {
                    snackbar.showSnackbar(genericFailure)
                }
            }
        }
    }
    // The update prompt appears only on the overview when no sheet, dialog, invitation, route or
    // repository operation is active.
    AutomaticAppUpdatePrompt(
        ready && tab == "overview" && !settingsOpen && !quickReviewOpen &&
            editor == null && sensitiveChild == null && editorNotice == null &&
            reviewInput == null && pendingInvite == null && pendingDialog == null &&
            !state.busy && state.operations.isEmpty() && notificationRoute == null
    )
    // Any editor change, including closing it, drops the previous editor's error, failure code and
    // pending delete confirmation.
    LaunchedEffect(editor) {
        editorError = null
        editorFailureCode = null
        sensitiveChild = null
    }
    LaunchedEffect(state.error) {
        state.error?.let {
            snackbar.showSnackbar(it.safeFormError(genericFailure))
            repository.clearError()
        }
    }
    // Revocation closes every sheet so that only the revocation dialog remains usable.
    LaunchedEffect(state.revocationReason) {
        if (state.revocationReason != null) {
            editor = null
            reviewInput = null
            settingsOpen = false
            quickReviewOpen = false
        }
    }
    // The saved selection is read from preferences only when the account/family key changes. If
    // the current child is no longer in the list, the first child is chosen, or none if the list
    // is empty. The surviving choice is written back under the key.
    LaunchedEffect(selectionKey, state.children.map { it.s("childId") }) {
        if (selectionKey == null) {
            selectionScope = null
            childId = null
            return@LaunchedEffect
        }
        if (selectionScope != selectionKey) {
            selectionScope = selectionKey
            val saved = selections.getString(selectionKey, null)
            childId = if (saved != null && state.children.any { it.s("childId") == saved }) saved else null
        }
        if (state.children.none { it.s("childId") == childId }) {
            childId = state.children.firstOrNull()?.s("childId")
        }
        childId?.let { selections.edit().putString(selectionKey, it).apply() }
    }
    // Switching child closes editors and quick review, because they belong to the previously
    // selected child.
    LaunchedEffect(childId) {
        editor = null
        quickReviewOpen = false
    }
    // Reruns only when one of these four keys changes. The remaining conditions are read at that
    // moment. An invitation the user deferred is never reopened here.
    LaunchedEffect(pendingInvite, state.loggedIn, state.accountContext?.s("accountId"), state.busy) {
        if (pendingInvite != null && pendingInvite != deferredInvitation &&
            reviewInput == null && state.loggedIn && state.accountContext != null && !state.busy &&
            !setupEditing && editor == null && entryStage == ParentEntryStage.FAMILY &&
            state.lossNotice == null && state.revocationReason == null
        ) reviewInput = pendingInvite
    }
    // For a "review" route, the selection moves only when the current child has no pending review.
    // It then moves to the first child in the family that has one. Every route closes open sheets
    // and is consumed so it fires once.
    LaunchedEffect(notificationRoute, state.loggedIn) {
        if (state.loggedIn && notificationRoute != null) {
            if (notificationRoute == "review") {
                val childIds = state.children.map { it.s("childId") }.toSet()
                if (state.pendingReviews.none { it.s("childId") == childId }) {
                    state.pendingReviews.firstOrNull { it.s("childId") in childIds }
                        ?.s("childId")
                        ?.let { chooseChild(it) }
                }
            }
            editor = null
            reviewInput = null
            quickReviewOpen = false
            settingsOpen = false
            tab = if (notificationRoute != "review") "overview" else "review"
            consumeNotificationRoute()
        }
    }
    // Leaving the ready state closes the sheets that need it.
    LaunchedEffect(ready) {
        if (!ready) {
            quickReviewOpen = false
            settingsOpen = false
            editor = null
        }
    }
    // The expiry stage has no tab bar, so the tab is reset to the overview.
    LaunchedEffect(entryStage) {
        if (entryStage == ParentEntryStage.EXPIRY) {
            tab = "overview"
        }
    }
    Scaffold(
        bottomBar = {
            if (shellVisible && ready) {
                ParentTabBar(selected = tab, onSelect = { tab = it })
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = Page,
        contentWindowInsets = WindowInsets.safeDrawing
    ) { padding ->
        ParentContent(
            padding = padding,
            state = state,
            repository = repository,
            entryStage = entryStage,
            visible = shellVisible,
            tab = tab,
            childId = childId,
            setupQuery = setupQuery,
            onSetupQuery = { setupQuery = it },
            pendingInvite = pendingInvite,
            reviewInput = reviewInput,
            onReviewInput = { reviewInput = it },
            deferredInvitation = deferredInvitation,
            setupEditing = setupEditing,
            onSetupEditing = { setupEditing = it },
            pendingDialog = pendingDialog,
            onScan = onScan,
            submit = submit,
            chooseChild = chooseChild,
            onEditor = { editor = it },
            onSensitiveChild = { sensitiveChild = it },
            onSettings = { settingsOpen = true },
            onQuickReview = { quickReviewOpen = true }
        )
    }
    // Keyed by familyId, the renewal sheet shows only in the expiry stage and never alongside
    // revocation or loss notices.
    RetainedModal(
        if (entryStage == ParentEntryStage.EXPIRY && state.revocationReason == null && state.lossNotice == null) {
            state.family?.s("familyId")
        } else null
    ) { familyId ->
        FamilyRenewalSheet(familyId, state, repository, submit)
    }
    // The sheet is kept only while ready and requested, so losing readiness removes it.
    RetainedModal(if (quickReviewOpen && ready) Unit else null) {
        QuickReviewSheet(
            state = state,
            repository = repository,
            childId = childId,
            submit = submit,
            onEdit = { editor = it },
            onDismiss = { quickReviewOpen = false }
        )
    }
    RetainedModal(if (settingsOpen && state.loggedIn && state.family != null) Unit else null) {
        TaskSheet(
            title = tr("\u8bbe\u7f6e", "Settings"),
            onDismiss = { settingsOpen = false },
            confirmLabel = tr("\u5b8c\u6210", "Done"),
            scrollable = true
        ) {
            ParentSettings(
                state = state,
                repository = repository,
                notificationStatus = notificationStatus,
                onEnableNotifications = onEnableNotifications,
                onDisableNotifications = onDisableNotifications,
                onScan = onScan,
                submit = submit,
                onEdit = { editor = it }
            )
        }
    }
    sensitiveChild?.let { target ->
        SensitiveDialog("deleteChild", state, repository, submit, { sensitiveChild = null }) { secret ->
            repository.deleteChild(target.s("childId"), secret)
            // The dialog and editor close only if the user has not switched to another target
            // while the delete ran.
            if (sensitiveChild === target) {
                sensitiveChild = null
                editor = null
            }
        }
    }
    // The key reported by the editor through onOperation wins, but only while that same editor
    // instance is open. Otherwise the key is derived from the editor kind. For example, a "task"
    // editor with a blank taskId while child "c1" is selected gives OperationKey.task("new:c1").
    // Unknown kinds give an empty key.
    val operationKey = editorOperation?.takeIf { it.first === editor }?.second ?: editor?.let { current ->
        when (current.kind) {
            "editChild" -> OperationKey.profile(current.value?.s("childId") ?: "")
            "reward" -> OperationKey.reward(current.value?.s("familyRewardPlanId") ?: "")
            "fulfill" -> OperationKey.fulfillment(current.value?.s("familyRewardRecordId") ?: "")
            "renameFamily" -> "family_name"
            "goal" -> OperationKey.goal(childId ?: "", current.value?.s("goalType") ?: "DAILY_MINUTES")
            "task", "taskTemplate", "deleteTask" -> OperationKey.task(
                current.value?.s("taskId")?.takeIf { it.isNotBlank() } ?: "new:$childId"
            )
            "approve", "reject", "revokeReview" -> OperationKey.review(current.value?.s("completionId") ?: "")
            else -> ""
        }
    }
    // The editor reads its operation phase, error and failure code from these locals rather than
    // from parameters.
    CompositionLocalProvider(
        LocalOperationPhase provides state.operations[operationKey],
        LocalEditorError provides editorError,
        LocalEditorFailureCode provides editorFailureCode
    ) {
        RetainedModal(editor) { current ->
            EditorSheet(
                editor = current,
                state = state,
                repository = repository,
                submit = submit,
                pendingSyncNotice = pendingSyncNotice,
                setupQuery = setupQuery,
                reviewInput = reviewInput,
                notice = editorNotice,
                pendingDialog = pendingDialog,
                failureCode = editorFailureCode,
                childId = childId,
                onOperation = { editorOperation = current to it },
                onSensitiveChild = { sensitiveChild = it },
                onDismiss = { editor = null }
            )
        }
    }
    reviewInput?.let { invitation ->
        if (state.loggedIn && state.lossNotice == null && state.revocationReason == null) {
            FamilyInvitationReview(
                invitation,
                state.accountContext?.s("accountId"),
                repository,
                pendingInvite?.takeIf { it != invitation && it != deferredInvitation },
                { next ->
                    returnInvitation = invitation
                    reviewInput = next
                },
                { deferredInvitation = pendingInvite },
                {
                    // Cancelling goes back to the remembered invitation, or closes the review if
                    // there was none.
                    repository.cancelInvitation(invitation)
                    reviewInput = returnInvitation
                    returnInvitation = null
                },
                {
                    reviewInput = null
                    returnInvitation = null
                    editor = null
                }
            )
        }
    }
    // A revocation outranks a loss notice, so only one blocking dialog shows at a time.
    if (state.revocationReason == null) {
        // Empty onDismissRequest: the notice can only be closed by acknowledging it.
        state.lossNotice?.let { lossNotice ->
            AlertDialog(
                onDismissRequest = {},
                confirmButton = {
                    TextButton(
                        onClick = { submit { repository.acknowledgeLossNotice(lossNotice) } },
                        enabled = !state.busy
                    ) {
                        Text(tr("\u786e\u8ba4", "Acknowledge"))
                    }
                },
                title = { Text(tr("\u5bb6\u5ead\u8bbf\u95ee\u5df2\u7ed3\u675f", "Family access ended")) },
                text = {
                    Text(
                        if (lossNotice.s("reason") == "FAMILY_DISSOLVED") {
                            tr(
                                "\u8be5\u5bb6\u5ead\u5df2\u89e3\u6563\uff0c\u539f\u5bb6\u5ead\u8bbf\u95ee\u6743\u9650\u5df2\u7ed3\u675f\u3002",
                                "This family was dissolved and access has ended."
                            )
                        } else {
                            tr(
                                "\u60a8\u5df2\u4e0d\u518d\u62e5\u6709\u539f\u5bb6\u5ead\u7684\u8bbf\u95ee\u6743\u9650\u3002\u8bf7\u786e\u8ba4\u540e\u7ee7\u7eed\u3002",
                                "You no longer have access to the previous family. Acknowledge to continue."
                            )
                        }
                    )
                }
            )
        }
    }
    state.revocationReason?.let { reason ->
        val title = when (reason) {
            "DEVICE_REPLACED" -> tr("\u6b64\u8bbe\u5907\u5df2\u88ab\u66ff\u6362", "This device was replaced")
            "DEVICE_REMOVED_BY_DOWNGRADE" -> tr(
                "\u5bb6\u5ead\u6743\u76ca\u6574\u7406\u5df2\u79fb\u9664\u6b64\u8bbe\u5907",
                "Device removed during plan changes"
            )
            else -> tr("\u6b64\u8bbe\u5907\u7684\u8bbf\u95ee\u6743\u9650\u5df2\u7ed3\u675f", "This device no longer has access")
        }
        val message = when (reason) {
            "DEVICE_REPLACED" -> tr(
                "\u670d\u52a1\u5668\u5df2\u786e\u8ba4\u5f53\u524d\u8bbe\u5907\u7684\u7ed1\u5b9a\u88ab\u53e6\u4e00\u53f0\u8bbe\u5907\u66ff\u6362\u3002\u786e\u8ba4\u540e\u5c06\u9000\u51fa\u6b64\u8bbe\u5907\u5e76\u6e05\u7406\u672c\u673a\u5bb6\u5ead\u8d44\u6599\uff0c\u4e91\u7aef\u5bb6\u5ead\u6570\u636e\u4e0d\u53d7\u5f71\u54cd\u3002",
                "The server confirmed that another device replaced this binding. Acknowledge to sign out and clear family data on this device. Cloud family records remain available."
            )
            "DEVICE_REMOVED_BY_DOWNGRADE" -> tr(
                "\u670d\u52a1\u5668\u5df2\u786e\u8ba4\u6b64\u8bbe\u5907\u5728\u5bb6\u5ead\u6743\u76ca\u6574\u7406\u65f6\u88ab\u79fb\u9664\u3002\u786e\u8ba4\u540e\u5c06\u9000\u51fa\u6b64\u8bbe\u5907\u5e76\u6e05\u7406\u672c\u673a\u5bb6\u5ead\u8d44\u6599\u3002",
                "The server confirmed that this device was removed during family plan changes. Acknowledge to sign out and clear family data on this device."
            )
            else -> tr(
                "\u670d\u52a1\u5668\u5df2\u786e\u8ba4\u6b64\u8bbe\u5907\u7684\u6709\u6548\u7ed1\u5b9a\u5df2\u88ab\u79fb\u9664\u3002\u786e\u8ba4\u540e\u5c06\u9000\u51fa\u6b64\u8bbe\u5907\u5e76\u6e05\u7406\u672c\u673a\u5bb6\u5ead\u8d44\u6599\u3002",
                "The server confirmed that this device's binding was revoked. Acknowledge to sign out and clear family data on this device."
            )
        }
        // Not dismissible either; acknowledging is the only way out.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(
                    onClick = { submit { repository.acknowledgeRevocation() } },
                    enabled = !state.busy
                ) {
                    Text(tr("\u786e\u8ba4", "Acknowledge"))
                }
            },
            title = { Text(title) },
            text = { Text(message) }
        )
    }
}

/**
 * OffsetMapping.Identity requires displayMask to return one character per input character.
 * Otherwise cursor and selection offsets would fall outside the shown text.
 */
val SecretInputTransformation = VisualTransformation { text -> TransformedText(
        AnnotatedString(SecretInputPolicy.displayMask(text.text)), OffsetMapping.Identity) }
