package com.milador.questu.parent

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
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

    /** Waits until the node tagged [tag] can be used, then clicks it. */
    private fun tap(tag: String) {
        compose.waitUntil(30_000) { runCatching { compose.onNodeWithTag(tag).assertIsEnabled() }.isSuccess }
        compose.onNodeWithTag(tag).performClick()
    }

    private fun stored(type: String, familyId: String) = BackendStub.edit { live(type, familyId) }

    @Test
    fun weeklyGoalIsSetFromTheGrowthTab() {
        val family = runBlocking { TestBackend.family("Mia") }
        ActivityScenario.launch(MainActivity::class.java).use {
            tap("parent.tab.growth")
            tap("growth.goal.WEEKLY_DAYS")
            tap("growth.mode.NEXT_PERIOD")
            tap("growth.step.plus")
            compose.onNodeWithText("Save").performClick()
            compose.waitUntil(30_000) { stored("growthGoalSchedules", family.familyId).any { it.optString("goalType") == "WEEKLY_DAYS" && it.optInt("value") == 6 } }
        }
    }
}
