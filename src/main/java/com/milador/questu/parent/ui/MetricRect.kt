/*
 * Holds a rectangle by its origin and size.
 */
package com.milador.questu.parent.ui

data class MetricRect(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
) {
    /**
     * Computed on each read, for example x 10 and width 5 give 15.
     */
    val right: Float get() = x + width
}
