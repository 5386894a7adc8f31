package com.milador.questu.parent.data

/**
 * The 16:9 cover region of a reward image: the widest 16:9 box that fits the image, shrunk by the
 * zoom (1 to 4) and centred on the crop centre, kept inside the image.
 */
object RewardCoverGeometry {
    private const val ASPECT = 16f / 9f

    fun bounds(width: Int, height: Int, crop: ImageCrop): RewardCoverBounds {
        require(width > 0 && height > 0) { "INVALID_IMAGE" }
        val zoom = crop.zoom.takeIf(Float::isFinite)?.coerceIn(1f, 4f) ?: 1f
        val boxWidth = (minOf(width.toFloat(), height * ASPECT) / zoom).toInt().coerceIn(1, width)
        val boxHeight = (boxWidth / ASPECT).toInt().coerceIn(1, height)
        val centerX = crop.centerX.takeIf(Float::isFinite)?.coerceIn(0f, 1f) ?: .5f
        val centerY = crop.centerY.takeIf(Float::isFinite)?.coerceIn(0f, 1f) ?: .5f
        val left = (width * centerX - boxWidth / 2f).toInt().coerceIn(0, width - boxWidth)
        val top = (height * centerY - boxHeight / 2f).toInt().coerceIn(0, height - boxHeight)
        return RewardCoverBounds(left, top, boxWidth, boxHeight)
    }

    // The crop rebuilt from its clamped region, so the centre matches the framed area.
    fun clamped(width: Int, height: Int, crop: ImageCrop): ImageCrop {
        val box = bounds(width, height, crop)
        val zoom = crop.zoom.takeIf(Float::isFinite)?.coerceIn(1f, 4f) ?: 1f
        return ImageCrop((box.left + box.width / 2f) / width, (box.top + box.height / 2f) / height, zoom)
    }
}
