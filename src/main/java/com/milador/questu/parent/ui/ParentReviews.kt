/*
 * Renders the parent's review screens in Compose: pending completions, the review history, the
 * reject-or-retry outcome form and a completion's detail view. All data are JSONObject records
 * read from ParentState, and every decision leaves through a caller's callback (onDecision,
 * submit, onEdit, onRevoke) rather than being sent from here. PendingReviewRow is shared by the
 * review tab and both quick sheets, and it enables its decision buttons only while the state
 * allows writing and the completion's review operation is not blocked. Before a completion reaches
 * the outcome form, reviewOutcomeItem copies it and adds a "_pastRecurring" flag, and
 * ReviewOutcomeForm reads that flag to decide whether it offers retry.
 */
package com.milador.questu.parent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import com.milador.questu.parent.data.EvidencePolicy
import com.milador.questu.parent.data.OperationKey
import com.milador.questu.parent.data.ParentRepository
import com.milador.questu.parent.data.ParentState
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONObject

/**
 * The review tab: the selected child's pending completions (approve, reject or return, details) and,
 * one level down, the review history (details, revoke). Approval goes through onDecision, which sends
 * it at once; any other decision opens the outcome form.
 */
@Composable
fun Reviews(
    state: ParentState,
    childId: String?,
    onDecision: (JSONObject, String) -> Unit,
    onCompletion: (JSONObject) -> Unit,
    onRevoke: (JSONObject) -> Unit,
    repository: ParentRepository,
    launch: (suspend () -> Unit) -> Unit,
) {
    // Keyed on the child, so switching child goes back to the pending list.
    var history by remember(childId) { mutableStateOf(false) }
    // Drawn above whichever view is showing, pending list or history.
    WriteAccessNotice(state)
    if (!history) {
        // Soonest deadline first.
        val pending = pendingCompletions(state, childId).sortedBy { it.s("reviewDeadlineAt") }
        // The subtitle counts the sorted list, so three pending completions give "3 tasks to
        // review". The deadline sort compares the raw strings, so it follows time order only while
        // every value has the same format.
        Section(
            tr("待审核任务", "Pending reviews"),
            if (pending.isEmpty()) tr("目前没有任务需要审核", "No tasks awaiting review") else tr("孩子有 ${pending.size} 项任务等你审核", "${pending.size} tasks to review"),
            icon = "checkmark.seal.fill",
            iconTint = RewardOrange,
            headerTrailing = {
                TextButton(onClick = { history = true }, modifier = Modifier.testTag("review.history")) {
                    // Only flips the local flag, and because that flag is remembered per childId,
                    // picking another child brings back the pending list.
                    Text(tr("审核记录", "Review history"), color = Green, fontSize = 14.sp)
                }
            },
        ) {
            // Approve passes the completion as stored. Reject passes the marked copy from
            // reviewOutcomeItem, so the outcome form can tell whether to offer retry; "REJECTED"
            // here is the starting decision, and the form lets the parent choose the final one.
            pending.forEach { completion ->
                PendingReviewRow(
                    state,
                    completion,
                    approve = { onDecision(completion, "APPROVED") },
                    reject = { onDecision(reviewOutcomeItem(state, completion), "REJECTED") },
                    details = { onCompletion(completion) },
                )
            }
        }
    } else {
        // Lookup table for pairing reviews with their completions; if two completions share an id,
        // the last one wins.
        val completions = state.completions.associateBy { it.s("completionId") }
        // Newest review first; reviews whose completion is not in the snapshot, or belongs to
        // another child, are left out.
        val reviews = state.reviews
            .mapNotNull { review -> completions[review.s("completionId")]?.takeIf { it.s("childId") == childId }?.let { review to it } }
            .sortedByDescending { it.first.s("reviewedAt") }
        // A null subtitle hides the line once at least one review is listed.
        Section(tr("审核记录", "Review history"), if (reviews.isEmpty()) tr("还没有审核记录", "No reviews yet") else null) {
            // The 44 dp minimum height keeps the back row easy to tap even though it holds only an
            // icon and short text.
            Row(
                Modifier.clickable { history = false }.heightIn(min = 44.dp).testTag("review.back"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                GreenBackChevronIcon()
                Text(tr("待审核任务", "Pending reviews"), color = Green, fontSize = 14.sp)
            }
            // Revoke hands over the review record, and Details hands over the completion it
            // belongs to.
            reviews.forEach { (review, completion) ->
                ReviewHistoryRow(state, review, completion, details = { onCompletion(completion) }, revoke = { onRevoke(review) })
            }
        }
    }
}

/**
 * The quick review from the overview: the selected child's pending completions. Approval is sent
 * through submit; rejecting and details open the editor.
 */
@Composable
fun QuickReviewSheet(
    state: ParentState,
    repository: ParentRepository,
    childId: String?,
    submit: (suspend () -> Unit) -> Unit,
    onEdit: (Editor) -> Unit,
    onDismiss: () -> Unit,
) {
    // The leading "Done" action only dismisses; this sheet has no save step of its own.
    TaskSheet(title = tr("待审核任务", "Pending reviews"), dismiss = onDismiss, leading = tr("完成", "Done")) {
        // Same child filter and deadline order as the review tab, so both show the same list in
        // the same order.
        val pending = pendingCompletions(state, childId).sortedBy { it.s("reviewDeadlineAt") }
        // With an empty list, this message is the whole content because the loop below draws
        // nothing.
        if (pending.isEmpty()) Text(tr("目前没有任务需要审核", "No tasks awaiting review"), color = muted, fontSize = 14.sp)
        // Approval runs approveReviewAction inside the caller's submit, which decides how the
        // suspend call is launched. Reject and Details both open the editor, the "reject" one with
        // the marked copy.
        pending.forEach { completion ->
            PendingReviewRow(
                state,
                completion,
                approve = { submit { approveReviewAction(repository, completion) } },
                reject = { onEdit(Editor("reject", reviewOutcomeItem(state, completion))) },
                details = { onEdit(Editor("completion", completion)) },
            )
        }
    }
}

/**
 * The same quick review for every child, deciding through onDecision.
 */
@Composable
fun QuickParentReviewSheet(
    state: ParentState,
    parentCode: String?,
    repository: ParentRepository,
    onRequest: (suspend () -> Unit) -> Unit,
    onDismiss: () -> Unit,
    onDecision: (JSONObject, String) -> Unit,
) {
    TaskSheet(title = tr("待审核任务", "Pending reviews"), dismiss = onDismiss, leading = tr("完成", "Done")) {
        // Reads state.pendingReviews directly, with no child filter, so completions from every
        // child are mixed and sorted by deadline.
        val pending = state.pendingReviews.sortedBy { it.s("reviewDeadlineAt") }
        if (pending.isEmpty()) Text(tr("目前没有任务需要审核", "No tasks awaiting review"), color = muted, fontSize = 14.sp)
        // Passing null for details removes the Details button, leaving Reject and Approve to share
        // the row.
        pending.forEach { completion ->
            PendingReviewRow(
                state,
                completion,
                approve = { onDecision(completion, "APPROVED") },
                reject = { onDecision(reviewOutcomeItem(state, completion), "REJECTED") },
                details = null,
            )
        }
    }
}

/**
 * Rejects a completion or returns it for retry, with a reason. The reason is sent as typed: the
 * repository refuses an empty one with its message.
 */
@Composable
fun ReviewOutcomeForm(
    completion: JSONObject,
    busy: Boolean,
    dismiss: () -> Unit,
    submit: (String, String) -> Unit,
) {
    // optBoolean yields false when the flag is absent, so a completion that never went through
    // reviewOutcomeItem is offered retry.
    val retryAllowed = !completion.optBoolean("_pastRecurring")
    // The order must match the Segmented labels below: index 0 is "Return for retry", index 1 is
    // "Reject".
    val decisions = if (retryAllowed) listOf("RETURNED_FOR_RETRY", "REJECTED") else listOf("REJECTED")
    // Both values are keyed on the completion, so opening the form for a different completion
    // resets the choice to 0 and clears the reason.
    var selected by remember(completion) { mutableIntStateOf(0) }
    var reason by remember(completion) { mutableStateOf("") }
    // The coerceIn guard clamps a stale index to the list, so a selection of 1 against the
    // one-entry list becomes 0, which is "REJECTED".
    TaskSheet(
        title = tr("审核不通过", "Not approved"),
        dismiss = dismiss,
        busy = busy,
        save = { submit(decisions[selected.coerceIn(decisions.indices)], reason) },
        saveTitle = tr("提交", "Submit"),
    ) {
        Text(completionTitle(completion), fontSize = 16.sp, fontWeight = FontWeight.Bold, color = ink)
        if (retryAllowed) {
            // The tapped segment's index is stored as selected and picks from decisions when the
            // form is saved.
            Segmented(listOf(tr("退回重做", "Return for retry"), tr("本次不通过", "Reject")), selected) { selected = it }
        } else {
            // When retry is not allowed, no segment is drawn and the only possible decision is
            // rejection.
            PastRecurringTaskNotice()
        }
        Field(reason, { reason = it }, tr("原因", "Reason"), multiline = true)
    }
}

/**
 * Wraps CompletionDetailContent in a sheet whose only action, "Done", dismisses it.
 */
@Composable
fun CompletionDetailSheet(state: ParentState, completion: JSONObject, repository: ParentRepository, dismiss: () -> Unit) {
    TaskSheet(title = tr("完成详情", "Completion details"), dismiss = dismiss, leading = tr("完成", "Done")) {
        CompletionDetailContent(state = state, completion = completion, repository = repository)
    }
}

/**
 * A completion's facts, its review and its evidence (photo, video or audio).
 */
@Composable
fun CompletionDetailContent(state: ParentState, completion: JSONObject, repository: ParentRepository) {
    // Prefers the review from the state's list and falls back to a "_review" object embedded in
    // the completion; review is null when neither exists.
    val review = state.reviews.firstOrNull { it.s("completionId") == completion.s("completionId") } ?: completion.optJSONObject("_review")
    // The status comes from EvidencePolicy, which receives the review even when that review is
    // null.
    val status = EvidencePolicy.status(completion, review)
    Column(Modifier.fillMaxWidth().testTag("review.detail"), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(completionTitle(completion), fontSize = 17.sp, fontWeight = FontWeight.Bold, color = ink)
        DetailLine(tr("状态", "Status"), completionStatusLabel(status, review))
        DetailLine(tr("提交时间", "Submitted"), reviewTime(completion.s("submittedAt")))
        // Unlike the pending row, the review is passed here, so the amount shown can take the
        // decision into account.
        val minutes = EvidencePolicy.recordedMinutes(completion, review)
        DetailLine(tr("奖励", "Reward"), tr("$minutes 分钟", "$minutes min"))
        // The deadline line appears only for a pending completion with a non-empty deadline, and
        // also disappears if rememberReviewDeadline returns null.
        if (status == "PENDING" && completion.s("reviewDeadlineAt").isNotEmpty()) {
            rememberReviewDeadline(completion.s("reviewDeadlineAt"))?.let { DetailLine(tr("审核期限", "Review by"), it.text) }
        }
        // The reviewed time and the reason are shown only when a review was found and the field is
        // non-empty.
        review?.s("reviewedAt")?.takeIf { it.isNotEmpty() }?.let { DetailLine(tr("审核时间", "Reviewed"), reviewTime(it)) }
        review?.s("rejectionReason")?.takeIf { it.isNotEmpty() }?.let { DetailLine(tr("原因", "Reason"), it) }
        Text(tr("证明材料", "Evidence"), fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = ink)
        CompletionEvidence(state, completion, repository)
    }
}

/**
 * One card per pending completion, with its title, reward, submission time, optional deadline and
 * the decision buttons.
 */
@Composable
private fun PendingReviewRow(
    state: ParentState,
    completion: JSONObject,
    approve: () -> Unit,
    reject: () -> Unit,
    details: (() -> Unit)?,
) {
    val id = completion.s("completionId")
    // Details ignores this flag; only Reject and Approve depend on write access and on no review
    // operation already running for this completion id.
    val enabled = state.canWrite && !state.blocked(OperationKey.review(id))
    val deadline = completion.s("reviewDeadlineAt").takeIf { it.isNotEmpty() }?.let { rememberReviewDeadline(it) }
    ReviewCard(Modifier.testTag("review.pending.$id")) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(completionTitle(completion), Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.Bold, color = ink)
            // Null review, because a pending completion has not been decided yet.
            val minutes = EvidencePolicy.recordedMinutes(completion, null)
            Text(tr("$minutes 分钟", "$minutes min"), color = RewardOrange, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
        Text(tr("提交于 ", "Submitted ") + reviewTime(completion.s("submittedAt")), color = muted, fontSize = 12.sp)
        // An urgent deadline is drawn in the theme's error color; other deadlines are muted.
        deadline?.let { Text(it.text, color = if (it.urgent) MaterialTheme.colorScheme.error else muted, fontSize = 12.sp) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Buttons share the width by weight, so each gets a third with Details present and a
            // half without it.
            details?.let {
                OutlinedButton(onClick = it, modifier = Modifier.weight(1f).testTag("review.details")) { Text(tr("详情", "Details"), fontSize = 14.sp) }
            }
            OutlinedButton(onClick = reject, modifier = Modifier.weight(1f).testTag("review.reject"), enabled = enabled) {
                Text(tr("不通过", "Reject"), fontSize = 14.sp)
            }
            Button(
                onClick = approve,
                modifier = Modifier.weight(1f).testTag("review.approve"),
                enabled = enabled,
                colors = ButtonDefaults.buttonColors(containerColor = Green),
                contentPadding = PaddingValues(horizontal = 8.dp),
            ) { Text(tr("通过", "Approve"), fontSize = 14.sp) }
        }
    }
}

/**
 * History card for one review, showing its decision and, while the review is not revoked, a Revoke
 * button.
 */
@Composable
private fun ReviewHistoryRow(
    state: ParentState,
    review: JSONObject,
    completion: JSONObject,
    details: () -> Unit,
    revoke: () -> Unit,
) {
    val id = completion.s("completionId")
    // Any non-empty revokedAt counts as revoked.
    val revoked = review.s("revokedAt").isNotEmpty()
    ReviewCard(Modifier.testTag("review.history.$id")) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(completionTitle(completion), Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.Bold, color = ink)
            // A revoked decision is labelled through decisionLabel with revoked set and drawn
            // muted; otherwise it is drawn green.
            Text(decisionLabel(review.s("decision"), revoked), color = if (revoked) muted else Green, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
        Text(tr("审核于 ", "Reviewed ") + reviewTime(review.s("reviewedAt")), color = muted, fontSize = 12.sp)
        review.s("rejectionReason").takeIf { it.isNotEmpty() }?.let { Text(it, color = muted, fontSize = 12.sp) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = details, modifier = Modifier.weight(1f).testTag("review.details")) { Text(tr("详情", "Details"), fontSize = 14.sp) }
            // A revoked review cannot be revoked again.
            if (!revoked) {
                // Same enable rule as the pending row's decision buttons, keyed by the completion
                // id.
                OutlinedButton(
                    onClick = revoke,
                    modifier = Modifier.weight(1f).testTag("review.revoke"),
                    enabled = state.canWrite && !state.blocked(OperationKey.review(id)),
                ) { Text(tr("撤销", "Revoke"), fontSize = 14.sp) }
            }
        }
    }
}

@Composable
private fun ReviewCard(modifier: Modifier, content: @Composable () -> Unit) {
    // Clip and border use the same 18 dp shape, so the white fill and the outline follow one
    // outline.
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Color.White).border(1.dp, border, RoundedCornerShape(18.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) { content() }
}

/**
 * Falls back to a generic "Task" when the title snapshot is empty.
 */
@Composable
private fun completionTitle(completion: JSONObject): String = completion.s("taskTitleSnapshot").ifEmpty { tr("任务", "Task") }

/**
 * "CANCELLED" shows the review's own decision marked as revoked. Any other status not listed here
 * is passed to decisionLabel as if it were a decision.
 */
@Composable
private fun completionStatusLabel(status: String, review: JSONObject?): String = when (status) {
    "PENDING" -> tr("待审核", "Pending review")
    "REVIEW_EXPIRED" -> tr("审核已过期", "Review expired")
    "CANCELLED" -> decisionLabel(review?.s("decision").orEmpty(), true)
    else -> decisionLabel(status, false)
}

/**
 * An instant in the device's zone as "yyyy-MM-dd HH:mm"; a value that does not parse is shown as
 * shortDate gives it.
 */
private fun reviewTime(value: String): String =
    runCatching { Instant.parse(value).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")) }.getOrElse { shortDate(value) }

/**
 * The completion as the outcome form gets it: a copy marked when it belongs to a recurring task of an
 * earlier day, which can no longer be returned for retry.
 */
private fun reviewOutcomeItem(state: ParentState, completion: JSONObject): JSONObject {
    // If the task is no longer in the snapshot, the completion is not marked past-recurring and
    // retry stays available.
    val task = state.tasks.firstOrNull { it.s("taskId") == completion.s("taskId") }
    // For a task whose repeatType is not "NONE" and whose completion date was yesterday, the
    // result is true; a date of today, or no date at all, gives false.
    val pastRecurring = task != null && task.s("repeatType") != "NONE" && archiveCompletionDate(completion)?.isBefore(LocalDate.now()) == true
    // Rebuilding from toString gives a separate object, so adding the flag does not change the
    // completion held in the state.
    return JSONObject(completion.toString()).put("_pastRecurring", pastRecurring)
}
