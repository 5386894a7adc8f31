package com.milador.questu.parent

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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
import stubs.backend.s

/**
 * J32, J33 and J37. The screen is 320dp wide: on a wider one, ViewRootImpl measures a dialog window
 * first at config_prefDialogWidth (320dp) and then at full width on every traversal; a text field in
 * the re-authentication dialog then writes a new layout result on each of the two passes, which asks
 * for another layout, so under Robolectric Compose never gets idle.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h914dp")
class SettingsFamilyTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val applyWrites = ApplySnapshotWrites()

    private fun family(vararg children: String = arrayOf("Mia")) = runBlocking { TestBackend.family(*children) }

    /** Opens MainActivity's settings sheet and runs [block] in it. */
    private fun settings(block: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { compose.openSettings(); block() }

    private fun tap(text: String, substring: Boolean = false, index: Int = -1) = compose.tapText(text, substring, index)

    private fun type(text: String, index: Int = -1) = compose.typeText(text, index)

    /**
     * Waits for [check] on the stand-in while the main looper's clock runs on: the app's delayed work (the
     * foreground sync that uploads a saved child profile) runs on that clock, which Compose's waits don't move.
     */
    private fun server(check: Store.() -> Boolean) = compose.waitFor { BackendStub.edit(check) }

    /** Confirms the open re-authentication dialog with a code sent to [phone]. */
    private fun verifyByCode(phone: String) {
        val before = BackendStub.latestCode("+86$phone")
        tap("Send code")
        compose.waitFor(10_000) { BackendStub.latestCode("+86$phone").let { it != null && it != before } }
        type(TestBackend.code("+86$phone"))
        tap("Verify and continue")
    }

    @Test
    fun childIsAddedEditedAndDeletedAfterACode() {
        val f = family()
        val avatar = BundledArtwork.avatars[2].symbol
        settings {
            tap("Add child")
            type("Leo", 0)
            compose.onAllNodesWithContentDescription("Built-in portrait")[2].apply { runCatching { performScrollTo() } }.performClick()
            tap("Save")
            server { live("children", f.familyId).any { it.s("displayName") == "Leo" && it.s("avatarSymbol") == avatar } }
            compose.waitUntil(30_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
            tap("Leo")
            type("Leon", 0)
            tap("Save")
            server { live("children", f.familyId).any { it.s("displayName") == "Leon" } }
            tap("Leon")
            tap("Delete child")
            verifyByCode(f.phone)
            server { live("children", f.familyId).none { it.s("displayName") == "Leon" } }
        }
    }

    @Test
    fun memberIsRemovedInvitationCreatedRefreshedRevokedAndFamilyDissolved() {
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
            server { activeCode() != null }
            compose.waitForText(activeCode()!!)
            tap("Refresh")
            tap("Revoke")
            tap("Revoke")
            server { all("invites").none { it.s("familyId") == f.familyId && it.s("status") == "ACTIVE" } }
            tap("Dissolve family")
            verifyByCode(f.phone)
            server { !get("families", f.familyId)!!.isNull("dissolvedAt") }
        }
    }

    @Test
    fun secondParentIsToldToLeaveBeforeJoiningByCodeAndLeaves() {
        val f = family()
        // Another parent joins and the two swap roles, so the app's parent is the second parent.
        val other = BackendStub.accessToken(BackendStub.signInAs("+86" + TestBackend.newPhone()))
        BackendStub.call(other, "POST", "account/family/invites/accept", json("inviteCode" to runBlocking { f.repository.createInvite() }.s("inviteCode")))
        BackendStub.edit { members(f.familyId).forEach { it.put("role", if (it.s("role") == "OWNER") "PARENT" else "OWNER") } }
        val zhao = BackendStub.accessToken(BackendStub.signInAs("+86" + TestBackend.newPhone()))
        BackendStub.call(zhao, "POST", "account/family/bootstrap", json("displayName" to "Zhao family", "localFamilyId" to stubs.backend.uuid()))
        val code = BackendStub.call(zhao, "POST", "account/family/invites").s("inviteCode")
        val me = BackendStub.edit { accountBy("PHONE", "+86${f.phone}")!!.s("accountId") }
        settings {
            tap("Family management")
            tap("Enter invitation code or link")
            type(code)
            tap("Save")
            compose.waitForText("Zhao family", substring = true)
            compose.waitForText("First leave through the family members page", substring = true)
            tap("Cancel")
            tap("Leave family")
            tap("Confirm")
            server { membership(me) == null }
        }
    }

    @Test
    fun accountIsDeletedAfterACode() {
        val f = family()
        val id = BackendStub.edit { accountBy("PHONE", "+86${f.phone}")!!.s("accountId") }
        settings {
            tap("Account and security")
            tap("Delete account")
            verifyByCode(f.phone)
            server { account(id)!!.s("status") == "DELETED" }
        }
    }
}
