/*
 * Exercises the Growth tab of parent mode: setting a weekly goal, saving, editing and skipping a
 * reward plan with a picked and cropped photo, and browsing last month's records both in the
 * reward history and in the archive. Each test creates a family with the child Mia through
 * TestBackend, launches MainActivity and taps nodes found by test tag or by text under a tagged
 * ancestor. Results are read back from BackendStub's live rows of the family. lastMonthHistory
 * writes rows straight into BackendStub's tables, so the two history tests see data only by
 * browsing back one month.
 */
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
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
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
import stubs.backend.json

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class GrowthTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** Waits until the node [matcher] finds can be used, then clicks it. */
    private fun tap(matcher: SemanticsMatcher) {
        // Polls for up to 30 s; a missing or disabled node makes the assertion throw, which
        // runCatching turns into false, so the wait goes on.
        compose.waitUntil(30_000) { runCatching { compose.onNode(matcher).assertIsEnabled() }.isSuccess }
        compose.onNode(matcher).performClick()
    }

    private fun tap(tag: String) = tap(hasTestTag(tag))

    /**
     * Limits a text match to nodes under the tag growth.slot.WEEKLY.false, so that Set reward,
     * Edit or Skip elsewhere on the tab is never tapped.
     */
    private fun slotButton(text: String) = hasText(text) and hasAnyAncestor(hasTestTag("growth.slot.WEEKLY.false"))

    /**
     * Reads BackendStub's live rows of a table for one family; used inside waitFor, it reads them
     * again on every poll.
     */
    private fun stored(type: String, familyId: String) = BackendStub.edit { live(type, familyId) }

    @Test
    fun weeklyGoalIsSetFromTheGrowthTab() {
        val family = runBlocking { TestBackend.family("Mia") }
        ActivityScenario.launch(MainActivity::class.java).use {
            tap("parent.tab.growth")
            tap("growth.goal.WEEKLY_DAYS")
            // NEXT_PERIOD mode; the saved goal must be 6, one step above the form's starting
            // value.
            tap("growth.mode.NEXT_PERIOD")
            tap("growth.step.plus")
            tap(hasText("Save"))
            compose.waitFor { stored("growthGoalSchedules", family.familyId).any { it.optString("goalType") == "WEEKLY_DAYS" && it.optInt("value") == 6 } }
        }
    }

    @Test
    fun rewardPlanWithAPickedCroppedPhotoIsSavedEditedAndSkipped() {
        val family = runBlocking { TestBackend.family("Mia") }
        val photo = File(ApplicationProvider.getApplicationContext<Application>().cacheDir, "bike.jpg")
        // A 64 by 48 JPEG written to the cache directory serves as the picked photo.
        photo.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            tap("parent.tab.growth")
            tap(slotButton("Set reward"))
            // An empty title is refused with the form's own message.
            tap(hasText("Save"))
            // Saving with an empty title is refused and the form stays open.
            compose.waitForText("Enter a reward title")
            compose.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("reward.title"))).performTextInput("Bike ride")
            tap("reward.pickPhoto")
            scenario.onActivity { activity ->
                val shadow = shadowOf(activity)
                // Answers the picker the app started with the photo file's URI as a successful
                // result.
                shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
            }
            // Done confirms the crop step; the photo then appears under the reward.photo tag.
            tap(hasText("Done"))
            compose.waitForTag("reward.photo")
            tap(hasText("Save"))
            compose.waitFor {
                // The plan counts as saved only once it is titled "Bike ride" and has a non-null
                // imageMediaAssetId.
                stored("familyRewardPlans", family.familyId).any { it.optString("title") == "Bike ride" && !it.isNull("imageMediaAssetId") }
            }
            // single fails unless exactly one plan exists for the family.
            val plan = stored("familyRewardPlans", family.familyId).single()
            // The media asset behind the plan has finished uploading.
            assertEquals("UPLOADED", BackendStub.edit { get("mediaAssets", plan.getString("imageMediaAssetId"))!!.optString("uploadStatus") })
            // Editing keeps the plan and its photo.
            tap(slotButton("Edit"))
            compose.waitForTag("reward.title")
            compose.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("reward.title"))).performTextReplacement("Bike trip")
            tap(hasText("Save"))
            compose.waitFor { stored("familyRewardPlans", family.familyId).single().optString("title") == "Bike trip" }
            // Editing the title leaves the same media asset id on the plan.
            assertEquals(plan.getString("imageMediaAssetId"), stored("familyRewardPlans", family.familyId).single().getString("imageMediaAssetId"))
            // Skipping the period turns the plan off.
            tap(slotButton("Skip"))
            // optBoolean defaults to true, so a missing isEnabled counts as still enabled and the
            // wait continues.
            compose.waitFor { !stored("familyRewardPlans", family.familyId).single().optBoolean("isEnabled", true) }
        }
    }

    /**
     * Last month's history of [child], written to the stand-in's store only (no sync sequence), as
     * older periods that only sync/archive hands out: an achieved day on the 10th, its week reached,
     * and a fulfilled monthly reward.
     */
    private fun lastMonthHistory(family: TestBackend.Family): LocalDate {
        // The 10th of the previous month, whatever today is.
        val day = YearMonth.now().minusMonths(1).atDay(10)
        // The Monday on or before that day; if the 10th is a Wednesday, the week runs from the 8th
        // to the 15th.
        val week = day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        // Fields every row shares, spread into each json call with *common.
        val common = arrayOf("familyId" to family.familyId, "childId" to family.childIds[0], "serviceRegion" to "mainlandChina", "revision" to 1)
        BackendStub.edit {
            // 1500 earned seconds are 25 minutes, above the 20-minute goal, matching achieved =
            // true.
            table("growthDayFacts")["d1"] = json("growthDayFactId" to "d1", "dateKey" to "$day", "earnedSeconds" to 1500, "goalMinutes" to 20, "achieved" to true, *common)
            table("growthPeriodRecords")["w1"] = json("growthPeriodRecordId" to "w1", "periodType" to "WEEKLY", "periodStartDate" to "$week",
                "periodEndDate" to "${week.plusWeeks(1)}", "currentGrowthDays" to 1, "targetDaysSnapshot" to 1, "hasEverReachedGoal" to true, *common)
            // A monthly record spanning from the 1st of that month to the 1st of the next.
            table("familyRewardRecords")["r1"] = json("familyRewardRecordId" to "r1", "familyRewardPlanId" to "p1", "periodType" to "MONTHLY",
                "periodStartDate" to "${day.withDayOfMonth(1)}", "periodEndDate" to "${day.withDayOfMonth(1).plusMonths(1)}", "titleSnapshot" to "Kite day",
                "status" to "FULFILLED", "targetDaysSnapshot" to 1, "growthDaysAtUnlock" to 1, *common)
        }
        return day
    }

    @Test
    fun rewardRecordsOfThePreviousMonthComeFromTheArchive() {
        val family = runBlocking { TestBackend.family("Mia") }
        lastMonthHistory(family)
        ActivityScenario.launch(MainActivity::class.java).use {
            tap("parent.tab.growth")
            tap("growth.records")
            // Steps the history back one month, to where the seeded reward record lies.
            tap("reward.history.previous")
            compose.waitForText("Kite day")
            compose.waitForText("Achieved · Fulfilled")
        }
    }

    @Test
    fun growthArchiveShowsADayPickedInTheCalendarTheWeeksAndTheRewards() {
        val family = runBlocking { TestBackend.family("Mia") }
        val day = lastMonthHistory(family)
        ActivityScenario.launch(MainActivity::class.java).use {
            tap("parent.tab.growth")
            tap("growth.archive")
            tap("archive.month.previous")
            tap("archive.calendar")
            // The day's tag carries the date in LocalDate's ISO form, as built into
            // archive.day.$day.
            tap("archive.day.$day")
            // The day header uses the pattern "MMM d, EEE" in the default locale.
            compose.waitForText(day.format(DateTimeFormatter.ofPattern("MMM d, EEE", Locale.getDefault())))
            compose.waitForText("Daily growth goal reached")
            tap(hasText("Monthly summary"))
            tap(hasText("Weekly summaries"))
            compose.waitForText("✓ Weekly goal reached")
            // Several Close nodes match, so the last one found is clicked.
            compose.onAllNodesWithText("Close").onLast().performClick()
            tap(hasText("Family reward records"))
            compose.waitForText("Kite day")
        }
    }
}
