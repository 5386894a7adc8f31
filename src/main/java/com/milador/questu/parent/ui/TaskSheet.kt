/*
 * Provides the parent app's two modal building blocks: a bottom sheet drawn inside
 * BottomSheetWindow and a two-button alert built on Compose's Dialog. TaskSheet sizes a column
 * against both the window height and the space BottomSheetWindow gives it. It then stacks a
 * header, optional busy feedback, a form error banner, a scrolling content column and an optional
 * footer. The window supplies two callbacks, close and finish: the headers use close, while a
 * saveCloses save and every footer go through finish. TaskAlert shares only the colour values and
 * does not depend on TaskSheet.
 */
package com.milador.questu.parent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.milador.questu.parent.data.OperationPhase

/**
 * When large is true it takes precedence over fixedHeight. The save button appears only when save
 * is non-null and the normal header is used.
 */
@Composable
fun TaskSheet(
    title: String,
    dismiss: () -> Unit,
    busy: Boolean = false,
    leading: String = tr("取消", "Cancel"),
    save: (() -> Unit)? = null,
    saveTitle: String = tr("保存", "Save"),
    valid: Boolean = true,
    saveCloses: Boolean = false,
    large: Boolean = false,
    fixedHeight: Dp? = null,
    padding: PaddingValues = PaddingValues(16.dp),
    spacing: Dp = 12.dp,
    capsuleClose: Boolean = false,
    footer: (@Composable ColumnScope.(finish: (() -> Unit) -> Unit) -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val density = LocalDensity.current
    // containerSize is in pixels, so it is converted to Dp here to be comparable with maxHeight
    // from BoxWithConstraints.
    val windowHeight = with(density) { LocalWindowInfo.current.containerSize.height.toDp() }
    BottomSheetWindow(dismiss) { close, finish ->
        BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            // Cap for non-large sheets, the smaller of 88% of the window and the available height
            // minus 16dp. For example, an 800dp window gives 704dp, but if maxHeight is 600dp the
            // cap becomes 584dp.
            val maximum = minOf(windowHeight * 0.88f, (maxHeight - 16.dp))
            val sheetHeight = when {
                // A large sheet ignores the cap and is never shorter than 180dp. If maxHeight is
                // 150dp it is still given 180dp, taller than its box. A fixedHeight of 900dp under
                // a 704dp cap becomes 704dp; otherwise the sheet wraps its content up to the cap.
                large -> Modifier.height((maxHeight - 16.dp).coerceAtLeast(180.dp))
                fixedHeight != null -> Modifier.height(minOf(fixedHeight, maximum))
                else -> Modifier.heightIn(max = maximum)
            }
            // Width is capped at 600dp for wide screens, and only non-large sheets keep an 8dp
            // side inset.
            Column(
                Modifier
                    .widthIn(max = 600.dp)
                    .fillMaxWidth()
                    .padding(horizontal = if (large) 0.dp else 8.dp)
                    .then(sheetHeight)
                    .testTag("task.sheet")
                    .sheetSurface()
            ) {
                // This header has no trailing action, so save is never called from here; only a
                // footer can finish the sheet in this mode.
                if (capsuleClose) {
                    Box(
                        Modifier.fillMaxWidth().height(61.dp).background(headerBackground),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Text(title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = ink,
                            modifier = Modifier.align(Alignment.Center))
                        // The 44dp minimum keeps the pill a reasonable touch target; tapping
                        // anywhere in this box calls close.
                        Box(
                            Modifier.align(Alignment.CenterStart).padding(start = 16.dp).heightIn(min = 44.dp)
                                .clickable { close() },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(leading, color = ink, fontSize = 16.sp,
                                modifier = Modifier.background(sheetSurface, RoundedCornerShape(50))
                                    .border(1.dp, border, RoundedCornerShape(50))
                                    .padding(horizontal = 14.dp, vertical = 6.dp))
                        }
                        HorizontalDivider(
                            Modifier.align(Alignment.BottomCenter),
                            color = border
                        )
                    }
                } else {
                    // trailing is null when save is null. The trailing action is disabled while
                    // busy or while valid is false.
                    SheetHeader(
                        title = title,
                        leading = leading,
                        trailing = save?.let { saveTitle },
                        enabled = true,
                        onLeading = close,
                        onTrailing = {
                            if (save != null) {
                                // With saveCloses the save lambda is handed to finish instead of
                                // being run directly.
                                if (saveCloses) finish(save) else save()
                            }
                        },
                        trailingEnabled = !busy && valid
                    )
                }
                // The phase comes from LocalOperationPhase and falls back to SAVING when no
                // provider sets one.
                if (busy) {
                    OperationFeedback(
                        phase = LocalOperationPhase.current ?: OperationPhase.SAVING,
                        modifier = Modifier.padding(horizontal = 16.dp)
                    )
                }
                FormErrorBanner()
                // The text style's colour is reset to Unspecified so Material Text takes
                // LocalContentColor (ink) instead of a colour inherited from the style. Font
                // padding is also removed so that the 1.25em line height is exact.
                CompositionLocalProvider(
                    LocalSheetChrome provides true,
                    LocalContentColor provides ink,
                    LocalTextStyle provides LocalTextStyle.current.copy(
                        color = Color.Unspecified,
                        lineHeight = 1.25.em,
                        platformStyle = PlatformTextStyle(includeFontPadding = false),
                    ),
                ) {
                    // Fill is on only when the sheet height is fixed (large or fixedHeight), so
                    // the content stretches and the footer sits at the bottom. Otherwise the
                    // column shrinks to its content and scrolls once the cap is reached. Padding
                    // comes after verticalScroll so it scrolls with the content.
                    Column(
                        Modifier.fillMaxWidth().weight(1f, fill = large || fixedHeight != null)
                            .verticalScroll(rememberScrollState()).padding(padding),
                        verticalArrangement = Arrangement.spacedBy(spacing),
                        content = content
                    )
                    // The footer runs in the outer sheet column below the scroll area and receives
                    // the same finish callback the header uses.
                    footer?.invoke(this, finish)
                }
            }
        }
    }
}

/**
 * Shows a title, a message and a button row. Cancel calls dismiss and confirm calls confirm;
 * neither button closes the dialog on its own.
 */
@Composable
fun TaskAlert(
    title: String,
    message: String,
    dismiss: () -> Unit,
    confirmTitle: String,
    confirm: () -> Unit,
    cancelTitle: String? = tr("取消", "Cancel"),
    busy: Boolean = false,
    destructive: Boolean = false,
) {
    Dialog(dismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(32.dp))
                .background(headerBackground)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = ink)
            Text(message, fontSize = 14.sp, color = muted)
            Row(
                Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A null cancelTitle drops the cancel button, and the confirm button's weight then
                // fills the whole row.
                cancelTitle?.let {
                    TextButton(
                        onClick = dismiss,
                        colors = ButtonDefaults.textButtonColors(
                            containerColor = Color(0xFFEEF0EA), contentColor = ink
                        ),
                        modifier = Modifier.weight(1f).heightIn(min = 48.dp)
                    ) { Text(it, fontSize = 15.sp) }
                }
                // Only confirm is disabled while busy, so cancel stays usable. destructive changes
                // just the text colour to red.
                TextButton(
                    onClick = confirm,
                    colors = ButtonDefaults.textButtonColors(
                        containerColor = Color(0xFFEEF0EA),
                        contentColor = if (destructive) Color(0xFFFF3B30) else ink
                    ),
                    enabled = !busy,
                    modifier = Modifier.weight(1f).heightIn(min = 48.dp)
                ) { Text(confirmTitle, fontSize = 15.sp) }
            }
        }
    }
}
