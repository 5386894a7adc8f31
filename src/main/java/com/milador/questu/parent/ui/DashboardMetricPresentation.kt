/*
 * Builds today's growth text and achieved flag from minutes and an optional target, and places a
 * metric badge rectangle beside or above the number and unit.
 */
package com.milador.questu.parent.ui

import kotlin.math.min

internal fun todayGrowthPresentation(minutes: Int, target: Int?): TodayGrowthPresentation {
    // A null, zero or negative target counts as none; e.g. 20 of 30 shows "20/30", while 35 of 30
    // shows "35" as achieved.
    val resolvedTarget = target?.takeIf { it > 0 }
    val completedGoal = resolvedTarget != null && minutes >= resolvedTarget
    return TodayGrowthPresentation(
        value =
            if (resolvedTarget != null && !completedGoal) {
                "$minutes/$resolvedTarget"
            } else {
                minutes.toString()
            },
        achieved = completedGoal,
    )
}

internal fun metricBadgeBounds(
    number: MetricRect,
    unit: MetricRect,
    columnWidth: Float,
    badgeWidth: Float,
    badgeHeight: Float,
    centeredAbove: Boolean,
    trailingAllowance: Float = 10f,
    gap: Float = 4f,
): MetricRect {
    if (centeredAbove) {
        val top = min(number.y, unit.y) - badgeHeight - gap
        return MetricRect((columnWidth - badgeWidth) / 2f, top, badgeWidth, badgeHeight)
    }
    // The badge may overrun the column by up to trailingAllowance minus one; otherwise its right
    // edge sits at unit.right + gap, above the number.
    val fitsAfterUnit = unit.right + gap + badgeWidth <= columnWidth + trailingAllowance - 1f
    val left = if (fitsAfterUnit) unit.right + gap else unit.right + gap - badgeWidth
    val top = if (fitsAfterUnit) unit.y - badgeHeight * 0.6f else number.y - badgeHeight - gap
    return MetricRect(left, top, badgeWidth, badgeHeight)
}
