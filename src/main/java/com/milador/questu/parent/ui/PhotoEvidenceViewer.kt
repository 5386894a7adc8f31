/*
 * Shows one photo file full screen on black, with a white spinner until a decoded bitmap exists.
 * The file is decoded on the IO dispatcher through produceState, keyed on its canonical path. The
 * zoom and pan states are handed to both pointer-input handlers and are read by the image's
 * graphics layer, so gesture changes reach the drawn image without a new decode.
 */
package com.milador.questu.parent.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun PhotoEvidenceViewer(file: File?, modifier: Modifier = Modifier) {
    // Zoom and pan have no key, so they carry over when the file changes.
    val scale = remember { mutableFloatStateOf(1f) }
    val pan = remember { mutableStateOf(Offset.Zero) }
    val bitmap =
        produceState<Bitmap?>(initialValue = null, file?.canonicalPath) {
            // Clearing first shows the spinner while the new photo decodes, instead of the
            // previous photo.
            value = null
            // A null file, or one that decodes to null, leaves the value null, so the spinner
            // keeps showing.
            if (file != null) {
                value = decodeEvidencePhoto(file)
            }
        }.value
    Box(
        modifier =
            modifier
                .fillMaxSize()
                .background(Color.Black)
                .pointerInput(Unit) { photoEvidenceTapGestures(scale, pan) }
                .pointerInput(Unit) { photoEvidenceGestures(scale, pan) },
        contentAlignment = Alignment.Center,
    ) {
        if (bitmap != null) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = null,
                modifier =
                    Modifier.graphicsLayer {
                        // Reading the states inside graphicsLayer means a zoom or pan change
                        // redraws the layer without recomposing the Image.
                        scaleX = scale.floatValue
                        scaleY = scale.floatValue
                        translationX = pan.value.x
                        translationY = pan.value.y
                    },
                contentScale = ContentScale.Fit,
            )
        } else {
            CircularProgressIndicator(color = Color.White)
        }
    }
}

/**
 * Decodes the downloaded photo off the main thread; null when the file is not a decodable image.
 */
internal suspend fun decodeEvidencePhoto(file: File): Bitmap? = withContext(Dispatchers.IO) { BitmapFactory.decodeFile(file.path) }
