/*
 * Runs the parent app's settings flows against BackendStub: the plan sheet, renaming the family,
 * removing a listed device, linking an email and replacing the phone, and setting then changing
 * the account password. Each test seeds a family, opens MainActivity's settings sheet through
 * settings, and drives it with tap and type by visible text and field index. It confirms each
 * result with server, which polls a predicate over the store until it holds. The closed helper
 * waits for every text field to go away, so field indexes in the next form count from its own
 * first field.
 */
package com.milador.questu.parent

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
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

    @get:Rule
    val applyWrites = ApplySnapshotWrites()

    /**
     * Defaults to one child named Mia; runBlocking bridges the suspending TestBackend.family call.
     */
    private fun family(vararg children: String = arrayOf("Mia")) = runBlocking { TestBackend.family(*children) }

    /** Opens MainActivity's settings sheet and runs [block] in it. */
    private fun settings(block: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { compose.openSettings(); block() }

    private fun tap(text: String, substring: Boolean = false, index: Int = -1) = compose.tapText(text, substring, index)

    private fun type(index: Int, text: String) = compose.typeText(text, index)

    /** Waits until the open form has closed. */
    private fun closed() = compose.waitUntil(30_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }

    /**
     * Each poll evaluates check inside BackendStub.edit, so it sees whatever the app has saved so
     * far.
     */
    private fun server(check: Store.() -> Boolean) = compose.waitFor { BackendStub.edit(check) }

    /**
     * Looks the account up by its +86 phone identity; !! fails if no such account exists.
     */
    private fun acct(phone: String) = BackendStub.edit { accountBy("PHONE", "+86$phone")!! }

    @Test
    fun planSheetShowsFreeAndRefreshes() {
        family()
        settings {
            tap("Plan and subscription")
            compose.waitForText("Free")
            tap("Refresh subscription status")
            // Waiting for the full "Current plan" line, not just "Free", shows that the sheet
            // rendered the refreshed status.
            compose.waitForText("Current plan: Free")
        }
    }

    @Test
    fun ownerRenamesTheFamily() {
        val f = family()
        settings {
            // Tapping the current family name opens the rename form.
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
            // A CHILD binding with an empty account id and no revokedAt, put straight into the
            // store so the device list has an entry the test controls.
            val binding = json(
                "deviceBindingId" to stubs.backend.uuid(), "familyId" to f.familyId, "accountId" to "", "deviceId" to "tablet",
                "deviceRole" to "CHILD", "deviceName" to "Mia's tablet", "displayName" to "Mia's tablet", "revokedAt" to null,
            )
            // The stored row's id is kept so revocation can be checked later.
            put("bindings", binding.s("deviceBindingId"), binding).s("deviceBindingId")
        }
        settings {
            tap("Family management")
            tap("Device management", substring = true)
            compose.waitForText("Mia's tablet")
            // More than one node reads "Remove device", so an index picks the one to tap.
            tap("Remove device", index = 1)
            tap("Confirm")
            // Removal keeps the binding row and only sets its revokedAt.
            server { !get("bindings", id)!!.isNull("revokedAt") }
        }
    }

    @Test
    fun emailIsLinkedAndPhoneReplaced() {
        val f = family()
        // Derived from the family's phone, for example p<phone>@example.com.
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
            // Replacing the phone takes two codes: one sent to the current phone, then one to the
            // new number typed into the second field.
            compose.waitForText("Code sent to the current identity")
            type(0, TestBackend.code("+86${f.phone}"))
            type(1, phone)
            tap("Send code")
            compose.waitForText("Confirm")
            type(0, TestBackend.code("+86$phone"))
            tap("Confirm")
            // Success means an account can now be found by the new phone.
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
            // The store keeps the password as entered, so it can be compared as plain text.
            server { acct(f.phone).s("password") == "first-pass-1" }
            closed()
            tap("Change account password")
            type(0, "wrong-pass-1")
            type(1, "second-pass-2")
            type(2, "second-pass-2")
            tap("Save")
            compose.waitForText("Incorrect account or password")
            // After the refusal the other fields keep their values, so only field 0 is typed again
            // before saving.
            type(0, "first-pass-1")
            tap("Save")
            server { acct(f.phone).s("password") == "second-pass-2" }
        }
    }
}
