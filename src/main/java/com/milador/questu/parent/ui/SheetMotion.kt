/*
 * Shows modal bottom sheets in a Dialog window and animates them in and out. RetainedModal keeps
 * the last non-null value composed while its sheet plays the exit animation, then swaps in the new
 * value. It passes visibility, and the fact that a sheet is retained, through two composition
 * locals. BottomSheetWindow reads those locals to decide whether it hides itself or dismisses at
 * once and lets the parent hide it. Every exit wait is multiplied by the system animator duration
 * scale.
 */
package com.milador.questu.parent.ui

import android.provider.Settings
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shared by the exit slide, the scrim fade-out and the close delays, so content is swapped or
 * dismissed only after the slide-out ends; for example, scale 0.5 waits 130 ms and scale 0 waits 0
 * ms.
 */
private const val SheetExitMillis = 260

/**
 * Keeps the last non-null value on screen while its sheet animates out, then swaps in the
 * new value as a fresh composition.
 */
@Composable
fun <T : Any> RetainedModal(value: T?, content: @Composable (T) -> Unit) {
    // The value actually composed; during an exit it still holds the old value while value has
    // already changed.
    val retained = remember { mutableStateOf(value) }
    val visible = remember { mutableStateOf(value != null) }
    // The last value the effect saw, written before any delay so that it stays current even if the
    // effect is cancelled mid-delay.
    val requested = remember { mutableStateOf(value) }
    // Used as the key below, so each swap composes the content fresh, and BottomSheetWindow starts
    // again with entered false and plays its enter animation.
    val generation = remember { mutableIntStateOf(0) }
    val motionScale = motionScale()
    // A new value cancels any pending exit delay and restarts this block; when the value is
    // unchanged, only the final visibility assignment does anything.
    LaunchedEffect(value) {
        // Checks requested rather than retained, because a cancelled exit leaves retained on the
        // old item; for example, X then null (cancelled) then X again enters fresh with a new
        // generation.
        val enteringFromHidden = requested.value == null && value != null
        requested.value = value
        if (enteringFromHidden) {
            retained.value = value
            generation.intValue++
        } else if (retained.value != value) {
            // Let the current sheet play its exit animation before replacing it.
            if (retained.value != null) {
                visible.value = false
                delay((SheetExitMillis * motionScale).toLong())
            }
            retained.value = value
            generation.intValue++
        }
        visible.value = value != null
    }
    // Once retained becomes null after the exit delay, nothing is composed.
    retained.value?.let { item ->
        key(generation.intValue) {
            // LocalHasRetainedSheet set to true makes BottomSheetWindow dismiss at once, because
            // hiding is driven by visible here.
            CompositionLocalProvider(LocalRetainedSheetVisibility provides visible.value, LocalHasRetainedSheet provides true) {
                content(item)
            }
        }
    }
}
/** System animator duration scale, clamped to 0..10; 1 if it can't be read. */
@Composable
private fun motionScale(): Float {
    val context = LocalContext.current
    return runCatching { Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f).coerceIn(0f, 10f) }.getOrDefault(1f)
}

/**
 * The defaults outside a RetainedModal (visible, not retained) make BottomSheetWindow run its own
 * animated close.
 */
private val LocalRetainedSheetVisibility = compositionLocalOf { true }
private val LocalHasRetainedSheet = compositionLocalOf { false }

/**
 * Content gets two callbacks: the first honours dismissEnabled, and the second takes a completion,
 * runs it after the exit delay and ignores dismissEnabled.
 */
@Composable
fun BottomSheetWindow(
    onDismissRequest: () -> Unit,
    dismissEnabled: Boolean = true,
    content: @Composable BoxScope.(onEmergencyDismiss: () -> Unit, onCloseRequest: ((() -> Unit) -> Unit)) -> Unit
) {
    val scope = rememberCoroutineScope()
    // The delayed completion calls the newest onDismissRequest, not the one captured when
    // closeShared was remembered.
    val latestOnDismissRequest = rememberUpdatedState(onDismissRequest)
    val motionScale = motionScale()
    // Starts false and is set true after the first composition, so AnimatedVisibility sees a
    // change from hidden to shown and plays the enter animation.
    val entered = remember { mutableStateOf(false) }
    val closing = remember { mutableStateOf(false) }
    val retainedVisible = LocalRetainedSheetVisibility.current
    val hasRetainedSheet = LocalHasRetainedSheet.current
    val sheetVisible = entered.value && !closing.value && retainedVisible
    // Hides the sheet and runs the completion once the exit animation has had time to finish.
    val closeShared = remember(scope, motionScale) {
        { completion: () -> Unit ->
            if (!closing.value) {
                closing.value = true
                scope.launch {
                    delay((SheetExitMillis * motionScale).toLong())
                    completion()
                }
            }
        }
    }
    // Inside a RetainedModal the parent animates the sheet out, so dismiss right away.
    fun requestClose() {
        // With dismissing disabled, back presses, scrim taps and the first content callback all do
        // nothing.
        if (!dismissEnabled) return
        if (hasRetainedSheet) latestOnDismissRequest.value() else closeShared { latestOnDismissRequest.value() }
    }
    LaunchedEffect(Unit) { entered.value = true }
    Dialog(
        onDismissRequest = ::requestClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        val view = LocalView.current
        val dialogWindow = (view.parent as? DialogWindowProvider)?.window
        // Turns off the platform dim and window animations so that only the Compose scrim and
        // slide show; SideEffect applies this after each composition.
        val clearInherentWindowEffects = remember(dialogWindow) {
            {
                dialogWindow?.setDimAmount(0f)
                dialogWindow?.setWindowAnimations(0)
                Unit
            }
        }
        SideEffect(clearInherentWindowEffects)
        // The scrim fades in to 0.28 alpha over 300 ms and fades out over the exit duration.
        val scrimAlpha by animateFloatAsState(
            targetValue = if (sheetVisible) 0.28f else 0f,
            animationSpec = tween(durationMillis = if (sheetVisible) 300 else SheetExitMillis),
            label = "sheet scrim"
        )
        Box(modifier = Modifier.fillMaxSize()) {
            val scrimInteractionSource = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier.fillMaxSize()
                    .background(Color.Black.copy(alpha = scrimAlpha))
                    .clickable(interactionSource = scrimInteractionSource, indication = null, onClick = ::requestClose)
            )
            // The offset lambdas return the full height, so the sheet slides in from below the
            // window and slides back down on exit.
            AnimatedVisibility(
                visible = sheetVisible,
                modifier = Modifier.fillMaxSize(),
                enter = slideInVertically(
                    animationSpec = tween(durationMillis = 350, easing = CubicBezierEasing(0.2f, 0.85f, 0.25f, 1f)),
                    initialOffsetY = { it }
                ) + fadeIn(animationSpec = tween(200)),
                exit = slideOutVertically(
                    animationSpec = tween(durationMillis = SheetExitMillis, easing = FastOutLinearInEasing),
                    targetOffsetY = { it }
                ) + fadeOut(animationSpec = tween(180))
            ) {
                Box(
                    modifier = Modifier.fillMaxSize()
                        .windowInsetsPadding(WindowInsets.safeDrawing),
                    contentAlignment = Alignment.BottomCenter
                ) {
                    // Resets both locals to their defaults, so a BottomSheetWindow nested in the
                    // content closes on its own.
                    CompositionLocalProvider(LocalHasRetainedSheet provides false, LocalRetainedSheetVisibility provides true) { content(this, ::requestClose, closeShared) }
                    // Swallow touches while the sheet is animating out.
                    if (!sheetVisible) {
                        val swallowingInteractionSource = remember { MutableInteractionSource() }
                        // Drawn after the content, so it sits on top and its empty click handler
                        // takes every tap.
                        Box(modifier = Modifier.fillMaxSize().clickable(interactionSource = swallowingInteractionSource, indication = null, onClick = {}))
                    }
                }
            }
        }
    }
}
