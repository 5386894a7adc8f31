/*
 * Drives the sign-in page end to end through the Compose test rule: code sign-in with
 * registration, password sign-in, creating an account and resetting a password in a sheet, the
 * outbound links, and sign-out from two places. Verification codes are read back from
 * BackendStub's log with TestBackend.code, and account data is seeded or checked directly in
 * BackendStub's store, so each test starts the backend first. Refused actions go through
 * waitForRefusal, which also fails the test if the generic connection message appeared at any
 * point.
 */
package com.milador.questu.parent

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.milador.questu.parent.data.ParentRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.BackendStub

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class SignInTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Indexes count every node with a set-text action in tree order: on the page, 0 is the
     * identifier field and 1 the code or password field, and the fields of a sheet come after
     * these two.
     */
    private fun type(index: Int, text: String) =
        compose.onAllNodes(hasSetTextAction())[index].performTextReplacement(text)

    /**
     * Clicks the last node with this text, because a page label and a dialog's button can share
     * it; the second Sign out click in the sign-out test relies on this. With no match the index
     * is -1 and the lookup fails.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()

    /**
     * Waits until no node tagged operation.global remains, so the next click does not land while
     * that operation is still running.
     */
    private fun idle() = compose.waitUntil(30_000) { compose.onAllNodesWithTag("operation.global").fetchSemanticsNodes().isEmpty() }

    /** Waits for the app's own [message] for a refused action; the generic failure message never shows meanwhile. */
    private fun waitForRefusal(message: String) {
        // Kept across every poll, because the generic message could show and vanish before the
        // specific one arrives; a single check at the end would miss it.
        var generic = false
        compose.waitUntil(30_000) {
            generic = generic || compose.onAllNodesWithText("Check your connection", substring = true).fetchSemanticsNodes().isNotEmpty()
            compose.onAllNodesWithText(message).fetchSemanticsNodes().isNotEmpty()
        }
        assertFalse("the generic failure message showed", generic)
    }

    private fun launch(block: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { block() }

    /** An account on the stand-in with a password, not signed in on this phone. */
    private fun account(password: String): String {
        // The account is made by signing in on BackendStub directly and then giving its stored
        // record a password, so the app on this device holds no session for it.
        TestBackend.start()
        val phone = TestBackend.newPhone()
        BackendStub.signInAs("+86$phone")
        BackendStub.edit { accountBy("PHONE", "+86$phone")!!.put("password", password) }
        return phone
    }

    @Test
    fun codeSignInRegistersAndAWrongCodeIsRefused() {
        TestBackend.start()
        val phone = TestBackend.newPhone()
        launch {
            compose.waitForText("Account sign in")
            type(0, phone)
            click("Send code")
            // The code is read only once it is in the log, because TestBackend.code throws when
            // there is none yet.
            compose.waitFor { BackendStub.latestCode("+86$phone") != null }
            // Field 1 is typed only after the Send code button is gone, that is, after the page
            // has moved on to code entry.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Send code").fetchSemanticsNodes().isEmpty() }
            val code = TestBackend.code("+86$phone")
            // Picks a code that is sure to differ from the real one: 000000, or 111111 when 000000
            // is the real code.
            type(1, if (code == "000000") "111111" else "000000")
            click("Sign in / Register")
            waitForRefusal("Incorrect verification code")
            // performTextReplacement overwrites the wrong code in the same field rather than
            // appending to it.
            type(1, code)
            click("Sign in / Register")
            compose.waitForText("Create or join a family")
        }
    }

    @Test
    fun passwordSignIn() {
        val phone = account("secret-pass-1")
        launch {
            compose.waitForText("Account sign in")
            click("Password")
            type(0, phone)
            type(1, "wrong-pass-1")
            click("Sign in")
            // The wrong password must give the account-or-password refusal, not the generic
            // connection failure.
            waitForRefusal("Incorrect account or password")
            type(1, "secret-pass-1")
            click("Sign in")
            compose.waitForText("Create or join a family")
        }
    }

    @Test
    fun createAccountWithAPassword() {
        TestBackend.start()
        val phone = TestBackend.newPhone()
        launch {
            compose.waitForText("Account sign in")
            click("Password")
            type(0, phone)
            // Create account opens a sheet whose fields follow the page's two; Get code there
            // requests the registration code.
            click("Create account")
            compose.waitForText("Get code")
            click("Get code")
            compose.waitFor { BackendStub.latestCode("+86$phone") != null }
            // The sheet's fields come after the page's two: identifier, code, password, confirm.
            type(3, TestBackend.code("+86$phone"))
            type(4, "new-pass-123")
            type(5, "new-pass-123")
            click("Verify and register")
            compose.waitForText("Create or join a family")
        }
        // Reads the stored account back from BackendStub to check that it got the password chosen
        // in the sheet.
        assertEquals("new-pass-123", BackendStub.edit { accountBy("PHONE", "+86$phone")!!.getString("password") })
    }

    @Test
    fun resetAForgottenPasswordThenSignInWithIt() {
        val phone = account("old-pass-123")
        launch {
            compose.waitForText("Account sign in")
            click("Password")
            type(0, phone)
            click("Forgot password?")
            compose.waitForText("Get code")
            // TestBackend.code throws when the log has no code, so account() must have left one.
            // The wait then compares against that earlier code, so the reset's own code is the one
            // typed.
            val before = TestBackend.code("+86$phone")
            click("Get code")
            compose.waitFor { BackendStub.latestCode("+86$phone") != before }
            type(3, TestBackend.code("+86$phone"))
            type(4, "new-pass-456")
            type(5, "new-pass-456")
            click("Reset password")
            // The sheet is taken as closed once its Get code button is gone. The identifier typed
            // earlier stays in field 0, so only the new password is entered.
            compose.waitUntil(30_000) { compose.onAllNodesWithText("Get code").fetchSemanticsNodes().isEmpty() }
            type(1, "new-pass-456")
            click("Sign in")
            compose.waitForText("Create or join a family")
        }
    }

    @Test
    fun privacyTermsWebsiteAndSupportLinksOpenTheBrowserAndMail() {
        // Registers an exported activity that takes https VIEW intents on the shadow package
        // manager, so the app's link launches have a handler to resolve to.
        val browser = ComponentName("org.example.browser", "org.example.browser.Main")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(browser).exported = true
            addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme("https")
            })
        }
        // Pops the next started activity from the application's shadow, so each assertion sees
        // only the intent from the click just before it; null if nothing was started.
        fun opened() = shadowOf(app).nextStartedActivity?.let { "${it.action} ${it.data}" }
        TestBackend.start()
        launch {
            compose.waitForText("Account sign in")
            click("Privacy")
            assertEquals("android.intent.action.VIEW https://www.parentapp.example/privacy", opened())
            click("Terms")
            assertEquals("android.intent.action.VIEW https://www.parentapp.example/terms", opened())
        }
        // This launch restores the stored session of a family that is set up, so the header's
        // settings button is there to tap.
        runBlocking { TestBackend.family("Mia") }
        launch {
            compose.waitForTag("parent.settings")
            compose.onNodeWithTag("parent.settings").performClick()
            compose.waitForText("Official website")
            compose.onNodeWithText("Official website").performScrollTo().performClick()
            assertEquals("android.intent.action.VIEW https://www.app-site.example/", opened())
            compose.onNodeWithText("Privacy Policy").performScrollTo().performClick()
            assertEquals("android.intent.action.VIEW https://www.app-site.example/privacy", opened())
            compose.onNodeWithText("Contact us").performScrollTo().performClick()
            assertEquals("android.intent.action.SENDTO mailto:support@app-site.example", opened())
        }
    }

    @Test
    fun signOutFromTheSetupPageAndFromSettings() {
        TestBackend.start()
        val phone = TestBackend.newPhone()
        // Signs in through the repository only, with no family created, so the launch below
        // restores the session at the family setup page.
        runBlocking {
            val repository = ParentRepository(app)
            val challenge = repository.requestCode(phone)
            repository.loginCode(challenge.getString("verificationChallengeId"), TestBackend.code("+86$phone"))
        }
        launch {
            compose.waitForText("Create or join a family")
            // Lets any running operation finish before Sign out is tapped.
            idle()
            click("Sign out")
            compose.waitForText("Sign out?")
            // The second tap hits the confirmation dialog's Sign out, the last node with that
            // text.
            click("Sign out")
            compose.waitForText("Account sign in")
        }
        val family = runBlocking { TestBackend.family("Mia") }
        launch {
            compose.openSettings()
            compose.waitForText("Account and security")
            compose.onNodeWithText("Account and security").performScrollTo().performClick()
            compose.waitForText("Sign out")
            compose.onNodeWithText("Sign out").performScrollTo().performClick()
            compose.waitForText("Confirm")
            click("Confirm")
            compose.waitForText("Account sign in")
        }
        // Finds the account that family created, by its phone identifier, in BackendStub's store.
        val account = BackendStub.edit { accountBy("PHONE", "+86${family.phone}")!!.getString("accountId") }
        // No session of that account may be left without endedAt, so sign-out has to end the
        // session on the backend as well as locally; with no sessions at all this holds trivially.
        assertTrue(BackendStub.edit { all("sessions").filter { it.getString("accountId") == account }.none { it.isNull("endedAt") } })
        // Local data is cleared: a new start finds no stored session.
        launch { compose.waitForText("Account sign in") }
    }
}
