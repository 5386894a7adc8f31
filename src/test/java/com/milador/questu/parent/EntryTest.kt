/*
 * Drives MainActivity under Robolectric through what a parent meets before the main tabs:
 * following an invitation link, scanning or typing an invitation code, creating a family,
 * replacing another bound parent device, creating the first child and confirming the plan online.
 * Each test first prepares server state, either through BackendStub directly or through the app's
 * ParentRepository. It then launches the activity with ActivityScenario and steers the Compose UI
 * by visible texts and test tags. Most tests end by reading BackendStub's tables to check what the
 * UI wrote. Both signedIn and otherOwner call TestBackend.start before their first request.
 */
package com.milador.questu.parent

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.client.android.Intents
import com.milador.questu.parent.data.BundledArtwork
import com.milador.questu.parent.data.ParentRepository
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendStub
import stubs.backend.json
import stubs.backend.s

/**
 * The qualifiers fix a 411 by 914 dp screen, so the pixel coordinates sampled in
 * familyIsCreatedWithTheNameCutTo32 fall on the same layout every run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real drawing, for the disabled button's colour
class EntryTest {
    /**
     * An empty compose rule does not launch an activity of its own; it attaches to whichever one
     * ActivityScenario starts, so a test may launch MainActivity several times.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter, so each use reads the application context of the current Robolectric run instead
     * of one captured when the class was built.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** A parent signed in on this phone through the app's repository; the session stays stored. */
    private fun signedIn(phone: String = TestBackend.newPhone()) = runBlocking {
        // Started before the repository's first request, which needs the backend running.
        TestBackend.start()
        // Because of also, signedIn returns the repository itself, so callers can chain calls such
        // as createFamily or confirmParentEntry on it.
        ParentRepository(app).also {
            val challenge = it.requestCode(phone)
            // The challenge id from requestCode is sent back together with the code TestBackend
            // holds for the same number.
            it.loginCode(challenge.getString("verificationChallengeId"), TestBackend.code("+86$phone"))
        }
    }

    /** The owner of "Wang family" signed in on another phone ("Old phone", bound if [bind]): token to familyId. */
    private fun otherOwner(phone: String = TestBackend.newPhone(), bind: Boolean = false): Pair<String, String> {
        TestBackend.start()
        // Signs in through BackendStub rather than the app, so this session exists only as the
        // returned token, on a device named "Old phone".
        val token = BackendStub.accessToken(BackendStub.signInAs("+86$phone", deviceName = "Old phone"))
        // Each call sends a fresh random localFamilyId to the bootstrap endpoint.
        val family = BackendStub.call(token, "POST", "account/family/bootstrap",
            json("localFamilyId" to UUID.randomUUID().toString(), "displayName" to "Wang family", "serviceRegion" to "mainlandChina"))
        val familyId = family.getJSONObject("family").getString("familyId")
        // With bind, this "Old phone" session takes the PARENT device role for the family.
        if (bind) BackendStub.call(token, "PATCH", "account/family/device-binding",
            json("familyId" to familyId, "serviceRegion" to "mainlandChina", "deviceRole" to "PARENT"))
        return token to familyId
    }

    /** An active invitation to "Wang family" (inviteCode, inviteUrl). */
    private fun invitation(): JSONObject = BackendStub.call(otherOwner().first, "POST", "account/family/invites")

    /**
     * An explicit ACTION_VIEW intent aimed at MainActivity, carrying the link as its data the way
     * a tapped link arrives.
     */
    private fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link), app, MainActivity::class.java)

    private fun click(text: String) {
        // Polls for up to 30 s; runCatching turns the assertion error for a missing or disabled
        // node into false, so the wait continues instead of failing at once. onNodeWithText
        // matches the whole text exactly.
        compose.waitUntil(30_000) { runCatching { compose.onNodeWithText(text).assertIsEnabled() }.isSuccess }
        compose.onNodeWithText(text).performClick()
    }

    @Test
    fun invitationLinkIsKeptUntilSignInThenOpensTheReview() {
        val link = invitation().getString("inviteUrl")
        // With its last character dropped the link is no longer valid: the app shows plain sign-in
        // and the repository keeps no pending invitation, as the next line checks.
        ActivityScenario.launch<MainActivity>(view(link.dropLast(1))).use { compose.waitForText("Account sign in") }
        assertEquals(null, ParentRepository(app).pendingInvitation.value)
        // The intact link, opened while signed out, is remembered and named on the sign-in screen.
        ActivityScenario.launch<MainActivity>(view(link)).use {
            compose.waitForText("Sign in to continue your family invitation.")
        }
        // Signing in through the repository and then launching with no intent at all shows the
        // invitation was kept across launches and now opens for review.
        signedIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Wang family")
            compose.waitForText("Confirm joining")
        }
    }

    @Test
    fun scanAsksForTheCameraAndAScannedInvitationOpensPastTheFamilyStage() {
        val link = invitation().getString("inviteUrl")
        // Creates a family with the child Mia, so the app opens on screens that have the settings
        // entry.
        runBlocking { TestBackend.family("Mia") }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForTag("parent.settings")
            compose.onNodeWithTag("parent.settings").performClick()
            click("Family management")
            // The label starts with two spaces, and the exact-text match needs them.
            click("  Scan invitation QR code")
            scenario.onActivity {
                val request = shadowOf(it).lastRequestedPermission
                // Answers the app's camera request with a denial, which must produce the toast
                // asserted next.
                it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            }
            assertEquals("Camera access was denied. You can enter an invitation link or code.", ShadowToast.getTextOfLatestToast())
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            // After CAMERA is granted, checkActivities(true) makes Robolectric throw when a
            // started intent resolves to no activity.
            shadowOf(app).checkActivities(true)
            // Each scan clicks the button again, checks that the journeyapps CaptureActivity was
            // started, and returns the text under Intents.Scan.RESULT as a successful result.
            fun scan(text: String) {
                click("  Scan invitation QR code")
                scenario.onActivity {
                    val started = shadowOf(it).nextStartedActivityForResult
                    assertEquals("com.journeyapps.barcodescanner.CaptureActivity", started.intent.component?.className)
                    shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, text))
                }
            }
            scan("not an invitation")
            assertEquals("Scan a valid QuestU parent invitation", ShadowToast.getTextOfLatestToast())
            // Spaces around the real link must not stop it from being recognised.
            scan(" $link ")
            click("View invitation")
            compose.waitForText("Wang family")
        }
    }

    @Test
    fun typedCodeIsPreviewedRecheckedCancelledAndAcceptedThenThisPhoneEnters() {
        val code = invitation().getString("inviteCode")
        signedIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            click("Join an existing family")
            // "AB1" is a code the backend does not know, which produces the not-found message.
            compose.onNode(hasSetTextAction()).performTextInput("AB1")
            click("Preview invitation")
            compose.waitForText("Invitation not found. Check the code.")
            // The real code in lower case is still accepted.
            compose.onNode(hasSetTextAction()).performTextReplacement(code.lowercase())
            click("Preview invitation")
            click("Recheck")
            compose.waitForText("Wang family")
            click("Cancel")
            // Waits until no "Family invitation" text remains, so the next preview starts from a
            // closed review.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Family invitation").fetchSemanticsNodes().isEmpty() }
            click("Preview invitation")
            click("Confirm joining")
            click("Use this phone and enter")
            compose.waitForTag("parent.tabs")
        }
        // Once the invitation is accepted, its row in BackendStub's invites table has status USED.
        assertEquals("USED", BackendStub.edit { all("invites").first { it.s("inviteCode") == code }.s("status") })
    }

    @Test
    fun familyIsCreatedWithTheNameCutTo32() {
        signedIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            click("Create family")
            // Next stays disabled while the name field is empty.
            compose.onNodeWithText("Next").assertIsNotEnabled()
            // Disabled, the button is not green: no green fill shows through it.
            val button = compose.onNodeWithText("Next").fetchSemanticsNode().boundsInWindow
            it.onActivity { activity ->
                val view = activity.window.decorView
                val pixel = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
                    .getPixel(button.left.toInt() + 20, button.center.y.toInt())
                assertTrue("%08x".format(pixel), Color.green(pixel) - Color.red(pixel) < 20)
            }
            // 36 characters ("Lin" twelve times), 4 more than the 32 allowed.
            compose.onNode(hasSetTextAction()).performTextInput("Lin".repeat(12))
            click("Next")
            compose.waitForText("Create a child 🌱")
        }
        // The stored name is the first 32 characters: ten "Lin" plus "Li".
        assertEquals("Lin".repeat(12).take(32), BackendStub.edit { all("families").last().s("displayName") })
    }

    @Test
    fun anotherParentDeviceIsReplacedToEnter() {
        val phone = TestBackend.newPhone()
        // The same phone number already owns a family bound to "Old phone".
        val (_, familyId) = otherOwner(phone, bind = true)
        // Signing in on this device with that number leads to the offer to replace the old device.
        signedIn(phone)
        ActivityScenario.launch(MainActivity::class.java).use {
            click("Replace")
            click("Replace and enter")
            compose.waitForText("Create a child 🌱")
        }
        // After replacement the family has exactly one binding, and it is not "Old phone".
        assertEquals(listOf(false), BackendStub.edit { bindings(familyId).map { it.s("deviceName") == "Old phone" } })
    }

    @Test
    fun firstChildIsCreatedThenParentModeOpensAndExitSetupSignsOut() {
        val phone = TestBackend.newPhone()
        // Creates the family through the repository, so the app starts inside setup.
        runBlocking { signedIn(phone).createFamily("Lin family") }
        ActivityScenario.launch(MainActivity::class.java).use {
            // Exiting setup asks for confirmation and then signs out.
            click("Exit setup")
            click("Confirm")
            compose.waitForText("Account sign in")
        }
        // Signing in again and confirming parent entry through the repository brings the next
        // launch to child creation.
        runBlocking { signedIn(phone).confirmParentEntry() }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Create a child 🌱")
            compose.onNode(hasSetTextAction()).performTextInput("Ava")
            // The third "Built-in portrait" node (index 2), looked up again on every call so a
            // recomposed list is read afresh.
            val portrait = { compose.onAllNodesWithContentDescription("Built-in portrait")[2] }
            compose.waitUntil(30_000) { runCatching { portrait().assertIsEnabled() }.isSuccess }
            portrait().performClick()
            click("Next")
            click("Enter parent mode")
            compose.waitForTag("parent.childSelector")
            compose.onNodeWithTag("parent.childSelector").assertTextContains("Ava")
        }
        // Index 2 on screen maps to BundledArtwork.avatars[2], whose symbol the child row stores
        // as avatarSymbol.
        assertEquals(BundledArtwork.avatars[2].symbol, BackendStub.edit { all("children").last { it.s("displayName") == "Ava" }.s("avatarSymbol") })
    }

    @Test
    fun accessIsVerifiedOnlineAndAnExpiredPlanContinuesWithFree() {
        val family = runBlocking { TestBackend.family("Mia") }
        // Rewrites billingState in BackendStub's families table, then calls listener for that
        // family.
        fun plan(state: String) = BackendStub.edit {
            get("families", family.familyId)!!.put("billingState", state)
            listener(family.familyId, true)
        }
        // ENTITLEMENT_UNCONFIRMED is in place before launch, so the app opens asking for an online
        // refresh.
        plan("ENTITLEMENT_UNCONFIRMED")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Refresh online to confirm")
            // Changed before the refresh is clicked, so the refresh reads DOWNGRADE_PENDING.
            plan("DOWNGRADE_PENDING")
            click("Refresh online to confirm")
            click("Continue with Free")
            // "Continue with Free" is shown twice: first as the offer, then on a one-step screen.
            compose.waitForText("Step 1 of 1")
            click("Continue with Free")
            // Waits until the backend's billingState becomes FREE before the tabs are expected.
            compose.waitFor { BackendStub.edit { get("families", family.familyId)!!.s("billingState") } == "FREE" }
            compose.waitForTag("parent.tabs")
        }
    }
}
