/*
 * Drives the parent app's entertainment tab under Robolectric and checks each edit by reading the
 * child's policy row back from BackendStub's store. The test seeds a family and adjusts the wallet
 * and policy in the store. It then launches MainActivity and works the daily limit slider, the
 * play-window switch, clearing an end time, a weekday toggle and the time wheels. The click and
 * pickTime helpers wait until a control takes input before touching it, so each step follows the
 * previous save, and awaitStored polls the store until a field matches. Last, it edits the row
 * directly and shows that "Refresh data" pulls the change in.
 */
package com.milador.questu.parent

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.BackendStub

/**
 * The fixed 411dp by 914dp screen keeps the layout, and so which controls must be scrolled to, the
 * same on every run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class PlayTest {
    /**
     * An empty rule starts no activity of its own; it attaches to whatever ActivityScenario
     * launches inside the test.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Reads the entertainment policy row for childId inside an edit block; single throws if the
     * store holds none or more than one for that child.
     */
    private fun policy(childId: String): JSONObject =
        BackendStub.edit { all("childEntertainmentPolicies").single { it.optString("childId") == childId } }

    /**
     * Re-reads the row on every poll, so it sees saves that land some time after the UI event has
     * returned.
     */
    private fun awaitStored(childId: String, check: (JSONObject) -> Boolean) = compose.waitFor { check(policy(childId)) }

    /** Taps [tag] once it shows and takes input (after the last save came back), scrolled into view. */
    private fun click(tag: String) {
        // A control counts as ready once at least one node with the tag lacks the Disabled
        // property, which is how the test waits for the last save to come back.
        compose.waitUntil(30_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().any { SemanticsProperties.Disabled !in it.config } }
        // Scrolling first puts the node inside the visible part of the list before the tap.
        compose.onNodeWithTag(tag).performScrollTo().performClick()
        compose.waitForIdle()
    }

    /**
     * Opens the time sheet behind tag, sets the wheels to hour:00 and confirms; for example, hour
     * 10 is stored as 600 minutes.
     */
    private fun pickTime(tag: String, hour: Int) {
        click(tag)
        compose.waitForTag("entertainment.wheel.hour")
        compose.waitForIdle() // the sheet has slid in
        // SetProgress sets the wheel's value directly instead of dragging it; the action takes a
        // float, so the hour is converted.
        compose.onNodeWithTag("entertainment.wheel.hour").performSemanticsAction(SemanticsActions.SetProgress) { it(hour.toFloat()) }
        compose.onNodeWithTag("entertainment.wheel.minute").performSemanticsAction(SemanticsActions.SetProgress) { it(0f) }
        compose.waitForIdle()
        compose.onNodeWithText("Done").performClick()
        compose.waitForIdle()
    }

    @Test
    fun limitsAndPlayWindowsAreSavedAndRefreshedAndAnEndBeforeTheStartIsRefused() {
        // TestBackend.family suspends, so runBlocking runs it; single asserts that the family has
        // exactly one child.
        val childId = runBlocking { TestBackend.family("Mia") }.childIds.single()
        // Time left today and a stored window of 00:00–00:01 (off): turning it on asks to end today's entertainment.
        BackendStub.edit {
            // The !! fails the test early if the child has no wallet row; 1800 seconds is 30
            // minutes left today.
            save("timeWallets", get("timeWallets", childId)!!.put("balanceSeconds", 1800))
            save("childEntertainmentPolicies", policy(childId).put("allowedWindowStartMinutes", 0).put("allowedWindowEndMinutes", 1))
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForTag("parent.tab.entertainment")
            compose.onNodeWithTag("parent.tab.entertainment").performClick()
            // The slider takes input once the rules are loaded and writable.
            compose.waitUntil(30_000) { compose.onAllNodesWithTag("entertainment.limit").fetchSemanticsNodes().any { SemanticsActions.SetProgress in it.config } }
            // Day tags count from Monday, so day.2 is the Wednesday limit that the next check
            // reads.
            click("entertainment.day.2")
            // Sliding to 90 is stored as wednesdayLimitMinutes = 90.
            compose.onNodeWithTag("entertainment.limit").performSemanticsAction(SemanticsActions.SetProgress) { it(90f) }
            awaitStored(childId) { it.getInt("wednesdayLimitMinutes") == 90 }

            click("entertainment.window")
            compose.waitForText("Saving will end today's entertainment")
            compose.waitForIdle()
            compose.onNodeWithText("Save").performClick()
            awaitStored(childId) { it.getBoolean("windowEnabled") }

            click("entertainment.clear.end.0")
            // Clearing the first window's end stores 1439 minutes, the last minute of the day
            // (23:59).
            awaitStored(childId) { it.getInt("allowedWindowEndMinutes") == 1439 }
            // The weekday toggle changes no field checked here, so the test notes the revision and
            // waits for it to grow instead.
            val revision = policy(childId).getInt("revision")
            click("entertainment.weekday.6")
            awaitStored(childId) { it.getInt("revision") > revision }

            pickTime("entertainment.time.start.0", 10)
            awaitStored(childId) { it.getInt("allowedWindowStartMinutes") == 600 }
            // An end of 09:00 before the 10:00 start is refused with a dialog, and the stored end
            // stays at 1439.
            pickTime("entertainment.time.end.0", 9)
            compose.waitForText("Invalid time window")
            assertEquals(1439, policy(childId).getInt("allowedWindowEndMinutes"))
            compose.onNodeWithText("OK").performClick()

            // Changed on the backend without telling the app's stream: refreshing brings it in.
            BackendStub.edit {
                val row = policy(childId)
                // Writes the row back under its own id with Monday set to 45 and the revision
                // raised by one.
                put("childEntertainmentPolicies", row.getString("childEntertainmentPolicyId"), row.put("mondayLimitMinutes", 45).put("revision", row.getInt("revision") + 1))
            }
            compose.onNodeWithContentDescription("More actions").performScrollTo().performClick()
            compose.waitForText("Refresh data")
            compose.waitForIdle()
            compose.onNodeWithText("Refresh data").performClick()
            // Success means the Monday cell (day.0) shows 45, with the tag and the text matched on
            // the same node.
            compose.waitUntil(30_000) { compose.onAllNodes(hasTestTag("entertainment.day.0") and hasText("45")).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
