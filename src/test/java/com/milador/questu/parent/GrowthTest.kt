package com.milador.questu.parent

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.BackendStub

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class GrowthTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** Waits until the node [matcher] finds can be used, then clicks it. */
    private fun tap(matcher: SemanticsMatcher) {
        compose.waitUntil(30_000) { runCatching { compose.onNode(matcher).assertIsEnabled() }.isSuccess }
        compose.onNode(matcher).performClick()
    }

    private fun tap(tag: String) = tap(hasTestTag(tag))

    private fun slotButton(text: String) = hasText(text) and hasAnyAncestor(hasTestTag("growth.slot.WEEKLY.false"))

    private fun stored(type: String, familyId: String) = BackendStub.edit { live(type, familyId) }

    @Test
    fun weeklyGoalIsSetFromTheGrowthTab() {
        val family = runBlocking { TestBackend.family("Mia") }
        ActivityScenario.launch(MainActivity::class.java).use {
            tap("parent.tab.growth")
            tap("growth.goal.WEEKLY_DAYS")
            tap("growth.mode.NEXT_PERIOD")
            tap("growth.step.plus")
            tap(hasText("Save"))
            compose.waitUntil(30_000) { stored("growthGoalSchedules", family.familyId).any { it.optString("goalType") == "WEEKLY_DAYS" && it.optInt("value") == 6 } }
        }
    }

    @Test
    fun rewardPlanWithAPickedCroppedPhotoIsSavedThenSkipped() {
        val family = runBlocking { TestBackend.family("Mia") }
        val photo = File(ApplicationProvider.getApplicationContext<Application>().cacheDir, "bike.jpg")
        photo.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            tap("parent.tab.growth")
            tap(slotButton("Set reward"))
            // An empty title is refused with the form's own message.
            tap(hasText("Save"))
            compose.waitForText("Enter a reward title")
            compose.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("reward.title"))).performTextInput("Bike ride")
            tap("reward.pickPhoto")
            scenario.onActivity { activity ->
                val shadow = shadowOf(activity)
                shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
            }
            tap(hasText("Done"))
            compose.waitForTag("reward.photo")
            tap(hasText("Save"))
            compose.waitUntil(30_000) {
                stored("familyRewardPlans", family.familyId).any { it.optString("title") == "Bike ride" && !it.isNull("imageMediaAssetId") }
            }
            val plan = stored("familyRewardPlans", family.familyId).single()
            assertEquals("UPLOADED", BackendStub.edit { get("mediaAssets", plan.getString("imageMediaAssetId"))!!.optString("uploadStatus") })
            // Skipping the period turns the plan off.
            tap(slotButton("Skip"))
            compose.waitUntil(30_000) { !stored("familyRewardPlans", family.familyId).single().optBoolean("isEnabled", true) }
        }
    }
}
