/*
 * Lays out a metric row of a value, a unit baseline-aligned to it, and an optional trend badge as
 * the third child. Value and unit are centered together across the max width, and the badge goes
 * where metricBadgeBounds places it, given their rectangles and the column width.
 */
package com.milador.questu.parent.ui

import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.math.max

internal class DashMetricMeasurePolicy(
    private val centeredAbove: Boolean,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Minimums are dropped so each child measures at its natural size even when the parent
        // forces a width or height.
        val unboundConstraints = constraints.copy(minWidth = 0, minHeight = 0)
        val value = measurables[0].measure(unboundConstraints)
        val unit = measurables[1].measure(unboundConstraints)
        val trend = measurables.getOrNull(2)?.measure(unboundConstraints)
        val valueBaseline = value[FirstBaseline]
        val unitBaseline = unit[FirstBaseline]
        // Moving the unit down by this lines up both baselines: a value baseline of 40 and a unit
        // baseline of 16 give 24. A negative gap is clamped to 0, which leaves the unit at the
        // top.
        val baselineDelta = (valueBaseline - unitBaseline).coerceAtLeast(0)
        val baselineWidth = value.width + unit.width
        // For example, with max width 200, value width 60 and unit width 20, the run starts at 60
        // and the unit at 120.
        val x = (constraints.maxWidth - baselineWidth) / 2
        val unitX = x + value.width
        val rowHeight = max(value.height, baselineDelta + unit.height)
        val trendBounds =
            if (trend == null) {
                null
            } else {
                metricBadgeBounds(
                    number = MetricRect(x.toFloat(), 0f, value.width.toFloat(), value.height.toFloat()),
                    unit =
                    MetricRect(
                        x = unitX.toFloat(),
                        y = baselineDelta.toFloat(),
                        width = unit.width.toFloat(),
                        height = unit.height.toFloat(),
                    ),
                    columnWidth = constraints.maxWidth.toFloat(),
                    badgeWidth = trend.width.toFloat(),
                    badgeHeight = trend.height.toFloat(),
                    centeredAbove = centeredAbove,
                    trailingAllowance = 10.dp.toPx(),
                    gap = 4.dp.toPx(),
                )
            }
        return layout(constraints.maxWidth, rowHeight) {
            value.placeRelative(x, 0)
            unit.placeRelative(unitX, baselineDelta)
            if (trend != null && trendBounds != null) {
                trend.placeRelative(trendBounds.x.toInt(), trendBounds.y.toInt())
            }
        }
    }
}
