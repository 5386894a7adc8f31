/*
 * Crop center as fractions of width and height, plus zoom; defaults are centered, unzoomed.
 */
package com.milador.questu.parent.data

data class ImageCrop(
    val centerX: Float = .5f,
    val centerY: Float = .5f,
    val zoom: Float = 1f,
)
