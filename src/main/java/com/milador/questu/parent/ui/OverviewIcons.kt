/*
 * Draws five line-art icons ("checklist", "leaf", "gift", "checkmark.seal", "calendar") on a
 * Compose Canvas and passes every other symbol to QuestIcon. Each shape is written in a 24-by-24
 * unit grid that is scaled to the canvas, so one set of coordinates serves any size. Most outlines
 * share one round-capped stroke, while filled shapes get detail drawn over them in sheetSurface.
 */
package com.milador.questu.parent.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.unit.Dp

@Composable
fun OverviewIcon(symbol: String, size: Dp, tint: Color) {
    // This set must match the branches of the when below: a symbol listed here with no branch
    // would draw an empty canvas.
    if (symbol !in setOf("checklist", "leaf", "gift", "checkmark.seal", "calendar")) {
        QuestIcon(symbol, size = size, tint = tint)
        return
    }
    Canvas(Modifier.size(size)) {
        // For example, a 48 dp canvas gives a scale of 2 on both axes, so the point (12, 12) lands
        // at the centre.
        val scaleX = this.size.width / 24f; val scaleY = this.size.height / 24f
        // Offset.Zero keeps grid point (0, 0) at the top-left corner. The default pivot is the
        // centre, which would shift the drawing.
        scale(scaleX, scaleY, pivot = Offset.Zero) {
            // The width is in grid units and is scaled as well, so it becomes 3.8 px at a scale of
            // 2.
            val stroke = Stroke(width = 1.9f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            when (symbol) {
                "checkmark.seal" -> {
                    val path = Path().apply {
                        moveTo(7.6f, 12f); lineTo(10.8f, 15.5f); lineTo(16.5f, 8.7f)
                    }
                    // 外形是 16 个刻度的波浪圆，不是普通五边形
                    val points = listOf(
                        Offset(12f, 1.7f), Offset(15.2f, 4f), Offset(19f, 4.2f), Offset(19.8f, 8f),
                        Offset(22.3f, 11f), Offset(20.7f, 14.4f), Offset(20f, 18.3f), Offset(16.2f, 19.3f),
                        Offset(13f, 22.3f), Offset(9.7f, 20.2f), Offset(5.9f, 20f), Offset(4.4f, 16.3f),
                        Offset(1.7f, 13f), Offset(3.5f, 9.6f), Offset(4f, 5.7f), Offset(8f, 4.6f),
                    )
                    val sealPath = Path().apply {
                        // Starting at the midpoint between the last and first points, (10, 3.15),
                        // puts the start on the curve itself rather than on a control point.
                        val start = (points.last() + points.first()) / 2f
                        moveTo(start.x, start.y)
                        points.forEachIndexed { index, point ->
                            val next = points[(index + 1) % points.size]
                            val midpoint = (point + next) / 2f
                            // Each listed point acts as a control point, and the curve passes
                            // through the midpoints between neighbours, which rounds every bump.
                            // The last midpoint equals the start, so close() adds no visible
                            // segment.
                            quadraticTo(point.x, point.y, midpoint.x, midpoint.y)
                        }
                        close()
                    }
                    drawPath(sealPath, tint, style = stroke)
                    // The checkmark is drawn after the seal so it sits on top.
                    drawPath(path, tint, style = stroke)
                }
                "calendar" -> {
                    drawRoundRect(tint, topLeft = Offset(2.5f, 3f), size = Size(19f, 19.5f), cornerRadius = CornerRadius(3f, 3f))
                    // This panel is inset over the tint fill. It leaves a 5-unit tint header at
                    // the top and a 2.5-unit tint border on the other sides.
                    drawRoundRect(sheetSurface, topLeft = Offset(5f, 8f), size = Size(14f, 12f), cornerRadius = CornerRadius(1f, 1f))
                    // Draws a 3-by-3 grid of nine day dots inside the panel.
                    listOf(7.3f, 12f, 16.7f).forEach { x ->
                        listOf(11f, 14f, 17f).forEach { y -> drawCircle(tint, 0.8f, Offset(x, y)) }
                    }
                }
                "gift" -> {
                    drawRoundRect(tint, topLeft = Offset(3f, 8f), size = Size(18f, 4.5f), cornerRadius = CornerRadius(1.1f), style = stroke)
                    drawRoundRect(tint, topLeft = Offset(5f, 12.5f), size = Size(14f, 9.5f), cornerRadius = CornerRadius(1.1f), style = stroke)
                    drawLine(tint, Offset(12f, 8f), Offset(12f, 22f), strokeWidth = 1.9f)
                    drawPath(Path().apply {
                        // Both bow loops start and end at the ribbon top (12, 8), one to the left
                        // and one mirrored to the right.
                        moveTo(12f, 8f); cubicTo(12f, 0f, 3f, 0f, 4.5f, 4.7f); cubicTo(5.4f, 7.7f, 9f, 8f, 12f, 8f)
                        cubicTo(12f, 0f, 21f, 0f, 19.5f, 4.7f); cubicTo(18.6f, 7.7f, 15f, 8f, 12f, 8f)
                    }, tint, style = stroke)
                }
                "leaf" -> {
                    drawPath(Path().apply {
                        moveTo(3f, 2.5f); cubicTo(1.6f, 9f, 3.5f, 17f, 10f, 18f); cubicTo(15.5f, 19.7f, 20.5f, 16.5f, 20.5f, 12f)
                        cubicTo(20.5f, 6.5f, 13.5f, 5f, 8f, 5f); cubicTo(6f, 5f, 4f, 4.2f, 3f, 2.5f); close()
                        // This second, open subpath is the vein. It runs past the leaf outline to
                        // form the stem.
                        moveTo(4.2f, 7.1f); cubicTo(8f, 12.3f, 15.1f, 10.4f, 21.7f, 21.5f)
                    }, tint, style = stroke)
                }
                "checklist" -> {
                    drawCircle(tint, 4f, Offset(4.5f, 5.5f))
                    // The check is drawn in sheetSurface over the filled circle, so it shows as a
                    // cut-out. The lower item is only an outlined ring.
                    drawPath(Path().apply { moveTo(2.6f, 5.4f); lineTo(4f, 6.9f); lineTo(6.6f, 3.8f) }, sheetSurface, style = Stroke(1.25f, cap = StrokeCap.Round, join = StrokeJoin.Round))
                    drawCircle(tint, 3.4f, Offset(4.5f, 18.5f), style = stroke)
                    drawLine(tint, Offset(12f, 5.5f), Offset(22f, 5.5f), strokeWidth = 2f, cap = StrokeCap.Round)
                    drawLine(tint, Offset(12f, 18.5f), Offset(22f, 18.5f), strokeWidth = 2f, cap = StrokeCap.Round)
                }
            }
        }
    }
}
