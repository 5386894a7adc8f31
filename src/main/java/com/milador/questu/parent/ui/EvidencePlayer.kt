/*
 * Plays a video file in an embedded VideoView that loops once prepared, pausing and resuming with
 * the lifecycle and releasing on disposal. The update block loads a new URI only when the
 * canonical path differs from the view tag, and the prepared listener stores the MediaPlayer that
 * the lifecycle observer and dispose then use.
 */
package com.milador.questu.parent.ui

import android.media.MediaPlayer
import android.net.Uri
import android.widget.VideoView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File

@Composable
internal fun EvidencePlayer(file: File, modifier: Modifier = Modifier) {
    val lifecycleOwner = LocalLifecycleOwner.current
    var videoView by remember { mutableStateOf<VideoView?>(null) }
    var player by remember { mutableStateOf<MediaPlayer?>(null) }
    // Keyed on the path, so a new file or owner removes the old observer and releases the old
    // player before registering again.
    DisposableEffect(lifecycleOwner, file.canonicalPath) {
        val lifecycle = lifecycleOwner.lifecycle
        val obs = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE ->
                    player?.let { if (it.isPlaying) it.pause() }
                Lifecycle.Event.ON_RESUME ->
                    player?.let { if (!it.isPlaying) it.start() }
                else -> Unit
            }
        }
        lifecycle.addObserver(obs)
        onDispose {
            lifecycle.removeObserver(obs)
            videoView?.stopPlayback()
            player?.release()
            // Cleared so no later code touches the released player.
            player = null
        }
    }
    AndroidView(
        modifier = modifier,
        factory = { context ->
            VideoView(context).also { videoView = it }
        },
        update = { view ->
            if (view.tag != file.canonicalPath) {
                // The tag records the loaded path, so recompositions with the same file skip
                // reloading.
                view.tag = file.canonicalPath
                view.setVideoURI(Uri.fromFile(file))
                view.setOnPreparedListener { preparedPlayer ->
                    player = preparedPlayer
                    preparedPlayer.isLooping = true
                    preparedPlayer.start()
                }
                view.start()
            }
        },
    )
}
