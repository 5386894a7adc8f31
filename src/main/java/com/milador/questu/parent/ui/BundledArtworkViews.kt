/*
 * Draws reward artwork as a rounded 16:9 tile and decodes bundled drawable resources at a size
 * fitted to their layout width. RewardArtwork reads either the live or the "Snapshot"-suffixed
 * keys of a reward JSON object. It draws bundled artwork or a gift icon as the base layer and
 * stacks a family media image over it when one is set. BundledImage measures its width, then
 * decodes off the main thread in two passes: bounds first, then a downsampled bitmap.
 */
package com.milador.questu.parent.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.milador.questu.parent.data.BundledArtwork
import com.milador.questu.parent.data.ImageCrop
import com.milador.questu.parent.data.ParentRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable fun RewardArtwork(value: JSONObject, repository: ParentRepository, modifier: Modifier = Modifier, snapshot: Boolean = false) {
    // An empty suffix reads the live fields and "Snapshot" reads the suffixed copies, so every key
    // below follows the same choice.
    val suffix = if (snapshot) "Snapshot" else ""
    val bundledResource = BundledArtwork.rewardId(value.s("defaultArtworkKey$suffix"))
    Box(modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(12.dp)).background(apricotSurface), contentAlignment = Alignment.Center) {
        if (bundledResource != null) BundledImage(bundledResource, value.s(if (snapshot) "titleSnapshot" else "title"), Modifier.fillMaxSize(), ContentScale.Crop) else QuestIcon("gift", size = 44.dp, tint = apricot)
        // Drawn after the base layer, so the family image covers the bundled artwork or icon; an
        // empty id skips it. Missing crop values fall back to a centered focus at zoom 1.
        value.s("imageMediaAssetId$suffix").ifEmpty { null }?.let { mediaId ->
            FamilyImage(repository, mediaId, value.s(if (snapshot) "titleSnapshot" else "title"), Modifier.fillMaxSize(), ImageCrop(
                value.optDouble("coverFocusX$suffix", 0.5).toFloat(),
                value.optDouble("coverFocusY$suffix", 0.5).toFloat(),
                value.optDouble("coverZoom$suffix", 1.0).toFloat(),
            ))
        }
    }
}

@Composable fun BundledImage(resource: Int, description: String, modifier: Modifier = Modifier, contentScale: ContentScale = ContentScale.Crop) {
    val context = LocalContext.current
    val density = LocalDensity.current
    BoxWithConstraints(modifier) {
        // Pixel width is clamped to 64..1,600, and an unbounded width uses 512.
        val targetPx = if (maxWidth.value.isFinite()) with(density) { maxWidth.toPx() }.toInt().coerceIn(64, 1_600) else 512
        // Keyed on resource and targetPx, so a change to either decodes again; the state holds
        // null until decoding finishes.
        val bitmap by produceState<Bitmap?>(null, resource, targetPx) {
            value = withContext(Dispatchers.IO) {
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true; inScaled = false }
                // Only the dimensions are read here, and no bitmap is allocated; inScaled false
                // keeps them in raw resource pixels.
                BitmapFactory.decodeResource(context.resources, resource, bounds)
                // Largest power-of-two downsampling that still keeps the width at or above the target.
                var sample = 1; while (bounds.outWidth / (sample * 2) >= targetPx) sample *= 2
                // For example, outWidth 2,000 and target 400 give sample 4 (1,000 and 500 pass,
                // 250 fails), so the bitmap is 500 wide.
                BitmapFactory.decodeResource(context.resources, resource, BitmapFactory.Options().apply { inSampleSize = sample; inScaled = false })
            }
        }
        // Nothing is drawn while the bitmap is still null.
        bitmap?.let { Image(it.asImageBitmap(), description, Modifier.fillMaxSize(), contentScale = contentScale) }
    }
}
