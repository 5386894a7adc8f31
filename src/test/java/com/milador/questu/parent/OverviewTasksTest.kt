/*
 * Covers the Overview and Tasks tabs of parent mode for a family with two children, Mia and Leo.
 * The tests check overview metrics and shortcuts, unlocking and fulfilling a weekly reward, and
 * creating, editing, toggling, deleting and reordering tasks. family seeds tasks through the app's
 * repository, and BackendStub.addCompletion marks tasks done on the backend. app launches
 * MainActivity and waits for the child selector before running a test's steps. Results are read
 * from BackendStub's live tables through stored, mostly inside until, which keeps the app's main
 * thread moving while it polls.
 */
package com.milador.questu.parent

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performCustomAccessibilityActionWithLabel
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.BackendStub
import stubs.backend.s

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class OverviewTasksTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** A family with Mia and Leo; [tasks] are (child index, title, auto-approved) made through the app's repository. */
    private fun family(vararg tasks: Triple<Int, String, Boolean>) = runBlocking {
        TestBackend.family("Mia", "Leo").also { f ->
            tasks.forEach { (child, title, auto) -> f.repository.saveTask(null, f.childIds[child], title, "", 10, if (auto) "AUTO_APPROVE" else "MANUAL") }
        }
    }

    /**
     * Each row is copied into a new JSONObject through its string form, so checks work on a
     * snapshot and not on rows BackendStub may still change.
     */
    private fun stored(table: String, familyId: String) = BackendStub.edit { live(table, familyId).map { JSONObject(it.toString()) } }
    /**
     * Throws when no task has the title; inside until that counts as false.
     */
    private fun taskId(familyId: String, title: String) = stored("tasks", familyId).first { it.s("title") == title }.s("taskId")
    /** Waits for [check], letting the app's main thread run in between (the stand-in's store alone does not). */
    private fun until(check: () -> Boolean) = compose.waitUntil(30_000) { compose.waitForIdle(); runCatching(check).getOrDefault(false) }
    private fun tap(tag: String) = compose.onNodeWithTag(tag).performClick()
    /**
     * Scrolls first, since a form field may lie outside the sheet's visible area.
     */
    private fun tapInSheet(tag: String) = compose.onNodeWithTag(tag).performScrollTo().performClick()
    private fun tapText(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Replaces the text of the editable node under the tagged container, so an existing title is
     * overwritten rather than extended.
     */
    private fun type(tag: String, text: String) = compose.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag(tag))).performScrollTo().performTextReplacement(text)
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * The row's vertical position in the root, compared between rows to read the order on screen.
     */
    private fun top(id: String) = compose.onNodeWithTag("tasks.row.$id").fetchSemanticsNode().positionInRoot.y

    private fun app(block: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use {
        // The child selector appears once parent mode has loaded, which the block relies on.
        compose.waitForTag("parent.childSelector")
        block()
    }

    /** The tasks tab, once the family's data is loaded and writable. */
    private fun openTasks() {
        tap("parent.tab.tasks")
        // Create task becomes enabled only once the family's data can be written.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Create task") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun overviewShowsTheSelectedChildsDayAndJumpsToReviewAndPlay() {
        val f = family(Triple(0, "Read a book", true), Triple(0, "Tidy room", false), Triple(1, "Practise piano", false))
        // One completion for Mia's auto-approved task and one for Leo's task, which needs review.
        BackendStub.addCompletion(taskId(f.familyId, "Read a book"))
        BackendStub.addCompletion(taskId(f.familyId, "Practise piano"))
        app {
            compose.waitForTag("overview.root")
            // Mia has 1 completed task, 1 remaining (Tidy room) and 10 growth minutes from the
            // auto-approved completion.
            until { compose.onNodeWithTag("overview.value.completed").assertTextEquals("1"); true }
            compose.onNodeWithTag("overview.value.remaining").assertTextEquals("1")
            compose.onNodeWithTag("overview.value.todayGrowth").assertTextEquals("10")
            // Play time ends at 23:59, so in the day's last minutes less than the 10 earned minutes is available.
            until {
                val left = Duration.between(LocalDateTime.now(), LocalDate.now().atTime(23, 59)).toMinutes().coerceAtLeast(0)
                compose.onNodeWithTag("overview.metric.available").fetchSemanticsNode().config[SemanticsProperties.Text].first().text.toInt() in minOf(10, left)..minOf(10, left + 1)
            }
            compose.onNodeWithText("No tasks awaiting review").assertExists() // Leo's submission is not Mia's
            tap("overview.action.today")
            compose.waitForText("Today's tasks · 2")
            // The To do filter leaves only Tidy room, so Read a book disappears.
            tapText("To do 1")
            until { !shows("Read a book") }
            tapText("Tidy room")
            compose.waitForTag("overview.task.${taskId(f.familyId, "Tidy room")}")
            tapText("Back")
            tapText("Done 1")
            // Under Done, opening Read a book leads to its review detail.
            tapText("Read a book")
            compose.waitForTag("review.detail")
            tapText("Back")
            tapText("Close")
            tap("overview.action.weekly")
            compose.waitForText("Weekly reward: No reward set")
            tapText("Done")
            tap("overview.action.pending")
            compose.waitForTag("review.history")
            tap("parent.tab.overview")
            compose.waitForTag("overview.metric.available")
            tap("overview.metric.available")
            // Tapping the available metric leaves both the overview and the review history.
            until { compose.onAllNodesWithTag("overview.root").fetchSemanticsNodes().isEmpty() && compose.onAllNodesWithTag("review.history").fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun aRewardUnlockedByThisWeeksGoalIsMarkedFulfilled() {
        val f = family(Triple(0, "Read a book", true), Triple(0, "Tidy room", true))
        // A weekly reward plan "Zoo trip" for Mia.
        runBlocking { f.repository.saveRewardPlan(null, f.childIds[0], "WEEKLY", "Zoo trip", "") }
        fun enabled(tag: String) = compose.onAllNodes(hasTestTag(tag) and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        app {
            // This week's goal is set to one growth day from the Growth tab; today's 20 minutes then reach it.
            tap("parent.tab.growth")
            until { enabled("growth.goal.WEEKLY_DAYS") }
            tap("growth.goal.WEEKLY_DAYS")
            until { enabled("growth.mode.CURRENT_PERIOD") }
            tap("growth.mode.CURRENT_PERIOD")
            // Steps the goal down until minus is disabled; the saved value is then expected to be
            // 1.
            while (enabled("growth.step.minus")) tap("growth.step.minus")
            tapText("Save")
            until { stored("growthGoalSchedules", f.familyId).any { it.s("goalType") == "WEEKLY_DAYS" && it.optInt("value") == 1 } && !shows("Effective from") }
            // Both tasks are auto-approved, so their completions count towards today's growth.
            listOf("Read a book", "Tidy room").forEach { BackendStub.addCompletion(taskId(f.familyId, it)) }
            tap("parent.tab.overview")
            // One reward is pending once the weekly goal is reached.
            compose.waitFor { shows("1 pending") }
            tap("overview.action.rewards")
            compose.waitForText("Zoo trip")
            tapText("Zoo trip")
            tapText("Mark fulfilled")
            compose.waitForText("Confirm reward fulfilled")
            tapText("Confirm")
            until { stored("familyRewardRecords", f.familyId).single().s("status") == "FULFILLED" }
            // After fulfilment nothing is pending.
            compose.waitForText("0 pending")
        }
    }

    @Test
    fun aTaskIsCreatedAlsoFromATemplateEditedAndSwitchedOffAndOn() {
        val f = family()
        app {
            openTasks()
            tapText("Create task")
            type("task.form.title", "Water the plants")
            tapText("Save")
            // The new task belongs to the first child, Mia.
            until { stored("tasks", f.familyId).any { it.s("title") == "Water the plants" && it.s("childId") == f.childIds[0] } }
            until { !shows("New task") }
            tapText("Common task templates")
            // The first template yields "Read for 20 minutes" with 20 reward minutes.
            tap("tasks.template.0")
            compose.waitForText("New task")
            tapText("Save")
            until { stored("tasks", f.familyId).any { it.s("title") == "Read for 20 minutes" && it.optInt("rewardMinutes") == 20 } }
            until { !shows("New task") }
            val id = taskId(f.familyId, "Water the plants")
            compose.waitForTag("tasks.row.$id")
            tap("tasks.row.$id")
            type("task.form.title", "Water the garden")
            tapText("Save")
            // Editing keeps the task id and closes the form.
            until { taskId(f.familyId, "Water the garden") == id && !shows("Edit task") }
            tap("tasks.row.$id")
            tapInSheet("task.form.toggleActive")
            // Defaulting to true means a missing isActive keeps the wait going until the task is
            // stored as inactive.
            until { stored("tasks", f.familyId).first { it.s("taskId") == id }.optBoolean("isActive", true).not() }
            until { shows("Inactive") && !shows("Edit task") }
            tap("tasks.row.$id")
            tapInSheet("task.form.toggleActive")
            // Here the default is false, so only an explicit true ends the wait.
            until { stored("tasks", f.familyId).first { it.s("taskId") == id }.optBoolean("isActive") }
        }
    }

    @Test
    fun theTaskFormRefusesAnEmptyTitleAndOffersAnInactiveSaveAtTheFreeDailyLimit() {
        // Five active tasks for Mia already exist, so a sixth save offers only saving it inactive.
        val f = family(*(1..5).map { Triple(0, "Chore $it", true) }.toTypedArray())
        app {
            openTasks()
            tapText("Create task")
            tapText("Save")
            compose.waitForText("Enter a task name")
            type("task.form.title", "Feed the cat")
            tapText("Save")
            compose.waitForTag("task.form.saveInactive")
            tapInSheet("task.form.saveInactive")
            until { stored("tasks", f.familyId).first { it.s("title") == "Feed the cat" }.optBoolean("isActive", true).not() }
        }
    }

    @Test
    fun aTaskIsDeleted() {
        val f = family(Triple(0, "Make the bed", true))
        val id = taskId(f.familyId, "Make the bed")
        app {
            openTasks()
            tap("tasks.row.$id")
            tapInSheet("task.form.delete")
            compose.waitForText("Confirm")
            tapText("Confirm")
            until { stored("tasks", f.familyId).isEmpty() }
            // With its only task deleted the list shows its empty message.
            compose.waitForText("No tasks yet")
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun aWeekdaysTasksAreReorderedByDragAndByActionsAndTheOrderIsReset() {
        val f = family(Triple(0, "A", true), Triple(0, "B", true), Triple(0, "C", true))
        val (a, b, c) = listOf("A", "B", "C").map { taskId(f.familyId, it) }
        // ISO weekday number, 1 for Monday to 7 for Sunday.
        val today = LocalDate.now().dayOfWeek.value
        // The order scope for today's weekday, or null while none is stored.
        fun weekdayScope() = stored("orderScopes", f.familyId).firstOrNull { it.s("scopeKind") == "WEEKDAY" && it.optInt("weekday") == today }
        // Task ids in entriesJson order; null when there is no scope or no entries.
        fun order() = weekdayScope()?.optJSONArray("entriesJson")?.let { e -> (0 until e.length()).map { e.getJSONObject(it).s("taskId") } }
        app {
            openTasks()
            tapText("Weekly schedule")
            compose.waitForText("Tasks for this weekday")
            tapText("Reorder")
            // The Move up action on C turns A, B, C into A, C, B.
            compose.onNodeWithTag("tasks.drag.$c", useUnmergedTree = true).performCustomAccessibilityActionWithLabel("Move up")
            until { order() == listOf(a, c, b) }
            // Dragging A down 90 dp over 600 ms moves it below C: A, C, B becomes C, A, B.
            compose.onNodeWithTag("tasks.drag.$a", useUnmergedTree = true).performTouchInput { swipeDown(startY = centerY, endY = centerY + 90.dp.toPx(), durationMillis = 600) }
            until { order() == listOf(c, a, b) && compose.onAllNodes(hasText("Done") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            tapText("Done")
            // The saved order [c, a, b] is the one shown.
            until { top(c) < top(a) && top(a) < top(b) }
            tapText("Reset")
            // Reset stores usesCustomOrder as false, and the rows fall back to A, B, C.
            until { weekdayScope()?.optBoolean("usesCustomOrder") == false }
            until { top(a) < top(b) && top(b) < top(c) }
        }
    }
}
