package com.milador.questu.parent.ui

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.time.YearMonth
import org.json.JSONObject

/**
 * These helpers only read or write state.value and keep no copy, so each call sees the latest
 * value.
 */
private fun archiveMonth(state: MutableState<YearMonth>): YearMonth = state.value

private fun archiveDate(state: MutableState<LocalDate>): LocalDate = state.value

private fun archiveRecord(state: MutableState<JSONObject?>): JSONObject? = state.value

private fun archiveFlag1(state: MutableState<Boolean>): Boolean = state.value

private fun setArchiveFlag1(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun archiveFlag2(state: MutableState<Boolean>): Boolean = state.value

private fun setArchiveFlag2(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun archiveFlag3(state: MutableState<Boolean>): Boolean = state.value

private fun setArchiveFlag3(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun archiveFlag4(state: MutableState<Boolean>): Boolean = state.value

private fun setArchiveFlag4(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun archiveFlag5(state: MutableState<Boolean>): Boolean = state.value

private fun setArchiveFlag5(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun archiveFlag6(state: MutableState<Boolean>): Boolean = state.value

private fun setArchiveFlag6(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun archiveFlag7(state: MutableState<Boolean>): Boolean = state.value

private fun setArchiveFlag7(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Steps back one month and selects its first day.
private fun archivePreviousMonth(
    monthState: MutableState<YearMonth>,
    dateState: MutableState<LocalDate>
) {
    // minusMonths rolls the year, so January steps back to December of the previous year.
    setMonth(monthState, archiveMonth(monthState).minusMonths(1))
    // Reads monthState again rather than a saved value, so this must stay after setMonth to pick
    // day 1 of the new month.
    setDate(dateState, archiveMonth(monthState).atDay(1))
}

// Steps forward one month; selects today in the current month, otherwise the first day.
private fun archiveNextMonth(
    monthState: MutableState<YearMonth>,
    dateState: MutableState<LocalDate>
) {
    setMonth(monthState, archiveMonth(monthState).plusMonths(1))
    setDate(
        dateState,
        if (archiveMonth(monthState) == YearMonth.now()) {
            LocalDate.now()
        } else {
            archiveMonth(monthState).atDay(1)
        }
    )
}
