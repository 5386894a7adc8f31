/*
 * Opens HTTPS links in another app and draws family images loaded through the repository.
 * openExternalUrl builds a browsable VIEW intent, picks the first exported activity outside this
 * package, and launches it explicitly, showing a locale-dependent toast when nothing matches or
 * the launch throws. FamilyImage loads a bitmap inside produceState, restarted whenever the image
 * scope, asset id or deletion flag changes. It draws either the whole bitmap or a crop region from
 * RewardCoverGeometry.
 */
package com.milador.questu.parent.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.milador.questu.parent.data.ImageCrop
import com.milador.questu.parent.data.ParentRepository
import com.milador.questu.parent.data.RewardCoverGeometry
import java.util.concurrent.CancellationException

internal fun openExternalUrl(
    context: Context,
    value: String,
) {
    // A value that fails to parse is dropped silently, with no toast.
    val uri = runCatching { Uri.parse(value) }.getOrNull() ?: return
    // Only HTTPS links are opened, and only by an exported activity of another app.
    if (uri.scheme != "https") return
    val intent = Intent(Intent.ACTION_VIEW, uri).apply {
        addCategory(Intent.CATEGORY_BROWSABLE)
    }
    // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, and skipping this
    // package keeps the link from reopening this app.
    val target = context.packageManager
        .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        .firstOrNull {
            it.activityInfo.exported &&
                it.activityInfo.packageName != context.packageName
        }
    if (target == null) {
        Toast.makeText(
            context,
            if (context.resources.configuration.locales[0].language == "zh") {
                "\u8bf7\u5b89\u88c5\u53ef\u6253\u5f00\u6b64\u94fe\u63a5\u7684\u6d4f\u89c8\u5668\u6216\u5a92\u4f53\u5e94\u7528"
            } else {
                "Install a browser or media app to open this link"
            },
            Toast.LENGTH_LONG,
        ).show()
        return
    }

    // Setting the component launches exactly the chosen activity instead of letting the system
    // resolve the intent again.
    val explicitIntent = Intent(intent).apply {
        component = ComponentName(
            target.activityInfo.packageName,
            target.activityInfo.name,
        )
    }
    // A throw from startActivity becomes a toast rather than propagating to the caller.
    runCatching { context.startActivity(explicitIntent) }
        .onFailure {
            Toast.makeText(
                context,
                if (context.resources.configuration.locales[0].language == "zh") {
                    "\u6682\u65f6\u65e0\u6cd5\u6253\u5f00\u6b64\u94fe\u63a5"
                } else {
                    "Unable to open this link"
                },
                Toast.LENGTH_LONG,
            ).show()
        }
}

@Composable
internal fun FamilyImage(
    repository: ParentRepository,
    assetId: String,
    description: String,
    modifier: Modifier = Modifier,
    cover: ImageCrop? = null,
    contentScale: ContentScale = ContentScale.Crop,
) {
    val imageScope = repository.imageScope
    val imageDeleted = repository.imageDeleted(assetId)
    // Keying on the deletion flag throws away the previous state, so an image deleted after
    // loading disappears at once.
    key(imageScope, assetId, imageDeleted) {
        val image by produceState<Bitmap?>(null, assetId, imageScope) {
            // Clearing first hides the previous asset while the new one loads.
            value = null
            if (assetId.isBlank() || imageScope == null || imageDeleted) return@produceState
            try {
                value = repository.familyImage(assetId)
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so the load stops when the composable leaves or its
                // keys change.
                throw cause
            } catch (cause: Exception) {
                // A failed load leaves the image empty.
            }
        }
        // Nothing is drawn while the bitmap is null: blank id, no scope, deleted, still loading or
        // failed.
        image?.let { loaded ->
            if (cover == null) {
                Image(
                    bitmap = loaded.asImageBitmap(),
                    contentDescription = description,
                    modifier = modifier,
                    contentScale = contentScale,
                )
            } else {
                Canvas(modifier = modifier) {
                    // The crop region in bitmap pixels is stretched to the canvas size, so
                    // contentScale has no effect in this branch.
                    val region = RewardCoverGeometry.bounds(loaded.width, loaded.height, cover)
                    drawImage(
                        image = loaded.asImageBitmap(),
                        srcOffset = IntOffset(region.left, region.top),
                        srcSize = IntSize(region.width, region.height),
                        dstSize = IntSize(size.width.toInt(), size.height.toInt()),
                    )
                }
            }
        }
    }
}
