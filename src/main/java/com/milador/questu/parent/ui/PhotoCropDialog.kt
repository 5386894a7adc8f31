/*
 * Lets a parent pan and pinch-zoom a photo under a fixed circular or rounded 16:9 frame, and draws
 * the saved crop as a thumbnail. The photo is decoded off the main thread into a bitmap that is
 * recycled when it is replaced or leaves composition. The crop is held as a normalized center plus
 * zoom; ImageCropGeometry or RewardCoverGeometry turns it into a pixel region, which is then
 * fitted into the frame. Each gesture and the Done action re-clamp the crop through the same
 * geometry, so the stored and saved values match what the frame shows.
 */
package com.milador.questu.parent.ui

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milador.questu.parent.data.ImageCrop
import com.milador.questu.parent.data.ImageCropGeometry
import com.milador.questu.parent.data.ParentImages
import com.milador.questu.parent.data.RewardCoverGeometry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
private fun rememberPhoto(uri: Uri): Bitmap? {
    val context = LocalContext.current
    // Keyed on uri, so a new photo starts from null instead of showing the previous bitmap.
    var image by remember(uri) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(uri) {
        // A decode failure becomes null, so the dialog keeps its loading text and the thumbnail
        // draws nothing.
        image = runCatching { withContext(Dispatchers.IO) { ParentImages.preview(context, uri) } }.getOrNull()
    }
    // Recycle the decoded bitmap once it is replaced or leaves composition.
    DisposableEffect(image) {
        // Captures the bitmap this effect was keyed on, so onDispose recycles that one and not
        // whatever image holds later.
        val owned = image
        onDispose { owned?.recycle() }
    }
    return image
}

@Composable
fun PhotoThumbnail(uri: Uri, crop: ImageCrop, rewardCover: Boolean, modifier: Modifier = Modifier) {
    // Returning early leaves nothing composed until the bitmap is ready.
    val image = rememberPhoto(uri) ?: return
    // The canvas shape matches the crop shape: 16:9 for a reward cover, square for a portrait.
    Canvas(modifier.fillMaxWidth().aspectRatio(if (rewardCover) 16f / 9f else 1f)) {
        val source = if (rewardCover) {
            RewardCoverGeometry.bounds(image.width, image.height, crop).let { Rect(it.left, it.top, it.left + it.width, it.top + it.height) }
        } else {
            ImageCropGeometry.bounds(image.width, image.height, crop).let { Rect(it.left, it.top, it.left + it.side, it.top + it.side) }
        }
        // Copies only the cropped source region and stretches it over the whole canvas.
        drawImage(image.asImageBitmap(), srcOffset = IntOffset(source.left.toInt(), source.top.toInt()),
            srcSize = IntSize((source.right - source.left).toInt(), (source.bottom - source.top).toInt()),
            dstOffset = IntOffset.Zero, dstSize = IntSize(size.width.toInt(), size.height.toInt()))
    }
}

@Composable
fun PhotoCropDialog(
    uri: Uri,
    busy: Boolean,
    dismiss: () -> Unit,
    rewardCover: Boolean = false,
    save: (ImageCrop) -> Unit
) {
    val image = rememberPhoto(uri)
    // Crop state restarts for each uri; it is only stored here and handed out through save.
    var crop by remember(uri) { mutableStateOf(ImageCrop()) }
    BottomSheetWindow(dismiss, !busy) { animatedDismiss, finish ->
        val done: () -> Unit = {
            image?.let { bitmap ->
                val result = if (rewardCover) {
                    // A portrait center is rebuilt from the clamped square, e.g. a 1000-wide
                    // bitmap with left 300 and side 400 gives centerX (300 + 200) / 1000 = 0.5.
                    RewardCoverGeometry.clamped(bitmap.width, bitmap.height, crop)
                } else {
                    val source = ImageCropGeometry.bounds(bitmap.width, bitmap.height, crop)
                    ImageCrop(
                        (source.left + source.side / 2f) / bitmap.width,
                        (source.top + source.side / 2f) / bitmap.height,
                        crop.zoom
                    )
                }
                // Done does nothing while image is null; the header's last argument is also false
                // in that case.
                finish { save(result) }
            }
        }
        Column(
            modifier = Modifier.fillMaxSize().background(Color.Black).windowInsetsPadding(WindowInsets.safeDrawing),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            SheetHeader(
                if (rewardCover) tr("调整奖励封面", "Adjust reward cover") else tr("调整头像", "Adjust portrait"),
                tr("取消", "Cancel"),
                tr("完成", "Done"),
                !busy,
                animatedDismiss,
                done,
                !busy && image != null
            )
            // Weight gives the preview the height left under the header, and clipping keeps the
            // image, often drawn at a negative offset, from spilling outside it.
            Box(Modifier.fillMaxWidth().weight(1f).clipToBounds(), contentAlignment = Alignment.Center) {
            val bitmap = image
            if (bitmap == null) {
                Text(tr("正在读取照片…", "Loading photo…"), color = Color.White, fontSize = 14.sp)
            } else {
                var frameSize by remember { mutableFloatStateOf(1f) }
                // Screen pixels per bitmap pixel, used to turn pan distances into crop offsets.
                var imageScale by remember { mutableFloatStateOf(1f) }
                // Keyed on bitmap and rewardCover so the gesture handler restarts with the right
                // size and shape; crop is read as state on each event, so it sees the latest
                // value.
                Canvas(
                    Modifier.fillMaxSize().pointerInput(bitmap, rewardCover) {
                        detectTransformGestures { _, pan, gestureZoom, _ ->
                            val current = if (rewardCover) {
                                RewardCoverGeometry.clamped(bitmap.width, bitmap.height, crop)
                            } else {
                                ImageCropGeometry.bounds(bitmap.width, bitmap.height, crop).let {
                                    ImageCrop((it.left + it.side / 2f) / bitmap.width, (it.top + it.side / 2f) / bitmap.height, crop.zoom)
                                }
                            }
                            // Pan is in screen pixels, and bitmap.width * imageScale is the drawn
                            // width, so the division gives a fraction of the image: with width
                            // 1000, scale 0.5 and pan.x 50, centerX drops by 0.1. Subtracting
                            // moves the view against the finger so the photo follows the drag.
                            // Zoom is capped at 4 for covers and 6 for portraits.
                            val next = ImageCrop(
                                centerX = (current.centerX - pan.x / (bitmap.width * imageScale)).coerceIn(0f, 1f),
                                centerY = (current.centerY - pan.y / (bitmap.height * imageScale)).coerceIn(0f, 1f),
                                zoom = (current.zoom * gestureZoom).coerceIn(1f, if (rewardCover) 4f else 6f)
                            )
                            // Clamping again keeps only crops that the geometry can show, so a
                            // drag past the edge stops there.
                            crop = if (rewardCover) {
                                RewardCoverGeometry.clamped(bitmap.width, bitmap.height, next)
                            } else {
                                ImageCropGeometry.bounds(bitmap.width, bitmap.height, next).let {
                                    ImageCrop((it.left + it.side / 2f) / bitmap.width, (it.top + it.side / 2f) / bitmap.height, next.zoom)
                                }
                            }
                        }
                    }
                ) {
                    // Example on a 1000×2000 canvas: a portrait gets width limit 840 and height
                    // limit 1520, so side is 840. A cover gets 920 and 1440 · 16/9 = 2560, so side
                    // is 920 and height is 517.5.
                    val maxFrameWidth = size.width * (if (rewardCover) .92f else .84f)
                    val maxFrameHeight = size.height * (if (rewardCover) .72f else .76f)
                    val side = minOf(
                        maxFrameWidth,
                        if (rewardCover) maxFrameHeight * 16f / 9f else maxFrameHeight
                    )
                    val height = if (rewardCover) side * 9f / 16f else side
                    // Centers the frame in the canvas.
                    val frame = Rect((size.width - side) / 2f, (size.height - height) / 2f, (size.width + side) / 2f, (size.height + height) / 2f)
                    val source = if (rewardCover) {
                        RewardCoverGeometry.bounds(bitmap.width, bitmap.height, crop).let {
                            Rect(it.left, it.top, it.left + it.width, it.top + it.height)
                        }
                    } else {
                        ImageCropGeometry.bounds(bitmap.width, bitmap.height, crop).let {
                            Rect(it.left, it.top, it.left + it.side, it.top + it.side)
                        }
                    }
                    // Screen pixels per bitmap pixel: a 420-pixel-wide source region in an 840
                    // frame gives 2. The gesture handler reads it as imageScale, which stays 1
                    // until the first draw.
                    val scale = side / (source.right - source.left)
                    frameSize = side
                    imageScale = scale
                    // The whole bitmap is drawn scaled so that the source's top-left lands on the
                    // frame's top-left, e.g. frame.left 80, source.left 200, scale 2 gives x =
                    // -320.
                    drawImage(bitmap.asImageBitmap(), dstOffset = IntOffset((frame.left - source.left * scale).toInt(), (frame.top - source.top * scale).toInt()),
                        dstSize = IntSize((bitmap.width * scale).toInt(), (bitmap.height * scale).toInt()))
                    // Even-odd fill darkens everything outside the crop frame.
                    val mask = Path().apply { fillType = PathFillType.EvenOdd; addRect(Rect(0f, 0f, size.width, size.height)) }
                    val roundedRadius = 18.dp.toPx()
                    // The frame is a square for portraits, so the oval is a circle; covers get an
                    // 18dp corner radius.
                    if (rewardCover) mask.addRoundRect(RoundRect(frame, roundedRadius, roundedRadius)) else mask.addOval(frame)
                    // The overlay is 60% black outside the frame, so the cropped part stands out.
                    drawPath(mask, Color.Black.copy(alpha = .60f))
                    // A thin white outline of the same shape marks the frame edge.
                    if (rewardCover) {
                        drawRoundRect(Color.White.copy(alpha = .92f), frame.topLeft, frame.size,
                            CornerRadius(roundedRadius), style = Stroke(1.5.dp.toPx()))
                    } else {
                        drawCircle(Color.White.copy(alpha = .90f), radius = side / 2f, center = frame.center, style = Stroke(1.5.dp.toPx()))
                    }
                }
                // Reset sets crop to a fresh ImageCrop(), the value each uri starts with.
                Text(
                    tr("重置", "Reset"),
                    Modifier.align(Alignment.BottomCenter).heightIn(min = 44.dp).padding(bottom = 12.dp)
                        .clickable { crop = ImageCrop() },
                    color = Color.White.copy(alpha = .92f), fontSize = 15.sp, fontWeight = FontWeight.SemiBold
                )
            }
            }
        }
    }
}

// The crop regions are in whole bitmap pixels; drawing works in floats.
private fun Rect(left: Int, top: Int, right: Int, bottom: Int) = Rect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
