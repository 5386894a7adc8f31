/*
 * Checks the parent app's notification setup and how it routes notification clicks. It launches
 * MainActivity for a seeded family and denies the notification permission through Robolectric's
 * shadow, which must leave no push registration row. It then grants the permission, waits for a
 * registration keyed by this device's id, and disables notifications again. Finally it delivers
 * two PENDING_REVIEW clicks through PushSdk: one hashed for another device id, which must be
 * dropped without leaving settings, and one for this device, which must open the review history.
 */
package com.milador.questu.parent

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.milador.questu.parent.data.ParentRepository
import com.milador.questu.parent.push.ParentPush
import com.milador.questu.parent.push.PushRoutePolicy
import com.milador.questu.stubs.push.PushSdk
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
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
class PushTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Builds the JSON that PushSdk delivers as a tapped notification, with a route of type
     * PENDING_REVIEW carrying scopeHash.
     */
    private fun reviewClick(scopeHash: String) =
        PushSdk.deliverClick("""{"questuRoute":{"type":"PENDING_REVIEW","scopeHash":"$scopeHash"}}""")

    @Test
    fun notificationsAreEnabledOrDeniedThenDisabledAndOnlyThisDevicesReviewClickOpensTheReviewTab() {
        // pushScope supplies the account, family and device ids that the registration lookup and
        // both click hashes use; !! fails fast if the repository has none.
        val scope = runBlocking { TestBackend.family("Mia") }.repository.pushScope!!
        // Looks the registration up by device id on each call, giving null while none is stored.
        val registered = { BackendStub.edit { get("pushRegistrations", scope.deviceId) } }
        ActivityScenario.launch(MainActivity::class.java).use { activity ->
            compose.waitForTag("parent.settings")
            compose.onNodeWithTag("parent.settings").performClick()
            compose.waitForText("Set up notifications")
            compose.waitForIdle() // the settings sheet has slid in
            // The system asks for the permission (request 5311) and the user denies it.
            compose.onNodeWithText("Set up notifications").performScrollTo().performClick()
            // onActivity returns nothing, so the result is captured in a local and returned
            // afterwards; the wait ends once Robolectric records a request with code 5311.
            compose.waitUntil(30_000) { var asked = false; activity.onActivity { asked = shadowOf(it).lastRequestedPermission?.requestCode == 5311 }; asked }
            activity.onActivity {
                // The denial is fed to the activity by hand, because Robolectric records the
                // request but no dialog answers it.
                it.onRequestPermissionsResult(5311, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_DENIED))
            }
            compose.waitForText("System notification permission is denied.")
            assertNull(registered())

            // Granting through the application's shadow lets the next tap go on to register, which
            // the following wait confirms.
            shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            compose.onNodeWithText("Set up notifications").performScrollTo().performClick()
            compose.waitFor { registered() != null }
            assertTrue(registered()!!.getString("provider") == "TENCENT_PUSH")
            compose.waitForText("Device registered", substring = true)

            compose.onNodeWithText("Disable notifications").performScrollTo().performClick()
            compose.waitFor { registered() == null }
            compose.waitForText("Business notifications are disabled.")

            // A click meant for another device's scope is dropped; this device's opens the review tab.
            reviewClick(PushRoutePolicy.scopeHash(ParentRepository.SERVICE_REGION, scope.accountId, scope.familyId, "other-device"))
            // Even the dropped click clears pendingRoute, so waiting for null shows it was handled
            // before the test checks that nothing opened.
            compose.waitUntil(30_000) { ParentPush.pendingRoute.value == null }
            compose.waitForIdle()
            assertTrue(compose.onAllNodesWithTag("review.history").fetchSemanticsNodes().isEmpty())
            // The settings sheet is still shown, so the foreign click did not navigate away.
            compose.onNodeWithText("Disable notifications").assertExists()
            // Same hash inputs as above but with this device's id, so this click is routed.
            reviewClick(PushRoutePolicy.scopeHash(ParentRepository.SERVICE_REGION, scope.accountId, scope.familyId, scope.deviceId))
            compose.waitForTag("review.history")
        }
    }
}
