package com.milador.questu.parent

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.milador.questu.parent.data.BundledArtwork
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.BackendStub
import stubs.backend.Store
import stubs.backend.json
import stubs.backend.objects
import stubs.backend.s
import java.time.Duration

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

    /** Taps the node showing [text] once it is enabled (the last one, or the one at [index]). */
    private fun tap(text: String, substring: Boolean = false, index: Int = -1) {
        val enabled = hasText(text, substring) and isEnabled()
        compose.waitUntil(30_000) { compose.onAllNodes(enabled).fetchSemanticsNodes().size > maxOf(index, 0) }
        val nodes = compose.onAllNodes(enabled)
        val node = if (index < 0) nodes.onLast() else nodes[index]
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    private fun type(index: Int, text: String) {
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size > index }
        compose.onAllNodes(hasSetTextAction())[index].performTextReplacement(text)
    }

    /** Waits until the open form has closed. */
    private fun closed() = compose.waitUntil(30_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }

    private fun server(check: Store.() -> Boolean) = waitFor { BackendStub.edit(check) }

    /** Waits up to about 30 s for [condition] while the main looper's clock runs on: the app's delayed work (the sync that uploads a saved child profile) runs on it. */
    private fun waitFor(condition: () -> Boolean) =
        compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); condition() }

    private fun acct(phone: String) = BackendStub.edit { accountBy("PHONE", "+86$phone")!! }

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
    fun childIsAddedAndEdited() {
        val f = family()
        val avatar = BundledArtwork.avatars[2].symbol
        settings {
            tap("Add child")
            type(0, "Leo")
            compose.onAllNodesWithContentDescription("Built-in portrait")[2].apply { runCatching { performScrollTo() } }.performClick()
            tap("Save")
            server { live("children", f.familyId).any { it.s("displayName") == "Leo" && it.s("avatarSymbol") == avatar } }
            closed()
            tap("Leo")
            type(0, "Leon")
            tap("Save")
            server { live("children", f.familyId).any { it.s("displayName") == "Leon" } }
        }
    }

    @Test
    fun memberIsRemovedAndInvitationCreatedRefreshedAndRevoked() {
        val f = family()
        fun activeCode() = BackendStub.edit { all("invites").lastOrNull { it.s("familyId") == f.familyId && it.s("status") == "ACTIVE" }?.s("inviteCode") }
        // A second parent joined before the app starts.
        val code = runBlocking { f.repository.createInvite() }.s("inviteCode")
        BackendStub.call(BackendStub.accessToken(BackendStub.signInAs("+86" + TestBackend.newPhone())), "POST", "account/family/invites/accept", json("inviteCode" to code))
        settings {
            tap("Family management")
            tap("Remove")
            tap("Confirm")
            server { members(f.familyId).size == 1 }
            tap("Create invitation")
            waitFor { activeCode() != null }
            compose.waitForText(activeCode()!!)
            tap("Refresh")
            tap("Revoke")
            tap("Revoke")
            server { all("invites").none { it.s("familyId") == f.familyId && it.s("status") == "ACTIVE" } }
            compose.waitForText("Create invitation")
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

    @Test
    fun emailIsLinkedAndPhoneReplaced() {
        val f = family()
        val email = "p${f.phone}@example.com"
        val phone = TestBackend.newPhone()
        settings {
            tap("Account and security")
            tap("Link")
            type(0, email)
            tap("Send code")
            compose.waitForText("Confirm")
            type(0, TestBackend.code(email))
            tap("Confirm")
            server { acct(f.phone).objects("identities").any { it.s("identifier") == email } }
            closed()
            compose.waitForText(email)
            tap("Replace", index = 0)
            tap("Send code")
            compose.waitForText("Code sent to the current identity")
            type(0, TestBackend.code("+86${f.phone}"))
            type(1, phone)
            tap("Send code")
            compose.waitForText("Confirm")
            type(0, TestBackend.code("+86$phone"))
            tap("Confirm")
            server { accountBy("PHONE", "+86$phone") != null }
        }
    }

    @Test
    fun passwordIsSetThenAWrongCurrentPasswordIsRefusedAndAChangeSaved() {
        val f = family()
        settings {
            tap("Account and security")
            tap("Set account password")
            type(0, "first-pass-1")
            type(1, "first-pass-1")
            tap("Save")
            server { acct(f.phone).s("password") == "first-pass-1" }
            closed()
            tap("Change account password")
            type(0, "wrong-pass-1")
            type(1, "second-pass-2")
            type(2, "second-pass-2")
            tap("Save")
            compose.waitForText("Incorrect account or password")
            type(0, "first-pass-1")
            tap("Save")
            server { acct(f.phone).s("password") == "second-pass-2" }
        }
    }
}
