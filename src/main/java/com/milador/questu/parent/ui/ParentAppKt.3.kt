package com.milador.questu.parent.ui

import androidx.compose.foundation.ClickableKt
import androidx.compose.foundation.ScrollKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.BoxScopeInstance
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.PaddingKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.platform.TestTagKt
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnitKt
import com.milador.questu.parent.data.ParentRepository
import com.milador.questu.parent.data.ParentState
import org.json.JSONObject

private fun updateReceivedCode(value: String, state: MutableState<String>): Unit {
    setReceivedCode(state, value)
    return Unit
}

private fun updateTextInput(value: String, state: MutableState<String>): Unit {
    setTextInput(state, value)
    return Unit
}

private fun launchWithName(launch: (Any) -> Unit, repository: ParentRepository, name: String): Unit {
    launch(NamedRepositoryTask(repository, name, null))
    return Unit
}

// Accepts the entered invitation and stores the trimmed code; a failure is handed on as an error task.
private fun acceptInvitation(
    scope: ColumnScope,
    repository: ParentRepository,
    codeState: MutableState<String>,
    receivedState: MutableState<String>,
    launch: (Any) -> Unit
): Unit {
    var result: Any
    try {
        // The repository gets the code exactly as typed; only the stored copy below is trimmed, so
        // " AB12 " is sent with its spaces and stored as "AB12".
        repository.receiveInvitation(invitationCode(codeState))
        // Runs only if receiveInvitation returned without throwing, so a rejected code never
        // replaces the stored one.
        setReceivedCode(receivedState, invitationCode(codeState).trim().toString())
        result = Unit
    } catch (e: Throwable) {
        result = e
    }
    val e = result as? Throwable
    if (e != null) {
        launch(ErrorTask(e, null))
    }
    return Unit
}

private fun launchRepositoryAction(launch: (Any) -> Unit, repository: ParentRepository): Unit {
    launch(RepositoryTask(repository, null))
    return Unit
}

// Content of the shown tab. Overview, tasks and entertainment get their full screens only on a bound,
// unblocked device; everything else falls back to a scrolling column of notices and review or growth content.
private fun TabContent(
    bound: Boolean,
    blocked: Boolean,
    launch: (Any) -> Unit,
    repository: ParentRepository,
    uiState: State<ParentState>,
    selectedState: MutableState<String>,
    overviewSelectionState: MutableState<String>,
    editorState: MutableState<Editor>,
    openedState: MutableState<Boolean>,
    noticeState: MutableState<String>,
    shownTab: String,
    composer: Composer,
    flags: Int
): Unit {
    var flags = flags
    ComposerKt.sourceInformation(composer, "CN(shownTab):ParentApp.kt#7u0m5h")
    // Bits 2 and 4 of flags say whether shownTab changed. When the caller left both clear, the
    // composer is asked, and 4 (changed) or 2 (unchanged) is set.
    if ((flags and 6) == 0) {
        flags = flags or (if (composer.changed(shownTab)) 4 else 2)
    }
    // The body runs unless the masked bits read exactly 18, the unchanged pattern; otherwise the
    // else branch skips to the group end and the earlier output stays on screen.
    if (composer.shouldExecute((flags and 0x13) != 18, flags and 1)) {
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                366614741, flags, -1,
                "com.milador.questu.parent.ui.ParentApp.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ParentApp.kt:187)"
            )
        }
        val isOverview = shownTab == "overview"
        var syncedText = "\u2014"
        // Each full screen needs a bound, unblocked device. An overview, tasks or entertainment
        // tab on an unbound or blocked device falls to the last branch, where neither review nor
        // growth matches, so only the notices and the spacer appear.
        if (isOverview && bound && !blocked) {
            composer.startReplaceGroup(-281929781)
            ComposerKt.sourceInformation(composer, "190@11692L109,192@11918L1092")
            val offlineText = QuestThemeKt.tr(
                "\u5f53\u524d\u4e3a\u79bb\u7ebf\u8d44\u6599\u3002\u8054\u7f51\u5237\u65b0\u540e\u518d\u63d0\u4ea4\u4e1a\u52a1\u64cd\u4f5c\u3002\u4e0a\u6b21\u540c\u6b65\uff1a",
                "Offline snapshot. Refresh online before submitting changes. Last synced: ",
                composer,
                54
            )
            val lastSyncedAt = parentState(uiState).lastSyncedAt
            if (lastSyncedAt != null) {
                val formatted = QuestThemeKt.shortDate(lastSyncedAt)
                if (formatted != null) {
                    syncedText = formatted
                }
            }
            // The prefix plus the short date, or an em dash when there is no sync time or it
            // cannot be formatted; it is built on every pass but used only by the notice click.
            val offlineMessage = offlineText + syncedText
            val modifier = TestTagKt.testTag(
                SizeKt.fillMaxSize(Modifier),
                "parent.overviewArea"
            )
            ComposerKt.sourceInformationMarkerStart(
                composer, 1042775818,
                "CC(Box)N(modifier,contentAlignment,propagateMinConstraints,content)71@3424L131:Box.kt#2w3rfo"
            )
            val policy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
            ComposerKt.sourceInformationMarkerStart(
                composer, -1159599143,
                "CC(Layout)P(!1,2)80@3267L27,83@3433L360:Layout.kt#80mrfh"
            )
            val hashCode = ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0).hashCode()
            val currentCompositionLocalMap = composer.currentCompositionLocalMap
            val modifier1 = ComposedModifierKt.materializeModifier(composer, modifier)
            val constructor = ComposeUiNode.Constructor
            ComposerKt.sourceInformationMarkerStart(
                composer, -553112988,
                "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp"
            )
            if (composer.applier !is Applier<*>) {
                ComposablesKt.invalidApplier()
            }
            // Creates the layout node on first insertion and reuses the existing one on later
            // passes; each start must be matched by endNode.
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val composer1 = Updater.constructor(composer)
            Updater.set(composer1, policy, ComposeUiNode.SetMeasurePolicy)
            Updater.set(composer1, currentCompositionLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
            val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
            // The key hash is written to the node only on insertion or when it differs from the
            // remembered one, so an unchanged node gets no redundant update.
            if (composer1.inserting || composer1.rememberedValue() != hashCode) {
                composer1.updateRememberedValue(hashCode)
                composer1.apply(hashCode, setCompositeKeyHash)
            }
            Updater.set(composer1, modifier1, ComposeUiNode.SetModifier)
            ComposerKt.sourceInformationMarkerStart(composer, 1833054614, "C72@3469L9:Box.kt#2w3rfo")
            val scope = BoxScopeInstance
            ComposerKt.sourceInformationMarkerStart(
                composer, 1017718508,
                "C193@12038L12,193@12051L28,194@12139L26,194@12166L33,193@12015L273:ParentApp.kt#7u0m5h"
            )
            val current = parentState(uiState)
            val selected = selectedKey(selectedState)
            ComposerKt.sourceInformationMarkerStart(composer, 1972492066, "CC(remember):ParentApp.kt#9igjgp")
            // Remembered without keys: the lambda is built on the first composition and keeps the
            // state holder it captured then, even if a different holder is passed later. The other
            // keyless callbacks below follow the same rule.
            var selectCallback = composer.rememberedValue()
            if (selectCallback == Composer.Empty) {
                selectCallback = { it: String ->
                    setOverviewSelection(overviewSelectionState, it)
                    Unit
                }
                composer.updateRememberedValue(selectCallback)
            }
            val onSelect = selectCallback as (String) -> Unit
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerStart(composer, 1972492498, "CC(remember):ParentApp.kt#9igjgp")
            var addChildCallback = composer.rememberedValue()
            if (addChildCallback == Composer.Empty) {
                addChildCallback = {
                    setEditor(editorState, Editor("child"))
                    Unit
                }
                composer.updateRememberedValue(addChildCallback)
            }
            val onAddChild = addChildCallback as () -> Unit
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerStart(composer, 1972495312, "CC(remember):ParentApp.kt#9igjgp")
            var openCallback = composer.rememberedValue()
            if (openCallback == Composer.Empty) {
                openCallback = {
                    setOpened(openedState, true)
                    Unit
                }
                composer.updateRememberedValue(openCallback)
            }
            val onOpen = openCallback as () -> Unit
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerStart(composer, 1972496183, "CC(remember):ParentApp.kt#9igjgp")
            var fulfillCallback = composer.rememberedValue()
            if (fulfillCallback == Composer.Empty) {
                fulfillCallback = { it: JSONObject ->
                    setEditor(editorState, Editor("fulfill", it))
                    Unit
                }
                composer.updateRememberedValue(fulfillCallback)
            }
            val onFulfill = fulfillCallback as (JSONObject) -> Unit
            ComposerKt.sourceInformationMarkerEnd(composer)
            val modifier2 = SizeKt.fillMaxSize(Modifier)
            // The overview is padded at the bottom by the same 24 dp that the offline strip is
            // tall, so the strip never covers it; this padding is applied even when no strip is
            // shown.
            val noticeHeight = 24f
            val modifier3 = PaddingKt.padding(modifier2, bottom = Dp(noticeHeight))
            val overviewFlags = ParentState.`$stable` or 0x6d80d80
            val noticeMessage = offlineMessage
            ParentOverviewKt.Overview(
                current, selected, onSelect, onAddChild, repository, launch, onOpen, onFulfill,
                modifier3, composer, overviewFlags, 0
            )
            // The strip appears only for an offline snapshot; the message above is built
            // regardless.
            if (parentState(uiState).isOfflineSnapshot) {
                composer.startReplaceGroup(1972506291)
                ComposerKt.sourceInformation(composer, "198@12624L115,197@12467L509")
                // Aligned to the bottom of the surrounding box and sized to the 24 dp reserved by
                // the overview's bottom padding.
                val modifier4 = TestTagKt.testTag(
                    SizeKt.height(
                        SizeKt.fillMaxWidth(with(scope) { Modifier.align(Alignment.BottomCenter) }),
                        Dp(noticeHeight)
                    ),
                    "overview.offlineNotice"
                )
                ComposerKt.sourceInformationMarkerStart(composer, 1972510921, "CC(remember):ParentApp.kt#9igjgp")
                // The click handler is rebuilt whenever the message changes, so a click reports
                // the current sync time, not the one from the first composition.
                val changed = composer.changed(noticeMessage)
                var noticeCallback = composer.rememberedValue()
                if (changed || noticeCallback == Composer.Empty) {
                    noticeCallback = { onOfflineNoticeClick(noticeMessage, noticeState) }
                    composer.updateRememberedValue(noticeCallback)
                }
                val onNoticeClick = noticeCallback as () -> Unit
                ComposerKt.sourceInformationMarkerEnd(composer)
                val modifier5 = ClickableKt.clickable(modifier4, onClick = onNoticeClick)
                val center = Alignment.Center
                ComposerKt.sourceInformationMarkerStart(
                    composer, 1042775818,
                    "CC(Box)N(modifier,contentAlignment,propagateMinConstraints,content)71@3424L131:Box.kt#2w3rfo"
                )
                val policy1 = BoxKt.maybeCachedBoxMeasurePolicy(center, false)
                ComposerKt.sourceInformationMarkerStart(
                    composer, -1159599143,
                    "CC(Layout)P(!1,2)80@3267L27,83@3433L360:Layout.kt#80mrfh"
                )
                val hashCode1 = ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0).hashCode()
                val currentCompositionLocalMap1 = composer.currentCompositionLocalMap
                val modifier6 = ComposedModifierKt.materializeModifier(composer, modifier5)
                val constructor1 = ComposeUiNode.Constructor
                ComposerKt.sourceInformationMarkerStart(
                    composer, -553112988,
                    "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp"
                )
                if (composer.applier !is Applier<*>) {
                    ComposablesKt.invalidApplier()
                }
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(constructor1)
                } else {
                    composer.useNode()
                }
                val composer2 = Updater.constructor(composer)
                Updater.set(composer2, policy1, ComposeUiNode.SetMeasurePolicy)
                Updater.set(composer2, currentCompositionLocalMap1, ComposeUiNode.SetResolvedCompositionLocals)
                val setCompositeKeyHash1 = ComposeUiNode.SetCompositeKeyHash
                if (composer2.inserting || composer2.rememberedValue() != hashCode1) {
                    composer2.updateRememberedValue(hashCode1)
                    composer2.apply(hashCode1, setCompositeKeyHash1)
                }
                Updater.set(composer2, modifier6, ComposeUiNode.SetModifier)
                ComposerKt.sourceInformationMarkerStart(composer, 1833054614, "C72@3469L9:Box.kt#2w3rfo")
                val scope1 = BoxScopeInstance
                ComposerKt.sourceInformationMarkerStart(
                    composer, -720147562,
                    "C201@12825L60,201@12820L118:ParentApp.kt#7u0m5h"
                )
                val noticeText = QuestThemeKt.tr(
                    "\u79bb\u7ebf\u8d44\u6599 \u00b7 \u8054\u7f51\u540e\u5237\u65b0",
                    "Offline snapshot \u00b7 refresh when online",
                    composer,
                    54
                )
                val sp = TextUnitKt.getSp(11)
                TextKt.Text(
                    noticeText, null, QuestThemeKt.fieldLabel, null, sp, null, null, null, 0L, null,
                    null, 0L, 0, false, 1, 0, null, null, composer, 24576, 24576, 245738
                )
                ComposerKt.sourceInformationMarkerEnd(composer)
                ComposerKt.sourceInformationMarkerEnd(composer)
                composer.endNode()
                ComposerKt.sourceInformationMarkerEnd(composer)
                ComposerKt.sourceInformationMarkerEnd(composer)
                ComposerKt.sourceInformationMarkerEnd(composer)
            } else {
                // An empty group in this branch keeps the start and end calls balanced, so the
                // endReplaceGroup below matches either way.
                composer.startReplaceGroup(1005768844)
            }
            composer.endReplaceGroup()
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            composer.endNode()
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            composer.endReplaceGroup()
        } else if (shownTab == "tasks" && bound && !blocked) {
            composer.startReplaceGroup(-280311457)
            ComposerKt.sourceInformation(
                composer,
                "205@13160L27,205@13188L32,205@13221L30,206@13289L92,207@13419L86,205@13140L366"
            )
            val current = parentState(uiState)
            val selected = selectedKey(selectedState)
            ComposerKt.sourceInformationMarkerStart(composer, 129506352, "CC(remember):ParentApp.kt#9igjgp")
            var newTaskCallback = composer.rememberedValue()
            if (newTaskCallback == Composer.Empty) {
                newTaskCallback = {
                    setEditor(editorState, Editor("task"))
                    Unit
                }
                composer.updateRememberedValue(newTaskCallback)
            }
            val onNewTask = newTaskCallback as () -> Unit
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerStart(composer, 129507253, "CC(remember):ParentApp.kt#9igjgp")
            var templatesCallback = composer.rememberedValue()
            if (templatesCallback == Composer.Empty) {
                templatesCallback = {
                    setEditor(editorState, Editor("templates"))
                    Unit
                }
                composer.updateRememberedValue(templatesCallback)
            }
            val onTemplates = templatesCallback as () -> Unit
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerStart(composer, 129508307, "CC(remember):ParentApp.kt#9igjgp")
            var editTaskCallback = composer.rememberedValue()
            if (editTaskCallback == Composer.Empty) {
                editTaskCallback = { it: JSONObject ->
                    setEditor(editorState, Editor("task", it))
                    Unit
                }
                composer.updateRememberedValue(editTaskCallback)
            }
            val onEditTask = editTaskCallback as (JSONObject) -> Unit
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerStart(composer, 129510545, "CC(remember):ParentApp.kt#9igjgp")
            // Rebuilt when launch or the repository instance changes, because both are captured;
            // the editor callbacks above capture only state holders and are built once.
            val listChanged = composer.changed(launch) or composer.changedInstance(repository)
            var listCallback = composer.rememberedValue()
            if (listChanged || listCallback == Composer.Empty) {
                listCallback = { list: List<*>, index: Int ->
                    handleTaskList(selectedState, launch, repository, list, index)
                }
                composer.updateRememberedValue(listCallback)
            }
            val onTaskList = listCallback as (List<*>, Int) -> Unit
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerStart(composer, 129514699, "CC(remember):ParentApp.kt#9igjgp")
            val indexChanged = composer.changed(launch) or composer.changedInstance(repository)
            var indexCallback = composer.rememberedValue()
            if (indexChanged || indexCallback == Composer.Empty) {
                indexCallback = { index: Int ->
                    handleTaskIndex(selectedState, launch, repository, index)
                }
                composer.updateRememberedValue(indexCallback)
            }
            val onTaskIndex = indexCallback as (Int) -> Unit
            ComposerKt.sourceInformationMarkerEnd(composer)
            ParentTasksKt.Tasks(
                current, selected, onNewTask, onTemplates, onEditTask, onTaskList, onTaskIndex, composer,
                ParentState.`$stable` or 0x6d80
            )
            composer.endReplaceGroup()
        } else if (shownTab == "entertainment" && bound && !blocked) {
            composer.startReplaceGroup(-279810528)
            ComposerKt.sourceInformation(composer, "")
            val family = parentState(uiState).family
            // The key joins the family id (null when no family is loaded) with the selected key,
            // so switching family or child gives the entertainment screen a new group and the
            // state it remembers starts over instead of carrying across.
            composer.startMovableGroup(
                129522210,
                composer.joinKey(
                    if (family != null) QuestThemeKt.s(family, "familyId") else null,
                    selectedKey(selectedState)
                )
            )
            ComposerKt.sourceInformation(composer, "210@13757L224,212@13982L24,210@13723L284")
            val current = parentState(uiState)
            val selected = selectedKey(selectedState)
            ComposerKt.sourceInformationMarkerStart(composer, 129525653, "CC(remember):ParentApp.kt#9igjgp")
            val changedInstance = composer.changedInstance(repository)
            var updateCallback = composer.rememberedValue()
            if (changedInstance || updateCallback == Composer.Empty) {
                // The task keeps the repository it was built with, so it is replaced only when a
                // different repository instance arrives.
                updateCallback = EntertainmentTask(selectedState, repository, null)
                composer.updateRememberedValue(updateCallback)
            }
            val onUpdate = updateCallback as (Any, Any, Any) -> Unit
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerStart(composer, 129532653, "CC(remember):ParentApp.kt#9igjgp")
            val changedInstance1 = composer.changedInstance(repository)
            var refreshCallback = composer.rememberedValue()
            if (changedInstance1 || refreshCallback == Composer.Empty) {
                refreshCallback = EntertainmentRepositoryTask(repository, null)
                composer.updateRememberedValue(refreshCallback)
            }
            val onRefresh = refreshCallback as (Any) -> Unit
            ComposerKt.sourceInformationMarkerEnd(composer)
            ParentEntertainmentKt.ParentEntertainment(
                current, selected, onUpdate, onRefresh, composer,
                ParentState.`$stable`
            )
            composer.endMovableGroup()
            composer.endReplaceGroup()
        } else {
            composer.startReplaceGroup(-279261983)
            ComposerKt.sourceInformation(composer, "217@14357L21,217@14312L2947")
            // The two Dp values give 15 dp horizontal and 8 dp vertical padding inside the
            // scrolling area. The scroll state is remembered, so the position survives
            // recomposition.
            val modifier = PaddingKt.padding(
                ScrollKt.verticalScroll(
                    SizeKt.fillMaxSize(Modifier),
                    ScrollKt.rememberScrollState(0, composer, 0, 1)
                ),
                Dp(15f), Dp(8f)
            )
            val vertical = Arrangement.spacedBy(Dp(16f))
            ComposerKt.sourceInformationMarkerStart(
                composer, 1341605231,
                "CC(Column)N(modifier,verticalArrangement,horizontalAlignment,content)87@4443L61,88@4509L134:Column.kt#2w3rfo"
            )
            val policy = ColumnKt.columnMeasurePolicy(vertical, Alignment.Start, composer, 6)
            ComposerKt.sourceInformationMarkerStart(
                composer, -1159599143,
                "CC(Layout)P(!1,2)80@3267L27,83@3433L360:Layout.kt#80mrfh"
            )
            val hashCode = ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0).hashCode()
            val currentCompositionLocalMap = composer.currentCompositionLocalMap
            val modifier1 = ComposedModifierKt.materializeModifier(composer, modifier)
            val constructor = ComposeUiNode.Constructor
            ComposerKt.sourceInformationMarkerStart(
                composer, -553112988,
                "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp"
            )
            if (composer.applier !is Applier<*>) {
                ComposablesKt.invalidApplier()
            }
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val composer1 = Updater.constructor(composer)
            Updater.set(composer1, policy, ComposeUiNode.SetMeasurePolicy)
            Updater.set(composer1, currentCompositionLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
            val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
            if (composer1.inserting || composer1.rememberedValue() != hashCode) {
                composer1.updateRememberedValue(hashCode)
                composer1.apply(hashCode, setCompositeKeyHash)
            }
            Updater.set(composer1, modifier1, ComposeUiNode.SetModifier)
            ComposerKt.sourceInformationMarkerStart(composer, 2093002350, "C89@4557L9:Column.kt#2w3rfo")
            val scope = ColumnScopeInstance
            ComposerKt.sourceInformationMarkerStart(composer, -1684261853, "C243@17195L30:ParentApp.kt#7u0m5h")
            if (parentState(uiState).isOfflineSnapshot) {
                composer.startReplaceGroup(-469974516)
                ComposerKt.sourceInformation(composer, "219@14588L33,219@14623L28,219@14580L285")
                val offlineTitle = QuestThemeKt.tr("\u5f53\u524d\u4e3a\u79bb\u7ebf\u8d44\u6599", "Offline snapshot", composer, 54)
                val syncedLabel = QuestThemeKt.tr("\u4e0a\u6b21\u540c\u6b65\uff1a", "Last synced: ", composer, 54)
                val lastSyncedAt = parentState(uiState).lastSyncedAt
                var syncedDate: String? = null
                // The also block stores the formatted date. When lastSyncedAt is null or shortDate
                // returns null, the label reads "Last synced: —".
                if (lastSyncedAt == null || QuestThemeKt.shortDate(lastSyncedAt).also { syncedDate = it } == null) {
                    syncedDate = "\u2014"
                }
                QuestThemeKt.Section(
                    offlineTitle, syncedLabel + syncedDate, 0L, null, 0L, null,
                    ComposableSingletons_ParentAppKt.offlineSnapshotSection, composer,
                    1572864, 60
                )
            } else {
                composer.startReplaceGroup(-1698781293)
            }
            composer.endReplaceGroup()
            // Depends only on binding, not on the tab, so an unbound device shows this section on
            // every tab that reaches this column.
            if (!bound) {
                composer.startReplaceGroup(-1683958240)
                ComposerKt.sourceInformation(composer, "223@14964L41,223@15007L80,223@15089L670,223@14956L803")
                QuestThemeKt.Section(
                    QuestThemeKt.tr(
                        "\u5b8c\u6210\u5bb6\u957f\u8bbe\u5907\u7ed1\u5b9a",
                        "Bind this parent device",
                        composer, 54
                    ),
                    QuestThemeKt.tr(
                        "\u786e\u8ba4\u540e\u4f7f\u7528\u5f53\u524d\u8d26\u53f7\u7684\u5bb6\u5ead\u6743\u9650\uff0c\u4e0d\u4f1a\u521b\u5efa\u5b69\u5b50\u8bbe\u5907\u3002",
                        "Continue with your existing family membership.",
                        composer, 54
                    ),
                    0L, null, 0L, null,
                    ComposableLambdaKt.rememberComposableLambda(
                        -1407285339, true,
                        { columnScope: ColumnScope, contentComposer: Composer, contentFlags: Int ->
                            BindDeviceContent(launch, repository, uiState, editorState, columnScope, contentComposer, contentFlags)
                        },
                        composer, 54
                    ),
                    composer, 1572864, 60
                )
            } else {
                composer.startReplaceGroup(-1698781293)
            }
            composer.endReplaceGroup()
            val entitlement = parentState(uiState).entitlement
            // Only this exact billingState shows the notice; a missing entitlement or a missing
            // key yields null and hides it.
            if ((if (entitlement != null) QuestThemeKt.s(entitlement, "billingState") else null) == "ENTITLEMENT_UNCONFIRMED") {
                composer.startReplaceGroup(-469930954)
                ComposerKt.sourceInformation(composer, "233@15953L50,233@16005L103,233@15945L167")
                QuestThemeKt.Section(
                    QuestThemeKt.tr(
                        "\u5bb6\u5ead\u6743\u76ca\u6b63\u5728\u6838\u5b9e",
                        "Family access needs verification",
                        composer, 54
                    ),
                    QuestThemeKt.tr(
                        "\u4fdd\u7559\u8d44\u6599\u67e5\u770b\uff0c\u8bf7\u8054\u7f51\u5237\u65b0\u540e\u7ee7\u7eed\u53d7\u4fdd\u62a4\u7684\u64cd\u4f5c\u3002",
                        "Your records remain available. Refresh online before protected actions.",
                        composer, 54
                    ),
                    0L, null, 0L, null,
                    ComposableSingletons_ParentAppKt.entitlementSection, composer,
                    1572864, 60
                )
            } else {
                composer.startReplaceGroup(-1698781293)
            }
            composer.endReplaceGroup()
            // Chosen by tab name alone; unlike the three screens above, review and growth need
            // neither a bound nor an unblocked device.
            if (shownTab == "review") {
                composer.startReplaceGroup(-469921924)
                ComposerKt.sourceInformation(composer, "236@16244L165,237@16455L59,238@16560L38,236@16220L397")
                val current = parentState(uiState)
                val selected = selectedKey(selectedState)
                ComposerKt.sourceInformationMarkerStart(composer, -469921388, "CC(remember):ParentApp.kt#9igjgp")
                val reviewChanged = composer.changed(launch) or composer.changedInstance(repository)
                var decisionCallback = composer.rememberedValue()
                if (reviewChanged || decisionCallback == Composer.Empty) {
                    decisionCallback = { item: JSONObject, decision: String ->
                        handleReviewDecision(launch, repository, editorState, item, decision)
                    }
                    composer.updateRememberedValue(decisionCallback)
                }
                val onDecision = decisionCallback as (JSONObject, String) -> Unit
                ComposerKt.sourceInformationMarkerEnd(composer)
                ComposerKt.sourceInformationMarkerStart(composer, -469914742, "CC(remember):ParentApp.kt#9igjgp")
                var completionCallback = composer.rememberedValue()
                if (completionCallback == Composer.Empty) {
                    completionCallback = { completion: JSONObject ->
                        setEditor(editorState, Editor("completion", completion))
                        Unit
                    }
                    composer.updateRememberedValue(completionCallback)
                }
                val onCompletion = completionCallback as (JSONObject) -> Unit
                ComposerKt.sourceInformationMarkerEnd(composer)
                ComposerKt.sourceInformationMarkerStart(composer, -469911403, "CC(remember):ParentApp.kt#9igjgp")
                var revokeCallback = composer.rememberedValue()
                if (revokeCallback == Composer.Empty) {
                    revokeCallback = { it: JSONObject ->
                        setEditor(editorState, Editor("revokeReview", it))
                        Unit
                    }
                    composer.updateRememberedValue(revokeCallback)
                }
                val onRevoke = revokeCallback as (JSONObject) -> Unit
                ComposerKt.sourceInformationMarkerEnd(composer)
                ParentReviewsKt.Reviews(
                    current, selected, onDecision, onCompletion, onRevoke, repository, launch, false,
                    composer, ParentState.`$stable` or 0x6c00, 128
                )
                composer.endReplaceGroup()
            } else if (shownTab == "growth") {
                composer.startReplaceGroup(-469907524)
                ComposerKt.sourceInformation(
                    composer,
                    "239@16709L116,239@16826L125,240@16997L33,240@17032L34,239@16670L397"
                )
                val current = parentState(uiState)
                val selected = selectedKey(selectedState)
                ComposerKt.sourceInformationMarkerStart(composer, -469906557, "CC(remember):ParentApp.kt#9igjgp")
                // Rebuilt when the uiState holder changes; the goal value itself is read from the
                // state at click time, not when the lambda is built.
                val changed = composer.changed(uiState)
                var goalCallback = composer.rememberedValue()
                if (changed || goalCallback == Composer.Empty) {
                    goalCallback = { type: String ->
                        try {
                            // The draft carries the goal type and, as its starting value, the
                            // effective goal for the selected key.
                            val editor = Editor(
                                "goal",
                                JSONObject().put("goalType", type)
                                    .put(
                                        "value",
                                        ParentOverviewKt.effectiveGoal(
                                            parentState(uiState),
                                            selectedKey(selectedState), type
                                        )
                                    )
                            )
                            setEditor(editorState, editor)
                            Unit
                        } catch (thrown: Throwable) {
                            // JSONObject.put declares JSONException; any failure is passed through
                            // rethrow and thrown from the click, not swallowed.
                            throw rethrow<RuntimeException>(thrown)
                        }
                    }
                    composer.updateRememberedValue(goalCallback)
                }
                val onGoal = goalCallback as (String) -> Unit
                ComposerKt.sourceInformationMarkerEnd(composer)
                ComposerKt.sourceInformationMarkerStart(composer, -469902804, "CC(remember):ParentApp.kt#9igjgp")
                var newRewardCallback = composer.rememberedValue()
                if (newRewardCallback == Composer.Empty) {
                    newRewardCallback = { period: String, nextPeriod: Boolean ->
                        try {
                            // A new reward opens as an unsaved draft that records the period type
                            // and whether it targets the next period.
                            setEditor(
                                editorState,
                                Editor(
                                    "reward",
                                    JSONObject().put("_draft", true).put("periodType", period)
                                        .put("_nextPeriod", nextPeriod)
                                )
                            )
                            Unit
                        } catch (thrown: Throwable) {
                            throw rethrow<RuntimeException>(thrown)
                        }
                    }
                    composer.updateRememberedValue(newRewardCallback)
                }
                val onNewReward = newRewardCallback as (String, Boolean) -> Unit
                ComposerKt.sourceInformationMarkerEnd(composer)
                ComposerKt.sourceInformationMarkerStart(composer, -469897424, "CC(remember):ParentApp.kt#9igjgp")
                var rewardCallback = composer.rememberedValue()
                if (rewardCallback == Composer.Empty) {
                    rewardCallback = { it: JSONObject ->
                        setEditor(editorState, Editor("reward", it))
                        Unit
                    }
                    composer.updateRememberedValue(rewardCallback)
                }
                val onReward = rewardCallback as (JSONObject) -> Unit
                ComposerKt.sourceInformationMarkerEnd(composer)
                ComposerKt.sourceInformationMarkerStart(composer, -469896303, "CC(remember):ParentApp.kt#9igjgp")
                var fulfillCallback = composer.rememberedValue()
                if (fulfillCallback == Composer.Empty) {
                    fulfillCallback = { it: JSONObject ->
                        setEditor(editorState, Editor("fulfill", it))
                        Unit
                    }
                    composer.updateRememberedValue(fulfillCallback)
                }
                val onFulfill = fulfillCallback as (JSONObject) -> Unit
                ComposerKt.sourceInformationMarkerEnd(composer)
                ParentGrowthKt.Growth(
                    current, selected, repository, launch, onGoal, onNewReward, onReward, onFulfill,
                    composer, ParentState.`$stable` or 0xdb0000
                )
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(-469893645)
                composer.endReplaceGroup()
            }
            // When a section precedes it, the column ends with 16 dp of spacing, this 12 dp and
            // the 8 dp bottom padding: 36 dp below the last section.
            SpacerKt.Spacer(
                SizeKt.height(Modifier, Dp(12f)),
                composer, 6
            )
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            composer.endNode()
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            composer.endReplaceGroup()
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    } else {
        // Nothing relevant changed, so the whole body is skipped and the UI emitted earlier is
        // kept.
        composer.skipToGroupEnd()
    }
    return Unit
}
