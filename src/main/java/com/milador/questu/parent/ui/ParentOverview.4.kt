package com.milador.questu.parent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Dropping Android font padding keeps each text box tight to its glyphs, so the stacked metric
 * rows stay compact.
 */
private val OverviewTextStyle = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))

/** One metric cell: auto-fitted value with optional unit and badge, over a label. */
@Composable
private fun RowScope.DashMetric(
    value: String,
    label: String,
    tint: Color = green,
    unit: String = "",
    badge: String? = null,
    badgeTint: Color = Color(0xFF858585),
    centeredAbove: Boolean = false,
    id: String,
    onClick: (() -> Unit)? = null,
) {
    // Equal weight gives each metric the same share of the row; the cell is clickable only when
    // onClick is set.
    Column(
        modifier = Modifier
            .weight(1f)
            .testTag("overview.metric.$id")
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = 3.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            val measure = rememberTextMeasurer()
            val density = LocalDensity.current
            val maxPx = with(density) { maxWidth.toPx() }
            // Numeric twin of baseSize; both must change together or the fitted size drifts from
            // the size that was measured.
            val baseWeight = 26f
            val baseSize = 26.sp
            // Tabular figures give every digit the same width, so values of equal length measure
            // alike.
            val style = OverviewTextStyle.copy(fontSize = baseSize, fontWeight = FontWeight.ExtraBold, fontFeatureSettings = "tnum")
            val unitStyle = OverviewTextStyle.copy(fontSize = 14.sp, fontWeight = FontWeight.Bold)
            val unitW = measure.measure(unit, unitStyle).size.width
            // Coerced to at least 1 so an empty value cannot divide by zero in the fit scale
            // below.
            val valueW = measure.measure(value, style).size.width.coerceAtLeast(1)
            val available = (maxPx - unitW)
            // Capped at 1 so the value only ever shrinks from the 26sp base, never grows. Example:
            // cell 200px, unit 40px, value 320px gives 160 / 320 = 0.5.
            val fitScale = (available / valueW).coerceAtMost(1f)
            // Never below 14sp: the 0.5 example yields 13, which becomes 14sp. A unit wider than
            // the cell makes the scale negative and also lands here.
            val finalSize = (baseWeight * fitScale).coerceAtLeast(14f).sp
            Layout(
                content = {
                    Text(
                        value,
                        modifier = Modifier.testTag("overview.value.$id"),
                        color = tint,
                        fontSize = finalSize,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 1,
                        style = style,
                    )
                    Text(
                        unit,
                        modifier = Modifier.testTag("overview.unit.$id"),
                        color = tint,
                        maxLines = 1,
                        style = unitStyle,
                    )
                    if (badge != null) {
                        Text(
                            badge,
                            modifier = Modifier
                                .testTag("overview.badge.$id")
                                .background(badgeTint.copy(alpha = 0.12f), RoundedCornerShape(50))
                                .padding(horizontal = 4.dp, vertical = 2.dp),
                            color = badgeTint,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            style = OverviewTextStyle,
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                measurePolicy = remember(centeredAbove) {
                    // Value and unit share one bottom-aligned row; the badge sits either
                    // centered above that row or after it.
                    MeasurePolicy { measurables, constraints ->
                        val loose = constraints.copy(minWidth = 0, minHeight = 0)
                        val placeables = measurables.map { it.measure(loose) }
                        // Child order is fixed by the content lambda: value, then unit, then the
                        // badge only when it is non-null.
                        val valuePlaceable = placeables[0]
                        val unitPlaceable = placeables[1]
                        val badgePlaceable = placeables.getOrNull(2)
                        val rowWidth = valuePlaceable.width + unitPlaceable.width
                        val rowHeight = maxOf(valuePlaceable.height, unitPlaceable.height)
                        val badgeAbove = centeredAbove && badgePlaceable != null
                        val contentWidth = when {
                            badgePlaceable == null -> rowWidth
                            badgeAbove -> maxOf(rowWidth, badgePlaceable.width)
                            else -> rowWidth + badgePlaceable.width
                        }
                        val contentHeight = when {
                            badgePlaceable == null -> rowHeight
                            badgeAbove -> badgePlaceable.height + rowHeight
                            else -> maxOf(rowHeight, badgePlaceable.height)
                        }
                        // A bounded width is always filled, so centering is done within the whole
                        // cell rather than the content.
                        val width = if (constraints.hasBoundedWidth) constraints.maxWidth else contentWidth
                        // Content height is clamped into the incoming constraints; content taller
                        // than maxHeight is cut to it.
                        val height = contentHeight.coerceIn(constraints.minHeight, constraints.maxHeight)
                        layout(width, height) {
                            if (badgeAbove) {
                                // badgeAbove is true only when badgePlaceable is non-null, so the
                                // assertion holds.
                                badgePlaceable!!.placeRelative((width - badgePlaceable.width) / 2, 0)
                                val rowTop = badgePlaceable.height
                                val rowStart = (width - rowWidth) / 2
                                // Value and unit share a bottom edge, so text of different sizes
                                // rests on one line.
                                valuePlaceable.placeRelative(rowStart, rowTop + rowHeight - valuePlaceable.height)
                                unitPlaceable.placeRelative(
                                    rowStart + valuePlaceable.width,
                                    rowTop + rowHeight - unitPlaceable.height,
                                )
                            } else {
                                val start = (width - contentWidth) / 2
                                valuePlaceable.placeRelative(start, contentHeight - valuePlaceable.height)
                                unitPlaceable.placeRelative(
                                    start + valuePlaceable.width,
                                    contentHeight - unitPlaceable.height,
                                )
                                // Beside the row, the badge is centered vertically against the
                                // taller of value and unit.
                                badgePlaceable?.placeRelative(
                                    start + rowWidth,
                                    (contentHeight - badgePlaceable.height) / 2,
                                )
                            }
                        }
                    }
                },
            )
        }
        // Label is one line at 11sp beneath the fitted value.
        Text(
            label,
            style = OverviewTextStyle,
            color = fieldLabel,
            fontSize = 11.sp,
            maxLines = 1,
        )
    }
}

@Composable
private fun DashDivider() {
    Box(Modifier.width(1.dp).height(36.dp).background(border))
}
