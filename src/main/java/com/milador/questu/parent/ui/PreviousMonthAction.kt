/*
 * Builds a parameterless callback that calls previousMonth on the captured month and date states,
 * for use as a UI handler.
 */
package com.milador.questu.parent.ui

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.time.YearMonth

internal fun previousMonthAction(
    selectedMonth: MutableState<YearMonth>,
    selectedDate: MutableState<LocalDate>
): () -> Unit = { previousMonth(selectedMonth, selectedDate) }
