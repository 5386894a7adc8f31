/*
 * Immutable value holding one week's counts, growth figures, an optional target and two flags.
 */
package com.milador.questu.parent.ui

import java.time.LocalDate

data class ArchiveWeekData(
    val start: LocalDate,
    val completed: Int,
    val total: Int,
    val growthMinutes: Int,
    val growthDays: Int,
    val target: Int?,
    val reached: Boolean,
    val current: Boolean
)
