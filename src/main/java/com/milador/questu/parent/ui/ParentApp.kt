/*
 * Runs the parent app's top-level screen: it collects the repository's ParentState, works out the
 * entry stage, and picks between the login page, family setup, an entry page or the tabbed shell,
 * with sheets and dialogs layered on top for renewal, quick review, settings, editors, invitation
 * review and loss or revocation notices. Compose state local to ParentApp holds the tab, the
 * selected child, the open editor and the invitation flow. Every editor action goes through the
 * submit lambda, which runs it in the composition scope and ties failures and operation keys to
 * the editor that started it. The chosen child is saved in shared preferences per account and
 * family. LaunchedEffects close editors and sheets when the child, readiness, revocation state or
 * a notification route changes. The helpers further down turn form callbacks into repository
 * calls.
 */
package com.milador.questu.parent.ui

import android.content.Context
import android.net.Uri
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.milador.questu.parent.data.ChildProfilePolicy
import com.milador.questu.parent.data.EvidencePolicy
import com.milador.questu.parent.data.GrowthGoalStart
import com.milador.questu.parent.data.ImageCrop
import com.milador.questu.parent.data.OperationKey
import com.milador.questu.parent.data.ParentEntryPolicy
import com.milador.questu.parent.data.ParentEntryStage
import com.milador.questu.parent.data.ParentRepository
import com.milador.questu.parent.data.ParentState
import com.milador.questu.parent.data.PushScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * pendingInvite and notificationRoute come from outside this composable and are cleared only
 * through consumeInvite and consumeNotificationRoute. The invitation is consumed only when its
 * review finishes through the flow's third callback. The route is consumed once it has been
 * handled, which needs a signed-in state.
 */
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
    // With collectAsStateWithLifecycle, collection stops while the lifecycle is below STARTED.
    // Each new ParentState recomposes the whole tree below, including the derived entryStage,
    // ready and shellVisible values.
    val state by repository.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // TabContent knows the tab names "overview", "tasks", "entertainment", "review" and "growth".
    // Any other value, and the first three on an unbound or unconfirmed device, falls through to
    // the scrolling notice column.
    var tab by remember { mutableStateOf("overview") }
    var settingsOpen by remember { mutableStateOf(false) }
    var quickReviewOpen by remember { mutableStateOf(false) }
    // The selected child is kept as a state object, not only a delegate, because ParentContent,
    // TabContent and EditorSheet read and write that same object. A save started from a form
    // therefore reads the selection at the moment it runs.
    val childIdState = remember { mutableStateOf<String?>(null) }
    var childId by childIdState
    // editorState is shared the same way, so helpers such as toggleTaskActive and
    // closeEditorIfActive can close an editor only while it is still the one stored here.
    val editorState = remember { mutableStateOf<Editor?>(null) }
    var editor by editorState
    var sensitiveChild by remember { mutableStateOf<JSONObject?>(null) }
    var editorNotice by remember { mutableStateOf<String?>(null) }
    // Pairs the editor that reported an operation key through onOperation, as the reward save
    // does, with that key. The key is used at the operationKey calculation only while the editor
    // in the pair is still the open one.
    val editorOperationState = remember { mutableStateOf<Pair<Editor?, String?>?>(null) }
    var editorOperation by editorOperationState
    val editorErrorState = remember { mutableStateOf<String?>(null) }
    var editorError by editorErrorState
    val editorFailureCodeState = remember { mutableStateOf<String?>(null) }
    var editorFailureCode by editorFailureCodeState
    val pendingSyncNotice = tr(
        "\u5df2\u4fdd\u5b58\u5728\u672c\u673a\uff0c\u7b49\u5f85\u540c\u6b65\u786e\u8ba4", "Saved locally, awaiting sync confirmation"
    )
    // Fallback text passed to safeFormError for repository errors and to runEditorAction for
    // failures that have no more specific message.
    val genericFailure = tr(
        "\u64cd\u4f5c\u672a\u5b8c\u6210\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u5e76\u91cd\u8bd5\u3002",
        "The action could not be completed. Check your connection and try again."
    )
    // These four values use rememberSaveable, so typed setup text and invitation progress survive
    // activity recreation. The plain remember values below reset instead.
    var setupQuery by rememberSaveable { mutableStateOf("") }
    var reviewInput by rememberSaveable { mutableStateOf<String?>(null) }
    // Holds the invitation that was under review when the parent switched to a newer pending one.
    // Only one level is kept, so a further switch overwrites it.
    var returnInvitation by rememberSaveable { mutableStateOf<String?>(null) }
    // Set when the parent chooses to keep the pending invitation for later. While it equals
    // pendingInvite, both the prompt and the automatic review stay hidden.
    var deferredInvitation by rememberSaveable { mutableStateOf<String?>(null) }
    // SetupPage reports through this flag while its fields are being edited. The automatic
    // invitation review does not open while it is true.
    var setupEditing by remember { mutableStateOf(false) }
    var pendingDialog by remember { mutableStateOf<String?>(null) }
    // The stage drives most of the branching below. READY, EXPIRY and FAMILY are the values this
    // file checks.
    val entryStage = ParentEntryPolicy.stage(state)
    // ready needs both the READY stage and the absence of any revocation or loss notice, so either
    // notice takes the app out of the working shell even when the stage is READY.
    val ready = entryStage == ParentEntryStage.READY &&
        state.revocationReason == null && state.lossNotice == null
    // During EXPIRY the header can stay visible behind the renewal sheet. For example, with stage
    // EXPIRY, entryConfirmed true, a non-null binding key and no notices, shellVisible is true but
    // ready is false, so the tab bar is hidden and ParentEntryPage is not shown.
    val shellVisible = ready || (
        entryStage == ParentEntryStage.EXPIRY && state.entryConfirmed &&
            ParentEntryPolicy.bindingKey(state) != null &&
            state.revocationReason == null && state.lossNotice == null
        )
    val context = LocalContext.current
    // Chosen children are stored in a private preferences file. Keying remember on the context
    // gives a fresh handle only if the context object changes.
    val selections = remember(context) {
        context.getSharedPreferences("questu_parent_child_selection", Context.MODE_PRIVATE)
    }
    // The selected child is remembered per account and family.
    val selectionKey = state.accountContext?.s("accountId")?.takeIf { it.isNotBlank() }?.let { accountId ->
        state.family?.s("familyId")?.takeIf { it.isNotBlank() }?.let { familyId ->
            "mainlandChina:$accountId:$familyId"
        }
    }
    // Records the selection key whose saved child was last loaded, so the saved value is read once
    // per account and family, not on every change to the children list.
    var selectionScope by remember { mutableStateOf<String?>(null) }

    // An id that is not among the current children is ignored. The choice is written to
    // preferences only once both accountId and familyId are known and not blank.
    val chooseChild: (String) -> Unit = { id ->
        if (state.children.any { it.s("childId") == id }) {
            childId = id
            if (selectionKey != null) {
                selections.edit().putString(selectionKey, id).apply()
            }
        }
    }
    // Runs the action in the composition scope and records which editor was open when it started.
    // Success closes that editor only if it is still the open one. A failure is reported by
    // runEditorAction with the app's own message for it; either way runEditorAction clears the
    // operation key only while it is still that editor's.
    val submit: (suspend () -> Unit) -> Unit = { action ->
        val current = editor
        scope.launch {
            // Earlier feedback is cleared before each run, so an error from a previous attempt is
            // not shown while the new one is in progress.
            editorError = null
            editorFailureCode = null
            editorNotice = null
            // This call hands its success block, the editor captured at tap time, the repository
            // and its push scope, the fallback text, the snackbar and the shared editor, failure
            // code, error and operation states to the multi-argument runEditorAction. A fresh
            // state is passed in its third-to-last slot on every run.
            runEditorAction({
                action()
                // The identity check uses the editor captured when the action was tapped. If the
                // parent opened a different editor while the action ran, that newer editor stays
                // open.
                if (editor === current) editor = null
            }, current, repository, repository.pushScope, genericFailure, snackbar, editorState, editorFailureCodeState, editorErrorState, mutableStateOf(null), editorOperationState)
        }
    }
    // The update prompt gets true only on the overview tab of a ready shell with no sheet, editor,
    // sensitive dialog, notice, invitation, dialog, busy flag, pending operation or notification
    // route. Any of these turns it false.
    AutomaticAppUpdatePrompt(
        ready && tab == "overview" && !settingsOpen && !quickReviewOpen &&
            editor == null && sensitiveChild == null && editorNotice == null &&
            reviewInput == null && pendingInvite == null && pendingDialog == null &&
            !state.busy && state.operations.isEmpty() && notificationRoute == null
    )
    // Runs whenever a different editor is set, closing included. It clears the form error, the
    // failure code and any pending child-deletion dialog, so none of them carries over to the next
    // editor.
    LaunchedEffect(editor) {
        editorError = null
        editorFailureCode = null
        sensitiveChild = null
    }
    // showSnackbar suspends until the snackbar is dismissed or times out, so clearError runs only
    // after that. If state.error changes first, this effect restarts and the earlier run is
    // cancelled before it clears anything.
    LaunchedEffect(state.error) {
        state.error?.let {
            snackbar.showSnackbar(safeFormError(it, genericFailure))
            repository.clearError()
        }
    }
    // A revocation closes the editor, the invitation review, settings and quick review, leaving
    // the revocation dialog as the only interactive layer.
    LaunchedEffect(state.revocationReason) {
        if (state.revocationReason != null) {
            editor = null
            reviewInput = null
            settingsOpen = false
            quickReviewOpen = false
        }
    }
    // Reruns when the account and family key or the list of child ids changes. For example, saved
    // "c2" with children [c1] first gives null, then falls back to c1, and c1 is written back.
    // With no key, the selection is cleared.
    LaunchedEffect(selectionKey, state.children.map { it.s("childId") }) {
        if (selectionKey == null) {
            selectionScope = null
            childId = null
            return@LaunchedEffect
        }
        // The saved child is read only when the key differs from the one last loaded, so a later
        // change to the children list keeps the in-memory choice.
        if (selectionScope != selectionKey) {
            selectionScope = selectionKey
            val saved = selections.getString(selectionKey, null)
            childId = if (saved != null && state.children.any { it.s("childId") == saved }) saved else null
        }
        // This also covers a selected child that has just been removed, for example after
        // deleteChild. The first remaining child takes its place, or null when the list is empty.
        if (state.children.none { it.s("childId") == childId }) {
            childId = state.children.firstOrNull()?.s("childId")
        }
        // The fallback choice is saved as well, so the next launch starts on the same child.
        childId?.let { selections.edit().putString(selectionKey, it).apply() }
    }
    // Switching child closes any editor and the quick review sheet, since their drafts belong to
    // the previous child. It also runs once on first composition.
    LaunchedEffect(childId) {
        editor = null
        quickReviewOpen = false
    }
    // Opens the invitation review automatically only in the FAMILY stage with the parent signed
    // in, idle, not editing setup and with no editor or notice. It reruns only when one of its
    // four keys changes, and the other conditions are read at that moment.
    LaunchedEffect(pendingInvite, state.loggedIn, state.accountContext?.s("accountId"), state.busy) {
        if (pendingInvite != null && pendingInvite != deferredInvitation &&
            reviewInput == null && state.loggedIn && state.accountContext != null && !state.busy &&
            !setupEditing && editor == null && entryStage == ParentEntryStage.FAMILY &&
            state.lossNotice == null && state.revocationReason == null
        ) reviewInput = pendingInvite
    }
    // A route is handled only once the parent is signed in. It closes every editor and sheet,
    // picks the tab ("review" for the review route, overview for any other route) and consumes the
    // route so it is not handled twice.
    LaunchedEffect(notificationRoute, state.loggedIn) {
        if (state.loggedIn && notificationRoute != null) {
            if (notificationRoute == "review") {
                val childIds = state.children.map { it.s("childId") }.toSet()
                // The child is switched only when the current child has no pending review. It then
                // becomes the first family child that does. If none has one, the selection stays
                // as it is.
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
    // Leaving the ready state, through a stage change or a new notice, closes quick review,
    // settings and the editor.
    LaunchedEffect(ready) {
        if (!ready) {
            quickReviewOpen = false
            settingsOpen = false
            editor = null
        }
    }
    // Entering EXPIRY sends the shell back to the overview tab, and only that stage does so.
    LaunchedEffect(entryStage) {
        if (entryStage == ParentEntryStage.EXPIRY) {
            tab = "overview"
        }
    }
    // safeDrawing insets go to the content padding, which ParentContent then consumes.
    Scaffold(
        bottomBar = {
            if (shellVisible && ready) {
                // The tab bar needs ready, so the expiry shell shows the header and content
                // without tabs.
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
            selectedState = childIdState,
            setupQuery = setupQuery,
            onSetupQuery = { setupQuery = it },
            pendingInvite = pendingInvite,
            reviewInput = reviewInput,
            onReviewInput = { reviewInput = it },
            deferredInvitation = deferredInvitation,
            onKeepInvitation = { deferredInvitation = pendingInvite },
            onSetupEditing = { setupEditing = it },
            pendingDialog = pendingDialog,
            onScan = onScan,
            submit = submit,
            chooseChild = chooseChild,
            editorState = editorState,
            onSettings = { settingsOpen = true },
            onQuickReview = { quickReviewOpen = true },
            onTab = { tab = it },
            onNotice = { message -> scope.launch { snackbar.showSnackbar(message) } }
        )
    }
    // The family id is passed only during EXPIRY with no revocation or loss notice, otherwise
    // null. The renewal sheet receives that id as familyId.
    RetainedModal(
        if (entryStage == ParentEntryStage.EXPIRY && state.revocationReason == null && state.lossNotice == null) {
            state.family?.s("familyId")
        } else null
    ) { familyId ->
        FamilyRenewalSheet(familyId, state, repository, submit)
    }
    // Quick review needs both the open flag and ready. The ready effect also clears the flag when
    // ready turns false.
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
    // Settings needs a signed-in parent with a family. Its editor callbacks only set editor, and
    // the editor sheet composed below then opens over it.
    RetainedModal(if (settingsOpen && state.loggedIn && state.family != null) Unit else null) {
        TaskSheet(
            title = tr("\u8bbe\u7f6e", "Settings"),
            dismiss = { settingsOpen = false },
            leading = tr("\u5b8c\u6210", "Done")
        ) {
            Settings(
                state = state,
                notificationStatus = notificationStatus,
                enableNotifications = onEnableNotifications,
                disableNotifications = onDisableNotifications,
                repository = repository,
                action = submit,
                open = { editor = Editor(it) },
                openValue = { kind, value -> editor = Editor(kind, value) },
                scan = onScan,
                join = { editor = Editor("join") }
            )
        }
    }
    // The child-deletion dialog follows sensitiveChild, which EditorSheet sets through
    // onSensitiveChild. The secret from the dialog goes to deleteChild.
    sensitiveChild?.let { target ->
        SensitiveDialog("deleteChild", state, repository, submit, { sensitiveChild = null }) { secret ->
            repository.deleteChild(target.s("childId"), secret)
            // The dialog and the editor close after deletion only if the same child object is
            // still targeted, so a newer target set meanwhile stays open.
            if (sensitiveChild === target) {
                sensitiveChild = null
                editor = null
            }
        }
    }
    // Uses the key the open editor reported itself, when there is one, and otherwise derives a key
    // from the editor kind. For example, a "goal" editor with no goalType uses "DAILY_MINUTES". A
    // task editor without a task id uses "new:" plus the selected child id. Kinds not listed give
    // the empty key.
    val operationKey = editorOperation?.takeIf { it.first === editor }?.second ?: editor?.let { current ->
        when (current.kind) {
            "editChild" -> OperationKey.profile(current.value?.s("childId") ?: "")
            "reward" -> OperationKey.reward(current.value?.s("familyRewardPlanId") ?: "")
            "fulfill" -> OperationKey.fulfillment(current.value?.s("familyRewardRecordId") ?: "")
            "renameFamily" -> OperationKey.FAMILY_NAME
            "goal" -> OperationKey.goal(childId ?: "", current.value?.s("goalType") ?: "DAILY_MINUTES")
            "task", "taskTemplate", "deleteTask" -> OperationKey.task(
                current.value?.s("taskId")?.takeIf { it.isNotBlank() } ?: "new:$childId"
            )
            "approve", "reject", "revokeReview" -> OperationKey.review(current.value?.s("completionId") ?: "")
            else -> ""
        }
    }
    // The phase for that key, the editor error and the failure code are provided to everything
    // composed inside. EditorSheet reads LocalOperationPhase to decide whether its editor is still
    // submitting.
    CompositionLocalProvider(
        LocalOperationPhase provides state.operations[operationKey],
        LocalEditorError provides editorError,
        LocalEditorFailureCode provides editorFailureCode
    ) {
        // The editor sheet is composed with the open editor as its current value.
        RetainedModal(editor) { current ->
            EditorSheet(
                current = current,
                state = state,
                repository = repository,
                dispatch = submit,
                pendingSyncNotice = pendingSyncNotice,
                setupQuery = setupQuery,
                reviewInput = reviewInput,
                notice = editorNotice,
                pendingDialog = pendingDialog,
                failureCode = editorFailureCode,
                selectedChildIdState = childIdState,
                onOperation = { editorOperation = current to it },
                onSensitiveChild = { sensitiveChild = it },
                editorState = editorState,
                onSetupQuery = { setupQuery = it },
                onReviewInput = { reviewInput = it },
                onNotice = { message -> scope.launch { snackbar.showSnackbar(message) } }
            )
        }
    }
    // The invitation review shows only for a signed-in parent without a loss or revocation notice.
    // A pending invitation is offered as the next one only if it differs from the invitation under
    // review and has not been deferred.
    reviewInput?.let { invitation ->
        if (state.loggedIn && state.lossNotice == null && state.revocationReason == null) {
            FamilyInvitationReview(
                invitation,
                state.accountContext?.s("accountId"),
                repository,
                pendingInvite?.takeIf { it != invitation && it != deferredInvitation },
                { next ->
                    returnInvitation = invitation
                    // Moving to the offered invitation remembers the current one. For example,
                    // while A is under review and B arrives, this sets returnInvitation to A and
                    // reviewInput to B.
                    reviewInput = next
                },
                { deferredInvitation = pendingInvite },
                {
                    // The finishing callback consumes the external invitation only when that is
                    // the one just reviewed, then returns to the remembered invitation. Continuing
                    // the example, finishing B consumes B and shows A again.
                    if (invitation == pendingInvite) consumeInvite()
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
    // A revocation takes precedence, so the loss dialog appears only without one. The empty
    // onDismissRequest means back and outside taps do nothing, and the only way out is
    // Acknowledge, which is disabled while busy.
    if (state.revocationReason == null) {
        state.lossNotice?.let { lossNotice ->
            AlertDialog(
                onDismissRequest = {},
                confirmButton = {
                    TextButton(
                        onClick = { submit { acknowledgeLoss(repository, lossNotice) } },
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
    // The title and message are chosen from the reason code. DEVICE_REPLACED and
    // DEVICE_REMOVED_BY_DOWNGRADE have their own texts, and any other code uses the general
    // revoked-binding text.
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
        // This dialog cannot be dismissed either. Acknowledging goes through submit, so a failed
        // acknowledgement is reported like any editor action and the dialog stays up.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(
                    onClick = { submit { acknowledgeDeviceRevocation(repository) } },
                    enabled = !state.busy
                ) {
                    acknowledgeSignOutButtonText()
                }
            },
            title = { Text(title) },
            text = { RevocationMessage(message, repository.state.collectAsStateWithLifecycle()) }
        )
    }
}

/**
 * Generic writer used by the tab callbacks to open an editor through the shared state.
 */
private fun <T> setEditor(state: MutableState<T>, editor: T) {
    state.value = editor
}

private fun setText(state: MutableState<String>, text: String) {
    state.value = text
}

/**
 * An empty string becomes null, so callers can use ?.let to skip an empty code.
 */
private fun readText(state: MutableState<String>): String? = state.value.ifEmpty { null }

private fun setBusy(state: MutableState<Boolean>, busy: Boolean) {
    state.value = busy
}

/**
 * Lays out the body: an optional invitation prompt, then the login page, family setup, entry page
 * or tab content, with a busy bar drawn over the top edge.
 */
@Composable
private fun ParentContent(
  padding: PaddingValues,
  state: ParentState,
  repository: ParentRepository,
  entryStage: ParentEntryStage,
  visible: Boolean,
  tab: String,
  selectedState: MutableState<String?>,
  setupQuery: String,
  onSetupQuery: (String) -> Unit,
  pendingInvite: String?,
  reviewInput: String?,
  onReviewInput: (String?) -> Unit,
  deferredInvitation: String?,
  onKeepInvitation: () -> Unit,
  onSetupEditing: (Boolean) -> Unit,
  pendingDialog: String?,
  onScan: () -> Unit,
  submit: (suspend () -> Unit) -> Unit,
  chooseChild: (String) -> Unit,
  editorState: MutableState<Editor?>,
  onSettings: () -> Unit,
  onQuickReview: () -> Unit,
  onTab: (String) -> Unit,
  onNotice: (String) -> Unit
) {
  // TabContent reads the state through this holder, so callbacks created there see the newest
  // ParentState when clicked, not the one captured at composition. The goal editor at 746 relies
  // on this.
  val uiState = rememberUpdatedState(state)
  Box(
    Modifier.fillMaxSize().padding(padding).consumeWindowInsets(padding).testTag("parent.content")
  ) {
    Column(Modifier.fillMaxSize()) {
      // Offer a pending family invitation once the parent is signed in and nothing blocks it
      if (pendingInvite != null && pendingInvite != deferredInvitation && reviewInput == null &&
        state.loggedIn && state.lossNotice == null && state.revocationReason == null
      ) {
        // The prompt is enabled only when the parent is idle, no editor is open and no dialog is
        // pending.
        InvitationPrompt(
          !state.busy && editorState.value == null && pendingDialog == null,
          { onReviewInput(pendingInvite) },
          onKeepInvitation
        )
      }
      // The login page learns whether an invitation is waiting, so it can account for it.
      if (!state.loggedIn) {
        LoginPage(state.busy, pendingInvite != null, repository, submit)
      } else {
        if (visible) {
          RootHeader(
            state,
            selectedState.value,
            repository,
            chooseChild,
            { editorState.value = Editor("child") },
            onSettings
          )
        }
        // The FAMILY stage shows setup whether or not the shell is visible.
        if (entryStage == ParentEntryStage.FAMILY) {
          SetupPage(
            setupQuery,
            onSetupQuery,
            onScan,
            { name -> launchCreateFamily(submit, repository, name) },
            { acceptInvitation(repository, setupQuery, onReviewInput, onNotice) },
            { launchLogout(submit, repository) },
            state.busy,
            onSetupEditing
          )
        } else if (!visible) {
          // Reached when signed in but the shell is hidden and the stage is not FAMILY. Its two
          // callbacks open the sign-out confirmation and the child editor.
          ParentEntryPage(
            state,
            repository,
            submit,
            { editorState.value = Editor("logout") },
            { editorState.value = Editor("child") }
          )
        } else {
          // A missing deviceBinding object or isBound flag counts as unbound.
          val deviceBound = state.accountContext?.optJSONObject("deviceBinding")?.optBoolean("isBound") == true
          // Only the billing state ENTITLEMENT_UNCONFIRMED blocks the full tab screens.
          val entitlementUnconfirmed = state.entitlement?.s("billingState") == "ENTITLEMENT_UNCONFIRMED"
          // Crossfade runs for 180 ms. Its lambda gets the tab being drawn, which can be the
          // outgoing tab during the fade, so TabContent must use that parameter and not the outer
          // tab.
          Crossfade(
            targetState = tab,
            modifier = Modifier.fillMaxWidth().weight(1f),
            animationSpec = tween(180),
            label = "parent tab"
          ) { tab ->
            TabContent(
              deviceBound,
              entitlementUnconfirmed,
              submit,
              repository,
              uiState,
              selectedState,
              onTab,
              editorState,
              onQuickReview,
              onNotice,
              tab
            )
          }
        }
      }
    }
    // Because the bar sits in the Box after the Column, it overlays the top of the content instead
    // of pushing it down.
    if (state.busy) {
      LinearProgressIndicator(
        modifier = Modifier.testTag("operation.global").align(Alignment.TopCenter).fillMaxWidth(),
        color = Green
      )
    }
  }
}

/**
 * Sends family creation through the given launcher, so it gets the same failure handling as other
 * actions.
 */
private fun launchCreateFamily(launch: (suspend () -> Unit) -> Unit, repository: ParentRepository, name: String) {
    launch { createFamilyAction(repository, name) }
}

// Accepts the entered invitation and stores the trimmed code; a failure is shown with the app's own message.
private fun acceptInvitation(
    repository: ParentRepository,
    code: String,
    onReceived: (String) -> Unit,
    notify: (String) -> Unit
) {
    // onReceived runs only if receiveInvitation returns without throwing. The repository gets the
    // raw input, and the review gets the trimmed code, so " abc " is reviewed as "abc".
    runCatching {
        repository.receiveInvitation(code)
        onReceived(code.trim())
    }.exceptionOrNull()?.let { e -> notify(repository.message(e as Exception)) }
}

/**
 * Sends sign-out through the launcher in the same way.
 */
private fun launchLogout(launch: (suspend () -> Unit) -> Unit, repository: ParentRepository) {
    launch { logoutAction(repository) }
}

// Content of the shown tab. Overview, tasks and entertainment get their full screens only on a bound,
// unblocked device; everything else falls back to a scrolling column of notices and review or growth content.
@Composable
private fun TabContent(
    bound: Boolean,
    blocked: Boolean,
    launch: (suspend () -> Unit) -> Unit,
    repository: ParentRepository,
    uiState: State<ParentState>,
    selectedState: MutableState<String?>,
    onNavigate: (String) -> Unit,
    editorState: MutableState<Editor?>,
    onOpenPending: () -> Unit,
    onNotice: (String) -> Unit,
    shownTab: String
) {
    // Each of the three full screens needs the matching tab, a bound device and no unconfirmed
    // entitlement.
    val isOverview = shownTab == "overview"
    // An em dash is used when no sync time is known. It is replaced below only when lastSyncedAt
    // is set.
    var syncedText = "\u2014"
    if (isOverview && bound && !blocked) {
        val offlineText = tr(
            "\u5f53\u524d\u4e3a\u79bb\u7ebf\u8d44\u6599\u3002\u8054\u7f51\u5237\u65b0\u540e\u518d\u63d0\u4ea4\u4e1a\u52a1\u64cd\u4f5c\u3002\u4e0a\u6b21\u540c\u6b65\uff1a",
            "Offline snapshot. Refresh online before submitting changes. Last synced: "
        )
        // lastSyncedAt is read from the current state each time this branch composes.
        val lastSyncedAt = parentStateOf(uiState).lastSyncedAt
        if (lastSyncedAt != null) {
            syncedText = shortDate(lastSyncedAt)
        }
        // The prefix plus the short date, or an em dash when there is no sync time; it is built on
        // every pass but used only by the notice click.
        val offlineMessage = offlineText + syncedText
        Box(Modifier.fillMaxSize().testTag("parent.overviewArea")) {
            // Overview always gets 24 dp of bottom padding, even when no offline notice is shown,
            // so its layout does not shift when the notice appears.
            val noticeHeight = 24.dp
            Overview(
                parentStateOf(uiState),
                selectedState.value,
                onNavigate,
                { setEditor(editorState, Editor("child")) },
                repository,
                launch,
                onOpenPending,
                { reward: JSONObject -> setEditor(editorState, Editor("fulfill", reward)) },
                Modifier.fillMaxSize().padding(bottom = noticeHeight)
            )
            if (parentStateOf(uiState).isOfflineSnapshot) {
                // The click lambda is remembered per message and rebuilt only when the text, for
                // example the prefix followed by a new date, changes.
                val onNoticeClick = remember(offlineMessage) { { onNotice(offlineMessage) } }
                Box(
                    Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(noticeHeight)
                        .testTag("overview.offlineNotice").clickable(onClick = onNoticeClick),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        tr(
                            "\u79bb\u7ebf\u8d44\u6599 \u00b7 \u8054\u7f51\u540e\u5237\u65b0",
                            "Offline snapshot \u00b7 refresh when online"
                        ),
                        color = fieldLabel,
                        fontSize = 11.sp,
                        maxLines = 1
                    )
                }
            }
        }
    } else if (shownTab == "tasks" && bound && !blocked) {
        // The callbacks open a new task, the template picker or an existing task. Reordering and
        // resetting the order do nothing while no child is selected.
        Tasks(
            parentStateOf(uiState),
            selectedState.value,
            { setEditor(editorState, Editor("task")) },
            { setEditor(editorState, Editor("templates")) },
            { setEditor(editorState, Editor("task", it)) },
            { list, day -> selectedState.value?.let { childId -> launch { reorderTasksAction(repository, childId, list, day) } } },
            { day -> selectedState.value?.let { childId -> launch { repository.resetTaskOrder(childId, day) } } }
        )
    } else if (shownTab == "entertainment" && bound && !blocked) {
        val family = parentStateOf(uiState).family
        // The key makes ParentEntertainment start with fresh internal state whenever the family or
        // the selected child changes.
        key(family?.s("familyId"), selectedState.value) {
            ParentEntertainment(
                parentStateOf(uiState),
                selectedState.value,
                { policy, values -> saveEntertainmentPolicyAction(selectedState, repository, policy, values) },
                { repository.refresh() }
            )
        }
    } else {
        // Fallback layout for the review and growth tabs and for the full-screen tabs when the
        // device is unbound or blocked. It stacks the offline, binding and entitlement notices
        // above any review or growth content.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(15.dp, 8.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            if (parentStateOf(uiState).isOfflineSnapshot) {
                val lastSyncedAt = parentStateOf(uiState).lastSyncedAt
                // When lastSyncedAt is null, the label reads "Last synced: —".
                val syncedDate = lastSyncedAt?.let { shortDate(it) } ?: "\u2014"
                Section(
                    tr("\u5f53\u524d\u4e3a\u79bb\u7ebf\u8d44\u6599", "Offline snapshot"),
                    tr("\u4e0a\u6b21\u540c\u6b65\uff1a", "Last synced: ") + syncedDate,
                    content = refreshBeforeSubmitNote
                )
            }
            // An unbound device gets the binding controls inline, in any tab.
            if (!bound) {
                Section(
                    tr(
                        "\u5b8c\u6210\u5bb6\u957f\u8bbe\u5907\u7ed1\u5b9a",
                        "Bind this parent device"
                    ),
                    tr(
                        "\u786e\u8ba4\u540e\u4f7f\u7528\u5f53\u524d\u8d26\u53f7\u7684\u5bb6\u5ead\u6743\u9650\uff0c\u4e0d\u4f1a\u521b\u5efa\u5b69\u5b50\u8bbe\u5907\u3002",
                        "Continue with your existing family membership."
                    )
                ) {
                    bindParentSection(uiState, editorState, launch, repository)
                }
            }
            val entitlement = parentStateOf(uiState).entitlement
            // Re-reads the billing state from the current state instead of the blocked flag, which
            // ParentContent derived from the same field.
            if (entitlement?.s("billingState") == "ENTITLEMENT_UNCONFIRMED") {
                Section(
                    tr(
                        "\u5bb6\u5ead\u6743\u76ca\u6b63\u5728\u6838\u5b9e",
                        "Family access needs verification"
                    ),
                    tr(
                        "\u4fdd\u7559\u8d44\u6599\u67e5\u770b\uff0c\u8bf7\u8054\u7f51\u5237\u65b0\u540e\u7ee7\u7eed\u53d7\u4fdd\u62a4\u7684\u64cd\u4f5c\u3002",
                        "Your records remain available. Refresh online before protected actions."
                    ),
                    content = emptySectionContent
                )
            }
            // Only the review and growth tabs add content after the notices. Other tabs reaching
            // this branch show the notices alone.
            if (shownTab == "review") {
                Reviews(
                    parentStateOf(uiState),
                    selectedState.value,
                    { item: JSONObject, decision: String -> onCompletionDecision(launch, repository, editorState, item, decision) },
                    { completion: JSONObject -> setEditor(editorState, Editor("completion", completion)) },
                    { review: JSONObject -> setEditor(editorState, Editor("revokeReview", review)) },
                    repository,
                    launch
                )
            } else if (shownTab == "growth") {
                // The growth callbacks open the goal, new reward, existing reward and fulfilment
                // editors. The goal and reward drafts are built at click time.
                Growth(
                    parentStateOf(uiState),
                    selectedState.value,
                    repository,
                    launch,
                    // The draft carries the goal type and, as its starting value, the effective goal
                    // for the selected key, read from the state at click time.
                    { type: String ->
                        setEditor(
                            editorState,
                            Editor(
                                "goal",
                                JSONObject().put("goalType", type)
                                    .put("value", effectiveGoal(parentStateOf(uiState), selectedState.value, type))
                            )
                        )
                    },
                    { period: String, nextPeriod: Boolean ->
                        setEditor(
                            editorState,
                            Editor(
                                "reward",
                                JSONObject().put("_draft", true).put("periodType", period)
                                    .put("_nextPeriod", nextPeriod)
                            )
                        )
                    },
                    { setEditor(editorState, Editor("reward", it)) },
                    { setEditor(editorState, Editor("fulfill", it)) }
                )
            }
            // Adds space at the end of the scrolled content.
            Spacer(Modifier.height(12.dp))
        }
    }
}

@Composable
private fun ColumnScope.taskSheetBody(
    state: State<ParentState>,
    editorState: MutableState<Editor?>,
    onRequest: (suspend () -> Unit) -> Unit,
    repository: ParentRepository,
    title: String,
    startTheater: () -> Unit,
    onBack: () -> Unit,
    startCleaning: () -> Unit
) {
    // The state is read once, and that snapshot goes to Settings along with the given title and
    // callbacks.
    val current = state.value
    // Its editor callbacks write to the shared editor state: one opens by kind, one by kind and
    // payload, and join opens the "join" editor.
    Settings(current, title, onBack, startCleaning, repository, onRequest, { setEditor(editorState, Editor(it)) }, { kind, payload -> setEditor(editorState, Editor(kind, payload)) }, startTheater, { setEditor(editorState, Editor("join")) })
    /*
    TextButton(onClick = { onRequest { repository.requestTask() } }, enabled = !current.busy) { Text("正式登入") }
    */
}
/**
 * Takes the value first and the state second, the reverse of setText.
 */
private fun updateText(value: String, text: MutableState<String>) = setText(text, value)

private fun confirmSelection(codeState: MutableState<String>, onRequest: (suspend () -> Unit) -> Unit, repository: ParentRepository, itemIds: List<String>, rewardStars: Int?) {
    /*
    readText(codeState)?.let { code -> onRequest { repository.submitSelection(code, itemIds, rewardStars) } }
    */
}

private fun confirmIndex(codeState: MutableState<String>, onRequest: (suspend () -> Unit) -> Unit, repository: ParentRepository, index: Int) {
    /*
    readText(codeState)?.let { code -> onRequest { repository.submitIndex(code, index) } }
    */
}

@Composable
private fun ColumnScope.bindParentSection(state: State<ParentState>, editorState: MutableState<Editor?>, onRequest: (suspend () -> Unit) -> Unit, repository: ParentRepository) {
    // The bind button is disabled while the repository is busy and sends bindParent through the
    // launcher.
    Primary(tr("绑定为家长设备", "Bind parent device"), !parentStateOf(state).busy) { onRequest { repository.bindParent() } }
    // Existing parent devices whose replacement frees the caller's quota
    parentStateOf(state).devices.filter { it.s("deviceRole") == "PARENT" && it.optBoolean("replacesCallerQuota") }.forEach { device ->
        TextButton(onClick = { setEditor(editorState, Editor("replaceDevice", device)) }) { Text(tr("替换已有设备：", "Replace device: ") + deviceName(device)) }
    }
}

/**
 * Turns a review decision from the list into an action.
 */
private fun onCompletionDecision(
    onRequest: (suspend () -> Unit) -> Unit,
    repository: ParentRepository,
    editorState: MutableState<Editor?>,
    completion: JSONObject,
    decision: String
) {
    // Only "APPROVED" is submitted straight away. Any other decision, for example "REJECTED",
    // opens the reject editor so a reason can be entered first.
    if (decision == "APPROVED") onRequest { reviewDecisionAction(repository, completion, decision) }
    else setEditor(editorState, Editor("reject", completion))
}

@Composable
private fun expiryAccessContent(
    state: State<ParentState>,
    repository: ParentRepository,
    onRequest: (suspend () -> Unit) -> Unit,
    @Suppress("UNUSED_PARAMETER") parentCode: String
) {
    /*
    ExpiryAccessSheet(parentStateOf(state), repository, onRequest)
    */
}

@Composable
private fun quickReviewContent(
    state: State<ParentState>,
    repository: ParentRepository,
    onRequest: (suspend () -> Unit) -> Unit,
    codeState: MutableState<String>,
    reviewLocked: MutableState<Boolean>,
    editorState: MutableState<Editor?>,
    @Suppress("UNUSED_PARAMETER") previewHeight: Unit
) {
    /*
    QuickParentReviewSheet(
        state = parentStateOf(state),
        parentCode = readText(codeState),
        repository = repository,
        onRequest = onRequest,
        onDismiss = { setBusy(reviewLocked, false) },
        onDecision = { completion, decision -> onQuickReviewDecision(onRequest, repository, editorState, completion, decision) }
    )
    */
}

/**
 * Turns a quick-review decision into an action.
 */
private fun onQuickReviewDecision(
    onRequest: (suspend () -> Unit) -> Unit,
    repository: ParentRepository,
    editorState: MutableState<Editor?>,
    completion: JSONObject,
    decision: String
) {
    // Approval calls repository.approve through the launcher. Every other decision opens the
    // reject editor, as in onCompletionDecision.
    if (decision == "APPROVED") onRequest { repository.approve(completion) }
    else setEditor(editorState, Editor("reject", completion))
}

// Renders the form, sheet or confirmation dialog for the editor that is currently open.
@Composable
fun EditorSheet(
    current: Editor,
    state: ParentState,
    repository: ParentRepository,
    dispatch: (suspend () -> Unit) -> Unit,
    pendingSyncNotice: String,
    setupQuery: String,
    reviewInput: String?,
    notice: String?,
    pendingDialog: String?,
    failureCode: String?,
    selectedChildIdState: MutableState<String?>,
    onOperation: (String) -> Unit,
    onSensitiveChild: (JSONObject?) -> Unit,
    editorState: MutableState<Editor?>,
    onSetupQuery: (String) -> Unit,
    onReviewInput: (String?) -> Unit,
    onNotice: (String) -> Unit
) {
    // Holds current when the repository is busy or an operation phase is provided for this
    // editor's key, otherwise null. The checks below compare it by identity with current to
    // disable buttons during a submit.
    val submittingEditor = current.takeIf { state.busy || LocalOperationPhase.current != null }
    // Assignments through this delegate write into the state object passed in by the caller, so
    // the value outlives this composable.
    var editor by editorState
    // The failure code feeds mayOfferInactiveTaskSave, so the task form's inactive-save option
    // depends on the last failure.
    val formFeedback = failureCode
    val selectedChildId by selectedChildIdState
    // Close callbacks check that the editor is still current before clearing it, so a close from
    // an outdated sheet cannot close a newer one.
    when (current.kind) {
        "deleteChild", "deleteAccount", "dissolve" -> SensitiveDialog(current.kind, state, repository, dispatch, { if (editor == current) editor = null }) { proof -> deleteFamilyItem(current, repository, editorState, proof) }
        "family", "renameFamily" -> SimpleForm(tr("家庭名称", "Family name"), listOf(tr("名称", "Name")), listOf(if (current.kind == "renameFamily") state.family?.s("displayName") ?: "" else ""), submittingEditor === current, { if (editor == current) editor = null }) { values -> dispatch { submitFamilyOrRename(current, repository, values, editorState) } }
        "join" -> SimpleForm(tr("加入家庭", "Join a family"), listOf(tr("邀请链接或邀请码", "Invitation link or code")), listOf(setupQuery), submittingEditor === current, { if (editor == current) editor = null }) { values ->
            runCatching {
                // receiveInvitation runs at once on the click. Only if it succeeds do the setup
                // query and the review input take the entered text, with the review getting the
                // trimmed text.
                repository.receiveInvitation(values[0])
                // Keeping the raw text in the setup query means the join form shows it again if
                // reopened.
                onSetupQuery(values[0])
                // Setting reviewInput opens the invitation review composed in ParentApp.
                onReviewInput(values[0].trim())
            }.exceptionOrNull()?.let { error -> dispatch { throw error } }
        }
        "child", "editChild" -> ChildForm(current.value, repository, submittingEditor === current, { if (editor == current) editor = null }, ChildProfilePolicy.editable(state, current.value), if (current.value != null && ChildProfilePolicy.deleteVisible(state)) { { childDeleteAction(current, state, onSensitiveChild, onNotice) } } else null) { name, birthYear, grade, avatarKey, photo, crop -> childFormSubmit(dispatch, current, repository, pendingSyncNotice, editorState, onNotice, name, birthYear, grade, avatarKey, photo, crop) }
        "templates" -> TaskTemplatePicker({ if (editor == current) editor = null }) { editor = Editor("taskTemplate", it) }
        "task", "taskTemplate" -> TaskForm(
            current.value,
            submittingEditor === current,
            { if (editor == current) editor = null },
            state.canWrite && current.value?.s("entitlementAccess") != "LOCKED",
            { toggleTaskActive(current, dispatch, repository, editorState) },
            state.pendingReviews.any { it.s("taskId") == current.value?.s("taskId") },
            current.value?.let { shouldReopenOneTime(it, state) } ?: false,
            mayOfferInactiveTaskSave(formFeedback, current.value?.optBoolean("_template") ?: true, state.canWrite, state.entitlement?.s("billingState"), state.entitlement?.optJSONObject("capabilities")?.optJSONObject("limits")?.optInt("dailyScheduleLimit") ?: -1),
            current.value?.takeIf { current.kind == "task" && it.s("taskId").isNotEmpty() }?.let { task -> { editor = Editor("deleteTask", task) } },
        ) { title, description, minutes, schedule, category, reminders, activate, extras -> taskFormSubmit(selectedChildIdState, repository, dispatch, current, editorState, title, description, minutes, schedule, category, reminders, activate, extras) }
        "reward" -> RewardForm(current.value, repository, submittingEditor === current, { if (editor == current) editor = null }, state.canWrite && state.rewardRecords.none { record -> !current.value?.s("familyRewardPlanId").isNullOrBlank() && record.s("familyRewardPlanId") == current.value?.s("familyRewardPlanId") }) { title, note, period, nextPeriod, enabled, artwork, photo, crop -> rewardFormSubmit(selectedChildIdState, dispatch, current, repository, onOperation, editorState, title, note, period, nextPeriod, enabled, artwork, photo, crop) }
        "goal" -> GrowthGoalForm(state, selectedChildId, current.value?.s("goalType") ?: "DAILY_MINUTES", { if (editor == current) editor = null }) { goalType, targetMinutes, startMode -> goalFormSubmit(selectedChildIdState, dispatch, repository, current, editorState, goalType, targetMinutes, startMode) }
        "reject" -> ReviewOutcomeForm(current.value!!, submittingEditor === current, { if (editor == current) editor = null }) { decision, reason -> dispatch { submitReviewDecision(repository, current, decision, reason, editorState) } }
        "completion" -> CompletionDetailSheet(state, current.value!!, repository) { if (editor == current) editor = null }
        "bindIdentity", "replaceIdentity" -> IdentityForm(current.value?.takeUnless { it.optBoolean("_draft") }, state, repository, dispatch, { if (editor == current) editor = null }, current.value?.s("type"))
        "password" -> PasswordChange(submittingEditor === current, state.accountContext?.optBoolean("hasPassword") == true, { if (editor == current) editor = null }) { currentPassword, newPassword -> dispatch { submitPasswordChange(repository, currentPassword, newPassword, current, editorState) } }
        "revokeReview" -> {
            // The completion is looked up by the id the revoke editor carries. It is null if the
            // state no longer lists it.
            val completion = state.completions.firstOrNull { it.s("completionId") == current.value?.s("completionId") }
            // A found completion gives the minutes from completionRewardMinutes. Without it, the
            // editor's rewardMinutesSnapshot is used, or 0 when absent.
            val minutes = if (completion != null) completionRewardMinutes(state, completion, current.value) else current.value?.optInt("rewardMinutesSnapshot") ?: 0
            // The alert states those minutes, is marked destructive and shows busy while this
            // editor is submitting.
            TaskAlert(tr("撤销本次完成？", "Revoke this completion?"), tr("将取消这条完成记录，并扣回对应的 $minutes 分钟娱乐时间。任务本身和其它记录不受影响。", "This completion and its $minutes minutes will be revoked. The task and other records are unchanged."), { if (editor == current) editor = null }, tr("撤销", "Revoke"), { dispatch { submitRevokeReview(repository, current, editorState) } }, busy = submittingEditor === current, destructive = true)
        }
        else -> {
            // Any kind not matched earlier lands here. Kinds without a title of their own get a
            // generic confirm title.
            val title = when (current.kind) {
                "approve" -> tr("通过审核", "Approve task")
                "fulfill" -> tr("确认奖励已兑现", "Confirm reward fulfilled")
                "deleteTask" -> tr("删除任务", "Delete task")
                "removeDevice" -> tr("移除设备", "Remove device")
                "replaceDevice" -> tr("替换家长设备", "Replace parent device")
                "removeMember" -> tr("移除家长", "Remove parent")
                "leave" -> tr("退出家庭", "Leave family")
                "logout" -> tr("退出账号", "Sign out")
                else -> tr("确认操作", "Confirm action")
            }
            // The body text follows the same kinds. Unknown kinds get the generic server-check
            // text.
            val body = when (current.kind) {
                "approve" -> tr("以服务器最新状态完成审核，奖励将按原任务规则结算。", "Approve using the latest server state and the task's reward rules.")
                "fulfill" -> tr("请确认已把约定的奖励交给孩子。此操作不能撤回。", "Confirm the promised reward has been given. This cannot be undone.")
                "replaceDevice" -> tr("原设备会退出家庭服务。本设备使用当前账号的家长身份。", "The previous device will lose access. This device keeps your parent membership.")
                "removeDevice" -> tr("该设备的家庭绑定、会话及推送接收关系将失效。", "This device's family binding, sessions and push registration will end.")
                "removeMember" -> tr("该家长及其设备将失去当前家庭权限。", "This parent and their devices will lose access to this family.")
                "leave" -> tr("退出后将失去当前家庭资料与设备访问权限。", "You will lose access to this family's records and devices.")
                "logout" -> tr("退出当前账号并停用本设备的业务通知。", "Sign out and disable business notifications for this device.")
                else -> tr("服务器会验证权限，历史记录按现有规则保留。", "The server checks permissions. Existing history follows the retention rules.")
            }
            // While this editor is submitting, outside dismissal does nothing and both buttons are
            // disabled. Confirm hands the editor to the three-argument runEditorAction through
            // dispatch.
            AlertDialog(onDismissRequest = { if (submittingEditor !== current && editor == current) editor = null }, confirmButton = { TextButton(onClick = { dispatch { runEditorAction(current, repository, editorState) } }, enabled = submittingEditor !== current, content = confirmButtonText) }, dismissButton = { TextButton(onClick = { if (editor == current) editor = null }, enabled = submittingEditor !== current) { Text(tr("取消", "Cancel")) } }, title = { Text(title) }, text = { Text(body) })
        }
    }
}

// Joins the child form's delete button to requestChildDeletion: with write access the child goes
// to the password dialog, otherwise the reason is shown as a notice.
private fun childDeleteAction(current: Editor, state: ParentState, onSensitiveChild: (JSONObject?) -> Unit, onNotice: (String) -> Unit) {
    // The two throwaway states receive the results of requestChildDeletion.
    val pendingDeletion = mutableStateOf<JSONObject?>(null)
    val message = mutableStateOf<String?>(null)
    requestChildDeletion(current, mutableStateOf(state), pendingDeletion, message)
    // With write access the pending child goes to onSensitiveChild, which opens the secret dialog
    // in ParentApp. Without it, pendingDeletion stays null and the message is shown instead.
    if (state.canWrite) onSensitiveChild(pendingDeletion.value)
    message.value?.let(onNotice)
}

// Birth year and grade are part of the form's callback, but saveChild does not take them.
@Suppress("UNUSED_PARAMETER")
private fun childFormSubmit(
    dispatch: (suspend () -> Unit) -> Unit,
    current: Editor,
    repository: ParentRepository,
    pendingSyncNotice: String,
    editorState: MutableState<Editor?>,
    onNotice: (String) -> Unit,
    name: String,
    birthYear: Int?,
    grade: String?,
    avatarKey: String?,
    photo: Uri?,
    crop: ImageCrop?,
) {
    // Everything runs inside dispatch, so a failed save is reported against this editor.
    dispatch {
        // saveChild leaves the pending-sync notice here after a profile edit that is saved locally.
        val notice = mutableStateOf("")
        // saveChild receives the name, avatar key, photo and crop, plus the editor state it uses
        // to close the form.
        saveChild(current, repository, name, avatarKey, photo, crop, pendingSyncNotice, notice, editorState)
        // The notice is shown only when saveChild left a non-empty text in it.
        notice.value.takeIf { it.isNotEmpty() }?.let(onNotice)
    }
}

// Switches the edited task between active and inactive.
private fun toggleTaskActive(
    current: Editor,
    dispatch: (suspend () -> Unit) -> Unit,
    repository: ParentRepository,
    editorState: MutableState<Editor?>,
) {
    // An editor without a task value, such as a new task, has nothing to toggle, so nothing is
    // dispatched.
    val task = current.value ?: return
    dispatch {
        // A missing isActive counts as true, so such a task is set inactive.
        repository.setTaskActive(task, !task.optBoolean("isActive", true))
        // The editor closes only if it is still the open one when the call returns.
        if (editorState.value === current) editorState.value = null
    }
}

// The child and push scope are read at tap time, so the save checks them against the state when
// it runs.
private fun taskFormSubmit(
    selectedChildIdState: MutableState<String?>,
    repository: ParentRepository,
    dispatch: (suspend () -> Unit) -> Unit,
    current: Editor,
    editorState: MutableState<Editor?>,
    title: String,
    detail: String,
    rewardMinutes: Int,
    reviewMode: String,
    repeatType: String,
    repeatDays: List<Int>,
    evidenceRequired: Boolean,
    options: JSONObject,
) {
    // With no child selected the save is dropped before anything is dispatched.
    val childId = selectedChildIdState.value ?: return
    // The push scope is read here, before dispatch, and passed along with the form values.
    val draftScope = repository.pushScope
    dispatch {
        saveTaskIfUnchanged(options, current, repository, childId, draftScope, title, detail, rewardMinutes, reviewMode, repeatType, repeatDays, evidenceRequired, selectedChildIdState, editorState)
    }
}

// The reward save reports its operation key through a state; this hands each key to onOperation.
private fun operationKeySink(onOperation: (String) -> Unit) = object : MutableState<Pair<Editor, String>?> {
    // The setter forwards every non-null pair's key to onOperation. Setting null only stores it.
    override var value: Pair<Editor, String>? = null
        set(next) {
            field = next
            next?.let { onOperation(it.second) }
        }
    // component1 and component2 let this object be destructured like a state made by
    // mutableStateOf.
    override fun component1() = value
    override fun component2(): (Pair<Editor, String>?) -> Unit = { value = it }
}

// A null artwork keeps the plan's current cover.
private fun rewardFormSubmit(
    selectedChildIdState: MutableState<String?>,
    dispatch: (suspend () -> Unit) -> Unit,
    current: Editor,
    repository: ParentRepository,
    onOperation: (String) -> Unit,
    editorState: MutableState<Editor?>,
    title: String,
    note: String,
    period: String,
    nextPeriod: Boolean,
    enabled: Boolean,
    artwork: String?,
    photo: Uri?,
    crop: ImageCrop?,
) {
    // Without a selected child the reward save is not dispatched.
    val childId = selectedChildIdState.value ?: return
    dispatch {
        // operationKeySink reports the save's operation key to ParentApp, which then tracks the
        // phase for this editor.
        saveRewardPlanAndUpload(current, childId, period, nextPeriod, repository, title, note, enabled, artwork, photo, crop, operationKeySink(onOperation), editorState)
    }
}

private fun goalFormSubmit(
    selectedChildIdState: MutableState<String?>,
    dispatch: (suspend () -> Unit) -> Unit,
    repository: ParentRepository,
    current: Editor,
    editorState: MutableState<Editor?>,
    goalType: String,
    target: Int,
    mode: GrowthGoalStart,
) {
    // Without a selected child the goal save is not dispatched.
    val childId = selectedChildIdState.value ?: return
    dispatch { saveGrowthGoalAndClear(repository, childId, goalType, target, mode, current, editorState) }
}

// Minutes the completion recorded, read with its review from the state or, failing that, the
// review the editor holds.
private fun completionRewardMinutes(state: ParentState, completion: JSONObject, review: JSONObject?): Int =
    EvidencePolicy.recordedMinutes(
        completion,
        state.reviews.firstOrNull { it.s("completionId") == completion.s("completionId") } ?: review
    )

// Starts a coroutine for an action of the parent app screen.
private typealias LaunchAction = (suspend CoroutineScope.() -> Unit) -> Unit

// Closes the editor dialog, but only when it is still the one being shown.
private fun closeEditorIfActive(editor: Editor, activeEditor: MutableState<Editor?>) {
    // Equality, not identity, decides here, as in EditorSheet's close callbacks.
    if (activeEditor.value == editor) {
        activeEditor.value = null
    }
}

/**
 * Launches save with the values in the launcher's coroutine scope.
 */
private fun saveEditorValues(
    launch: LaunchAction,
    values: List<*>,
    save: suspend CoroutineScope.(List<*>) -> Unit,
) {
    launch { save(values) }
}

// Asks for confirmation before deleting, or explains why deleting is not allowed.
private fun requestChildDeletion(
    editor: Editor,
    parentState: State<ParentState>,
    pendingDeletion: MutableState<JSONObject?>,
    message: MutableState<String?>,
) {
    // With write access the editor's value becomes the pending deletion, and it may be null.
    // Without write access one of two fixed messages is set: one for an offline snapshot and one
    // for every other case.
    if (parentState.value.canWrite) {
        pendingDeletion.value = editor.value
    } else {
        message.value = if (parentState.value.isOfflineSnapshot) {
            "\u8bf7\u8054\u7f51\u540e\u9a8c\u8bc1\u5e76\u5220\u9664\u5b69\u5b50"
        } else {
            "\u5f53\u524d\u5bb6\u5ead\u6743\u76ca\u4e0d\u652f\u6301\u6b64\u64cd\u4f5c\uff0c\u8bf7\u67e5\u770b\u5bb6\u5ead\u6743\u76ca"
        }
    }
}

// The number and the second text are part of the callback but are not needed here.
@Suppress("UNUSED_PARAMETER")
private fun saveProfile(
    launch: LaunchAction,
    name: String,
    number: Int?,
    text: String?,
    imagePath: String?,
    imageUri: Uri?,
    crop: ImageCrop?,
    save: suspend CoroutineScope.(String, String?, Uri?, ImageCrop?) -> Unit,
) {
    // The number and second text are dropped before save is called.
    launch { save(name, imagePath, imageUri, crop) }
}

private fun submitEditorValue(
    editor: Editor,
    launch: LaunchAction,
    submit: suspend CoroutineScope.(JSONObject) -> Unit,
) {
    // An editor without a value launches nothing.
    val value = editor.value
    if (value != null) {
        launch { submit(value) }
    }
}

private fun saveTask(
    selectedChildId: MutableState<String?>,
    repository: ParentRepository,
    launch: LaunchAction,
    title: String,
    detail: String,
    points: Int,
    mode: String,
    repeat: String,
    days: List<*>,
    flag: Boolean,
    options: JSONObject,
    save: suspend CoroutineScope.(
        childId: String,
        pushScope: PushScope?,
        title: String,
        detail: String,
        points: Int,
        mode: String,
        repeat: String,
        days: List<*>,
        flag: Boolean,
        options: JSONObject,
    ) -> Unit,
) {
    // Nothing is launched without a selected child.
    val childId = selectedChildId.value
    if (childId != null) {
        // The push scope is read when the save is requested, not when the coroutine runs.
        val pushScope = repository.pushScope
        launch { save(childId, pushScope, title, detail, points, mode, repeat, days, flag, options) }
    }
}

private fun saveReward(
    selectedChildId: MutableState<String?>,
    launch: LaunchAction,
    period: String,
    title: String,
    note: String,
    firstFlag: Boolean,
    secondFlag: Boolean,
    imagePath: String?,
    imageUri: Uri?,
    crop: ImageCrop?,
    save: suspend CoroutineScope.(
        childId: String,
        period: String,
        secondFlag: Boolean,
        title: String,
        note: String,
        firstFlag: Boolean,
        imagePath: String?,
        imageUri: Uri?,
        crop: ImageCrop?,
    ) -> Unit,
) {
    // Nothing is launched without a selected child.
    val childId = selectedChildId.value
    if (childId != null) {
        // save receives secondFlag right after period, ahead of title, note and firstFlag, not in
        // this function's parameter order.
        launch { save(childId, period, secondFlag, title, note, firstFlag, imagePath, imageUri, crop) }
    }
}

private fun saveGrowthGoal(
    selectedChildId: MutableState<String?>,
    launch: LaunchAction,
    type: String,
    target: Int,
    mode: GrowthGoalStart,
    save: suspend CoroutineScope.(childId: String, type: String, target: Int, mode: GrowthGoalStart) -> Unit,
) {
    // Nothing is launched without a selected child.
    val childId = selectedChildId.value
    if (childId != null) {
        launch { save(childId, type, target, mode) }
    }
}

private fun changePassword(
    launch: LaunchAction,
    currentPassword: String,
    newPassword: String,
    change: suspend CoroutineScope.(String, String) -> Unit,
) {
    // Both passwords are passed through unchanged.
    launch { change(currentPassword, newPassword) }
}

private fun resolveDecision(
    launch: LaunchAction,
    decision: String,
    reason: String,
    resolve: suspend CoroutineScope.(String, String) -> Unit,
) {
    // The decision and reason are passed in that order.
    launch { resolve(decision, reason) }
}

private fun runEditorAction(launch: LaunchAction, action: suspend CoroutineScope.() -> Unit) {
    // Hands the action straight to the launcher.
    launch(action)
}

// Closes the editor unless it is still saving.
private fun closeEditorIfIdle(
    editor: Editor,
    savingEditor: MutableState<Editor?>,
    activeEditor: MutableState<Editor?>,
) {
    // The editor closes only when it is both not saving and still the active one.
    if (savingEditor.value != editor && activeEditor.value == editor) {
        activeEditor.value = null
    }
}

@Composable
private fun EditorConfirmButton(
    editor: Editor,
    launch: LaunchAction,
    repository: ParentRepository,
    savingEditor: MutableState<Editor?>,
    confirm: suspend CoroutineScope.() -> Unit,
    label: @Composable RowScope.() -> Unit,
) {
    // The button is disabled while this editor is the one saving.
    val enabled = savingEditor.value != editor
    // The click lambda is remembered on launch, editor and repository only, so a new confirm alone
    // does not replace the lambda that was first remembered.
    val onClick = remember(launch, editor, repository) {
        { launch(confirm) }
    }
    TextButton(onClick = onClick, enabled = enabled, content = label)
}

private fun selectEntry(
    key: String,
    selectedKey: MutableState<String?>,
    selectedValue: MutableState<String?>,
    next: String,
) {
    // The key is written before the value.
    selectedKey.value = key
    selectedValue.value = next
}

private fun highlightEntry(key: String, highlightedKey: MutableState<String?>) {
    // Overwrites any previously highlighted key.
    highlightedKey.value = key
}

private fun submitObject(
    launch: LaunchAction,
    value: JSONObject,
    submit: suspend CoroutineScope.(JSONObject) -> Unit,
) {
    // Launches submit with the given object.
    launch { submit(value) }
}

@Composable
private fun RevocationMessage(message: String, parentState: State<ParentState>) {
    // When the installation needs a reset, a reinitialise notice is added after a blank line.
    // Otherwise nothing is added.
    val resetNotice = if (parentState.value.revocationNeedsInstallationReset) {
        "\n\n" + tr(
            "\u6b64\u5b89\u88c5\u5df2\u5931\u6548\u3002\u786e\u8ba4\u540e\u4f1a\u91cd\u65b0\u521d\u59cb\u5316\u672c\u673a\u5b89\u88c5\uff0c\u60a8\u9700\u8981\u91cd\u65b0\u767b\u5f55\u5e76\u7ed1\u5b9a\u5bb6\u957f\u8bbe\u5907\u3002",
            "This installation is no longer valid. Acknowledge to reinitialize it, then sign in and bind this parent device again.",
        )
    } else {
        ""
    }
    Text(message + resetNotice)
}

/**
 * Hands the acknowledgement straight to the launcher.
 */
private fun acknowledgeRevocation(launch: LaunchAction, acknowledge: suspend CoroutineScope.() -> Unit) {
    launch(acknowledge)
}
