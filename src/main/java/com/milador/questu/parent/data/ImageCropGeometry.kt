/*
 * Turns a fractional crop center and zoom into a square pixel region kept inside the image.
 */
package com.milador.questu.parent.data

import kotlin.math.min

object ImageCropGeometry {
    /**
     * The side is the shorter edge divided by zoom, at least 1, and the centered square is shifted
     * back inside. Example: 400x300, zoom 2, centerX 0.9 gives side 150, with left 285 clamped to
     * 250.
     */
    fun bounds(width: Int, height: Int, crop: ImageCrop): CropBounds {
        require(width > 0 && height > 0) { "INVALID_IMAGE" }
        require(
            crop.centerX.isFinite() && crop.centerY.isFinite() && crop.zoom.isFinite() && crop.zoom in 1f..6f,
        ) { "INVALID_CROP" }
        val base = min(width, height)
        val side = (base / crop.zoom).toInt().coerceAtLeast(1)
        val left = (width * crop.centerX.coerceIn(0f, 1f) - side / 2f)
            .toInt().coerceIn(0, width - side)
        val top = (height * crop.centerY.coerceIn(0f, 1f) - side / 2f)
            .toInt().coerceIn(0, height - side)
        return CropBounds(left, top, side)
    }
}
