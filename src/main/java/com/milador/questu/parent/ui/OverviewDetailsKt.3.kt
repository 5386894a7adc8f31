@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.milador.questu.parent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import com.milador.questu.parent.data.ParentRepository
import com.milador.questu.parent.data.ParentState

// Restart-scope callbacks and state setters used by the overview and sheet composables.
// In each restart callback the trailing Int is the scope's own flag and is not used.
class OverviewDetailsKt {
    /**
     * Bit 0 of changed forces WeeklyTasksSheet to run rather than skip, because a restart means
     * its scope was invalidated.
     */
    private fun weeklyTasksSheetUpdate(state: ParentState, title: String, onDone: () -> Unit, onOpenPendingFamilyTasks: () -> Unit, changed: Int, composer: Composer, force: Int): Unit = WeeklyTasksSheet(state, title, onDone, onOpenPendingFamilyTasks, composer, updateChangedFlags(changed or 1))

    /**
     * Same forcing as above, and defaults stays unchanged so omitted parameters keep their
     * defaults on restart.
     */
    private fun todayTasksSheetUpdate(state: ParentState, title: String, onDone: () -> Unit, repository: ParentRepository, launchTask: (suspend () -> Unit) -> Unit, changed: Int, defaults: Int, composer: Composer, force: Int): Unit = TodayTasksSheet(state, title, onDone, repository, launchTask, composer, updateChangedFlags(changed or 1), defaults)

    /**
     * Only the first changed word gets bit 0 set, which forces the sheet to run instead of
     * skipping when its scope restarts. changed1 holds flags for later parameters and only passes
     * through updateChangedFlags. defaults is forwarded unchanged so omitted arguments keep their
     * defaults.
     */
    private fun overviewDetailSheetUpdate(
        title: String,
        onClose: () -> Unit,
        sheetHeight: Dp?,
        latestDeltaText: String,
        summaryText: String,
        onMeasuredHeightChange: () -> Unit,
        measureContent: Boolean,
        nestedScrollConnection: Any?,
        lockDismiss: Boolean,
        headerContent: (ColumnScope, Composer, Int) -> Unit,
        bodyContent: (ColumnScope, Composer, Int) -> Unit,
        footerContent: (ColumnScope, Composer, Int) -> Unit,
        changed: Int,
        changed1: Int,
        defaults: Int,
        composer: Composer,
        force: Int
    ) = OverviewDetailSheet__6lLnCg(
        title, onClose, sheetHeight, latestDeltaText, summaryText, onMeasuredHeightChange,
        measureContent, nestedScrollConnection, lockDismiss, headerContent,
        bodyContent, footerContent, composer,
        updateChangedFlags(changed or 1), updateChangedFlags(changed1),
        defaults
    )

    /**
     * Forces the card to run on restart, as above.
     */
    private fun overviewDetailCardUpdate(
        modifier: Modifier,
        backgroundColor: Long,
        padding: Float,
        content: (ColumnScope, Composer, Int) -> Unit,
        changed: Int,
        defaults: Int,
        composer: Composer,
        force: Int
    ) = OverviewDetailCard_BazWgJc(modifier, backgroundColor, padding, content, composer, updateChangedFlags(changed or 1), defaults)

    /**
     * Writing intValue records a snapshot change, so composables reading the index recompose.
     */
    private fun selectWeeklyTaskIndex(next: Int, weeklyTaskIndexState: MutableIntState) {
        setWeeklyTaskIndex(weeklyTaskIndexState, next)
    }

    private fun setWeeklyTaskIndex(weeklyTaskIndexState: MutableIntState, value: Int) {
        weeklyTaskIndexState.intValue = value
    }

    private fun setTodayTaskText(todayTaskTextState: MutableState<String>, value: String) {
        todayTaskTextState.value = value
    }

    /**
     * Reads the State on every call, so a reader in composition tracks changes. For example,
     * 480.dp gives 480f.
     */
    private fun dpValue(sheetMaxHeight: State<Dp>): Float = sheetMaxHeight.value.value

    private fun setTodayTaskIndex(todayTaskIndexState: MutableIntState, value: Int) {
        todayTaskIndexState.intValue = value
    }
}
