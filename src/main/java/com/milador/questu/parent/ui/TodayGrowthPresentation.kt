/*
 * Holds a display value string and whether it counts as achieved.
 */
package com.milador.questu.parent.ui

data class TodayGrowthPresentation(
    val value: String,
    val achieved: Boolean,
)
