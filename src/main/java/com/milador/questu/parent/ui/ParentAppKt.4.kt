package com.milador.questu.parent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.milador.questu.parent.data.ParentRepository
import com.milador.questu.parent.data.ParentState
import org.json.JSONObject

@Composable
private fun ColumnScope.taskSheetBody(
    state: State<ParentState>,
    editorState: MutableState<Editor>,
    onRequest: (suspend () -> Unit) -> Unit,
    repository: ParentRepository,
    title: String,
    startTheater: () -> Unit,
    onBack: () -> Unit,
    startCleaning: () -> Unit
) {
    val current = state.value
    Settings(current, title, onBack, startCleaning, repository, onRequest, { setEditor(editorState, Editor(it)) }, { kind, payload -> setEditor(editorState, Editor(kind, payload)) }, startTheater, { setEditor(editorState, Editor("join")) })
    // Disabled while a request is running so taps cannot queue duplicate task requests.
    TextButton(onClick = { onRequest { repository.requestTask() } }, enabled = !current.busy) { Text("正式登入") }
}
private fun updateText(value: String, text: MutableState<String>) = setText(text, value)

private fun confirmSelection(codeState: MutableState<String>, onRequest: (suspend () -> Unit) -> Unit, repository: ParentRepository, itemIds: List<String>, rewardStars: Int?) {
    // A null code from readText means nothing is submitted and onRequest is never called.
    readText(codeState)?.let { code -> onRequest { repository.submitSelection(code, itemIds, rewardStars) } }
}

private fun confirmIndex(codeState: MutableState<String>, onRequest: (suspend () -> Unit) -> Unit, repository: ParentRepository, index: Int) {
    // Same rule as confirmSelection: no code, no request.
    readText(codeState)?.let { code -> onRequest { repository.submitIndex(code, index) } }
}

@Composable
private fun ColumnScope.bindParentSection(state: State<ParentState>, editorState: MutableState<Editor>, onRequest: (suspend () -> Unit) -> Unit, repository: ParentRepository) {
    // Same busy guard as the task request, read fresh from state on each recomposition.
    Primary(tr("绑定为家长设备", "Bind parent device"), !parentStateOf(state).busy) { onRequest { repository.bindParent() } }
    // Existing parent devices whose replacement frees the caller's quota
    parentStateOf(state).devices.filter { it.s("deviceRole") == "PARENT" && it.optBoolean("replacesCallerQuota") }.forEach { device ->
        TextButton(onClick = { setEditor(editorState, Editor("replaceDevice", device)) }) { Text(tr("替换已有设备：", "Replace device: ") + deviceName(device)) }
    }
}

private fun onCompletionDecision(
    onRequest: (suspend () -> Unit) -> Unit,
    repository: ParentRepository,
    editorState: MutableState<Editor>,
    completion: JSONObject,
    decision: String
) {
    // Only "APPROVED" goes straight to the repository. Any other decision string, including
    // unexpected ones, opens the reject editor and sends nothing until that editor acts.
    if (decision == "APPROVED") onRequest { repository.review(completion, decision) }
    else setEditor(editorState, Editor("reject", completion))
}

@Composable
private fun expiryAccessContent(
    state: State<ParentState>,
    repository: ParentRepository,
    onRequest: (suspend () -> Unit) -> Unit,
    @Suppress("UNUSED_PARAMETER") parentCode: String
) {
    ExpiryAccessSheet(parentStateOf(state), repository, onRequest)
}

@Composable
private fun quickReviewContent(
    state: State<ParentState>,
    repository: ParentRepository,
    onRequest: (suspend () -> Unit) -> Unit,
    codeState: MutableState<String>,
    reviewLocked: MutableState<Boolean>,
    editorState: MutableState<Editor>,
    @Suppress("UNUSED_PARAMETER") previewHeight: Unit
) {
    QuickParentReviewSheet(
        state = parentStateOf(state),
        parentCode = readText(codeState),
        repository = repository,
        onRequest = onRequest,
        onDismiss = { setBusy(reviewLocked, false) },
        onDecision = { completion, decision -> onQuickReviewDecision(onRequest, repository, editorState, completion, decision) }
    )
}

private fun onQuickReviewDecision(
    onRequest: (suspend () -> Unit) -> Unit,
    repository: ParentRepository,
    editorState: MutableState<Editor>,
    completion: JSONObject,
    decision: String
) {
    // Same split as onCompletionDecision, but approval here goes through approve() rather than
    // review() with the decision.
    if (decision == "APPROVED") onRequest { repository.approve(completion) }
    else setEditor(editorState, Editor("reject", completion))
}
