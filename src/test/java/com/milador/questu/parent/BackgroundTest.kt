/*
 * Robolectric UI tests of the parent app's background behaviour: an events-driven sync, sign-out
 * after device revocation, a loss notice after member removal, and an offline start. Each test
 * seeds a family through TestBackend, launches MainActivity, changes backend data through
 * BackendStub while the activity runs, and waits on the Compose tree. Setup gives the shadow
 * ConnectivityManager a validated network and shortens the stub's keep-alive, and teardown puts it
 * back to 20.
 */
package com.milador.questu.parent

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.backend.BackendStub
import stubs.backend.s

/**
 * The fixed qualifiers lay every test out on the same phone-sized screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class BackgroundTest {
    /**
     * The empty rule owns no activity; each test launches MainActivity itself, and the rule finds
     * its Compose hierarchy.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /** The phone has a validated network, as the foreground sync waits for one. */
    @Before
    fun validatedNetwork() {
        val manager = ApplicationProvider.getApplicationContext<Application>().getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // The capabilities go on the active network, so a check of that network reports it as
        // validated.
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
        // The JDK's TLS socket, unlike Android's, disconnects a stream only between reads: ping often, so closing is quick.
        BackendStub.keepAliveSeconds = 1
    }

    @After
    fun defaultKeepAlive() {
        // Restoring the value keeps the short interval from carrying into later tests in the same
        // process.
        BackendStub.keepAliveSeconds = 20
    }

    /** How many sync/changes calls the stand-in answered since this family's events stream opened. */
    private fun changesSinceStream(familyId: String) = BackendStub.logFile.readLines()
        .dropWhile { !it.startsWith("EVENTS open family=$familyId") }.drop(1).count { it.startsWith("HTTP POST sync/changes 200") }

    @Test
    fun anotherDevicesChangeReachesTheScreenThroughTheEventsStream() {
        // The task is saved before launch, so the first snapshot already holds it.
        val family = runBlocking { TestBackend.family("Mia").also { it.repository.saveTask(null, it.childIds[0], "Read a book", "", 10) } }
        val taskId = BackendStub.edit { all("tasks").first { it.s("familyId") == family.familyId }.s("taskId") }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("No tasks awaiting review")
            // The baseline is taken only after the stream's first sync, so that sync is not
            // counted as the one the event caused.
            compose.waitFor { changesSinceStream(family.familyId) > 0 }
            val changes = changesSinceStream(family.familyId)
            // This changes only backend data, so the app can learn of it only through the events
            // stream.
            BackendStub.addCompletion(taskId)
            compose.waitFor { compose.onAllNodesWithText("1 tasks", substring = true).fetchSemanticsNodes().isNotEmpty() }
            // A higher count shows the new screen text came from a sync/changes call made after
            // the event.
            assertTrue(changesSinceStream(family.familyId) > changes)
        }
    }

    @Test
    fun revocationNoticeSignsOutAndTheLossNoticeIsAcknowledgedWithItsId() {
        val revoked = runBlocking { TestBackend.family("Mia") }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForTag("parent.childSelector")
            // Revoking this device's binding while the app is open should bring up the revocation
            // notice.
            BackendStub.revokeDevice(revoked.repository.state.value.accountContext!!.getJSONObject("deviceBinding").getString("deviceBindingId"))
            compose.waitForText("Acknowledge and sign out")
            compose.onNodeWithText("Acknowledge and sign out").performClick()
            compose.waitForText("Account sign in")
        }
        val removed = runBlocking { TestBackend.family("Leo") }
        val accountId = removed.repository.state.value.accountContext!!.getString("accountId")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForTag("parent.childSelector")
            BackendStub.removeMember(accountId)
            compose.waitForText("Family access ended")
            compose.onNodeWithText("Acknowledge").performClick()
            // Passes only once the stub has an acknowledgedAt on a loss notice for this same
            // account id.
            compose.waitFor { BackendStub.edit { all("lossNotices").any { it.s("accountId") == accountId && !it.isNull("acknowledgedAt") } } }
        }
    }

    @Test
    fun withTheBackendUnreachableARestartShowsTheCachedSnapshotOfflineAndBlocksWritesUntilItIsBack() {
        runBlocking { TestBackend.family("Mia") }
        // The family was saved while the stub ran; stopping it before launch makes the app start
        // with no backend.
        BackendStub.stop()
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.waitForTag("overview.offlineNotice")
                // The child name can only come from data kept from the earlier session, since the
                // backend is down.
                compose.onNodeWithTag("parent.childSelector").assertTextContains("Mia")
                compose.onNodeWithTag("parent.tab.tasks").performClick()
                compose.waitForText("Create task")
                compose.onNodeWithText("Create task").assertIsNotEnabled()
                // Back online, the foreground sync's retry brings the live snapshot and writes back.
                TestBackend.start()
                // assertIsEnabled throws until the button is enabled, and runCatching turns that
                // into a condition waitFor can poll.
                compose.waitFor { runCatching { compose.onNodeWithText("Create task").assertIsEnabled() }.isSuccess }
            }
        } finally {
            // Runs whether or not the test passed, so later tests find the backend running.
            TestBackend.start()
        }
    }
}
