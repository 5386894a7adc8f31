/*
 * Exercises the parent's review of task completions under Robolectric with native graphics. The
 * family helper seeds one child with two tasks and one completion of each through BackendStub. The
 * tests then approve, reject, return, revoke and open evidence from MainActivity, and check the
 * outcome in the store: the child's wallet balance in seconds, or the reviewResults row for a
 * completion. The click helper finds a button by tag inside one completion's row and waits until
 * it is enabled, so a tap never lands on another card's button or on one that is still busy.
 */
package com.milador.questu.parent

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.backend.BackendStub
import stubs.backend.s

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text layout, for the labels' line count
class ReviewTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Mia with two tasks (10 and 5 minutes) and, from her app through the stand-in, one completion of each.
     */
    private fun family(): Pair<TestBackend.Family, List<JSONObject>> = runBlocking {
        // The last saveTask argument is the task's minutes; approving the two tasks credits 600
        // and 300 seconds.
        val family = TestBackend.family("Mia")
        family.repository.saveTask(null, family.childIds[0], "Read a book", "", 10)
        family.repository.saveTask(null, family.childIds[0], "Tidy the room", "", 5)
        // Reads back the ids of the family's live tasks; addCompletion runs once per id, so the
        // completions follow the same order.
        val tasks = BackendStub.edit { live("tasks", family.familyId).map { it.s("taskId") } }
        family to tasks.map { BackendStub.addCompletion(it) }
    }

    /**
     * A missing wallet row reads as 0 seconds.
     */
    private fun wallet(family: TestBackend.Family) =
        BackendStub.edit { get("timeWallets", family.childIds[0])?.optLong("balanceSeconds") ?: 0L }

    /**
     * Gives the first review result for this completion, or null until the app has submitted one.
     */
    private fun review(completion: JSONObject) =
        BackendStub.edit { all("reviewResults").firstOrNull { it.s("completionId") == completion.s("completionId") } }

    private fun click(tag: String, completion: JSONObject, row: String = "review.pending") {
        // The row tag is the prefix plus the completion id, for example review.pending.<id>;
        // isEnabled keeps the wait going while the button is disabled.
        val button = hasTestTag(tag) and hasAnyAncestor(hasTestTag("$row.${completion.s("completionId")}")) and isEnabled()
        // Searches the unmerged tree so that nodes whose semantics merge into a parent can still
        // be matched by their own tag.
        compose.waitFor { compose.onAllNodes(button, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(button, useUnmergedTree = true).performScrollTo().performClick()
    }

    /** How many lines the pending card's [label] is laid out on. */
    private fun lines(label: String, completion: JSONObject): Int {
        val node = hasText(label) and hasAnyAncestor(hasTestTag("review.pending.${completion.s("completionId")}"))
        val layouts = mutableListOf<TextLayoutResult>()
        // Invokes the node's GetTextLayoutResult action, which adds the current layout to the
        // list; single then fails unless exactly one layout was added.
        compose.onNode(node, useUnmergedTree = true).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        return layouts.single().lineCount
    }

    private fun openReviewTab() {
        compose.waitForTag("parent.tab.review")
        compose.onNodeWithTag("parent.tab.review").performClick()
    }

    @Test
    fun approvingOnTheTabAndFromTheOverviewCreditsTheWallet() {
        val (family, completions) = family()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Review now")
            // Opens review from the overview card's pending action instead of the tab.
            compose.onNodeWithTag("overview.action.pending").performClick()
            click("review.approve", completions[0])
            // The first task is 10 minutes, so the wallet reaches 600 seconds.
            compose.waitFor { wallet(family) == 600L }
            compose.onNodeWithText("Done").performClick()
            openReviewTab()
            compose.waitForTag("review.pending.${completions[1].s("completionId")}")
            // Each of the three button labels on the pending card must fit on one line on this
            // 411dp screen.
            assertEquals(listOf(1, 1, 1), listOf("Details", "Reject", "Approve").map { lines(it, completions[1]) })
            click("review.approve", completions[1])
            // The 5-minute task adds 300 seconds: 600 + 300 = 900.
            compose.waitFor { wallet(family) == 900L }
            compose.waitForText("No tasks awaiting review")
        }
    }

    @Test
    fun rejectingOrReturningNeedsAReason() {
        val (_, completions) = family()
        ActivityScenario.launch(MainActivity::class.java).use {
            openReviewTab()
            click("review.reject", completions[0])
            compose.waitForText("Not approved")
            // Submitting with the reason field empty shows the error below instead of saving.
            compose.onNodeWithText("Submit").performClick()
            compose.waitForText("Action incomplete; refresh and retry")
            compose.onNode(hasSetTextAction()).performTextInput("Not done yet")
            compose.onNodeWithText("Submit").performClick()
            compose.waitFor { review(completions[0]) != null }
            // Left at its default, the dialog returns the completion for retry; choosing Reject
            // inside the dialog, as below, stores REJECTED.
            assertEquals("RETURNED_FOR_RETRY", review(completions[0])!!.s("decision"))
            click("review.reject", completions[1])
            compose.waitForText("Not approved")
            // The match is limited to the dialog because the card behind it also has a Reject
            // button.
            compose.onNode(hasText("Reject") and hasAnyAncestor(isDialog())).performClick()
            compose.onNode(hasSetTextAction()).performTextInput("Room still messy")
            compose.onNodeWithText("Submit").performClick()
            compose.waitFor { review(completions[1]) != null }
            assertEquals("REJECTED", review(completions[1])!!.s("decision"))
        }
    }

    @Test
    fun revokingAnApprovalTakesItsMinutesBack() {
        val (family, completions) = family()
        ActivityScenario.launch(MainActivity::class.java).use {
            openReviewTab()
            click("review.approve", completions[0])
            compose.waitFor { wallet(family) == 600L }
            // Opens the history list, where approved completions can be revoked.
            compose.onNodeWithTag("review.history").performClick()
            // The revoke button is looked up under the completion's history row, not its pending
            // row.
            click("review.revoke", completions[0], "review.history")
            compose.waitForText("Revoke this completion?")
            compose.onNode(hasText("Revoke") and hasAnyAncestor(isDialog())).performClick()
            // Revoking takes back the 600 seconds credited by the approval, leaving 0.
            compose.waitFor { wallet(family) == 0L }
            compose.waitForText("Review revoked")
        }
    }

    @Test
    fun aCompletionsPhotoVideoAndAudioOpenFromItsDetails() {
        val (family, _) = family()
        // Encodes a blank 40x30 JPEG so the photo evidence is a decodable image.
        val photo = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        val task = BackendStub.edit { live("tasks", family.familyId).first().s("taskId") }
        val completions = listOf("PHOTO" to "image/jpeg", "VIDEO" to "video/mp4", "AUDIO" to "audio/mp4")
            .map { (type, mime) -> BackendStub.addCompletion(task, if (type == "PHOTO") photo else ByteArray(2048) { it.toByte() }, type, mime) }
        ActivityScenario.launch(MainActivity::class.java).use {
            openReviewTab()
            // Each completion's details open, its first evidence item is shown in the viewer and
            // then dismissed; waiting for review.detail to vanish keeps the next card's click from
            // racing the closing sheet.
            completions.forEach { completion ->
                click("review.details", completion)
                compose.waitForTag("review.evidence.0")
                compose.onNodeWithTag("review.evidence.0").performClick()
                compose.waitFor { compose.onAllNodes(hasTestTag("review.evidence.viewer")).fetchSemanticsNodes().isNotEmpty() }
                compose.onNodeWithText("Done").performClick()
                compose.waitFor { compose.onAllNodes(hasTestTag("review.detail")).fetchSemanticsNodes().isEmpty() }
            }
        }
    }
}
