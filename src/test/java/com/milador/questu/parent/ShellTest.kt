/*
 * Launches MainActivity under Robolectric and checks which screen a stored session comes back at,
 * and that a child picked in the header selector is still selected after a restart. Each scenario
 * is closed by use before the next launch. What a later launch shows therefore comes from what the
 * app stored, not from a live activity.
 */
package com.milador.questu.parent

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class ShellTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun newUserSeesSignInAndAStoredSessionIsRestoredAtItsStage() {
        TestBackend.start()
        ActivityScenario.launch(MainActivity::class.java).use { compose.waitForText("Account sign in") }
        // A stored session of a parent whose family is set up comes back at its stage: the tabs, with the child.
        runBlocking { TestBackend.family("Mia") }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForTag("parent.childSelector")
            compose.onNodeWithTag("parent.childSelector").assertTextContains("Mia")
        }
    }

    @Test
    fun switchingTheChildInTheHeaderIsShownAndKept() {
        // Signs a parent in with two children and leaves the session stored; the first child is
        // the one selected at start.
        runBlocking { TestBackend.family("Mia", "Leo") }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForTag("parent.childSelector")
            compose.onNodeWithTag("parent.childSelector").assertTextContains("Mia")
            compose.onNodeWithTag("parent.childSelector").performClick()
            compose.waitForText("Leo")
            compose.onNodeWithText("Leo").performClick()
            // The selector changes after the pick, so the assertion is retried for up to ten
            // seconds instead of checked once.
            compose.waitUntil(10_000) { runCatching { compose.onNodeWithTag("parent.childSelector").assertTextContains("Leo") }.isSuccess }
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForTag("parent.childSelector")
            compose.onNodeWithTag("parent.childSelector").assertTextContains("Leo")
        }
    }
}
