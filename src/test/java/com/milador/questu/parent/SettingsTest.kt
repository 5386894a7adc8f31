package com.milador.questu.parent

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import com.milador.questu.parent.data.BundledArtwork
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.BackendStub
import stubs.backend.Store
import stubs.backend.json
import stubs.backend.objects
import stubs.backend.s

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class SettingsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun family(vararg children: String = arrayOf("Mia")) = runBlocking { TestBackend.family(*children) }

    /** Opens MainActivity's settings sheet and runs [block] in it. */
    private fun settings(block: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use {
        compose.waitForTag("parent.childSelector")
        // Writes wait until the restored offline snapshot is confirmed online.
        compose.waitUntil(30_000) { compose.onAllNodesWithTag("overview.offlineNotice").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithTag("parent.settings").performClick()
        block()
    }

    private fun tap(text: String, substring: Boolean = false, index: Int = -1) {
        compose.waitForText(text, substring)
        val nodes = compose.onAllNodesWithText(text, substring)
        val node = if (index < 0) nodes.onLast() else nodes[index]
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    private fun type(index: Int, text: String) {
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size > index }
        compose.onAllNodes(hasSetTextAction())[index].performTextReplacement(text)
    }

    private fun server(check: Store.() -> Boolean) = compose.waitUntil(30_000) { BackendStub.edit(check) }

    private fun acct(phone: String) = BackendStub.edit { accountBy("PHONE", "+86$phone")!! }

    /** Asks for a code in the open re-authentication dialog and confirms with it. */
    private fun verifyByCode(identifier: String) {
        val before = BackendStub.latestCode(identifier)
        tap("Send code")
        compose.waitUntil(10_000) { BackendStub.latestCode(identifier).let { it != null && it != before } }
        type(0, TestBackend.code(identifier))
        tap("Verify and continue")
    }

    @Test
    fun planSheetShowsFreeAndRefreshes() {
        family()
        settings {
            tap("Plan and subscription")
            compose.waitForText("Free")
            tap("Refresh subscription status")
            compose.waitForText("Current plan: Free")
        }
    }

    @Test
    fun ownerRenamesTheFamily() {
        val f = family()
        settings {
            tap("Lin family")
            type(0, "Wang family")
            tap("Save")
            server { get("families", f.familyId)!!.s("displayName") == "Wang family" }
            compose.waitForText("Wang family")
        }
    }

    @Test
    fun aDeviceIsListedAndRemoved() {
        val f = family()
        val id = BackendStub.edit {
            val binding = json(
                "deviceBindingId" to stubs.backend.uuid(), "familyId" to f.familyId, "accountId" to "", "deviceId" to "tablet",
                "deviceRole" to "CHILD", "deviceName" to "Mia's tablet", "displayName" to "Mia's tablet", "revokedAt" to null,
            )
            put("bindings", binding.s("deviceBindingId"), binding).s("deviceBindingId")
        }
        settings {
            tap("Family management")
            tap("Device management", substring = true)
            compose.waitForText("Mia's tablet")
            tap("Remove device", index = 1)
            tap("Confirm")
            server { !get("bindings", id)!!.isNull("revokedAt") }
        }
    }
}
