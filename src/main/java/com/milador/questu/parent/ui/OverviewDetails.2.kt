package com.milador.questu.parent.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em

// Builds the sheet content inside a bounded box: a sized, animated window holding the header,
// a scrolling body and an optional footer.
@Composable
private fun BoxWithConstraintsScope.OverviewDetailSheetContent(
    /** Preferred height of the sheet, or null for a default derived from the available space. */
    sheetHeight: Dp?,
    /** Shows the sheet as a floating card: all corners rounded and the height following its content. */
    floating: Boolean,
    screenHeightDp: Float,
    title: String,
    subtitle: String?,
    caption: String?,
    /** Back action for the header; the close action is used when null. */
    onBack: (() -> Unit)?,
    onClose: () -> Unit,
    /** Content directly under the header. */
    headerContent: (@Composable ColumnScope.() -> Unit)?,
    /** Key that resets the body scroll position when it changes. */
    scrollKey: Any?,
    body: @Composable ColumnScope.() -> Unit,
    footerActions: (@Composable ColumnScope.() -> Unit)?,
) {
    // Preferred height, never taller than the available space minus a small margin.
    val targeted = minOf(
        sheetHeight ?: (
            if (floating) (0.88f * screenHeightDp).dp
            else maxHeight - 24.dp
            ),
        maxHeight - 16.dp,
    )
    // Example with maxHeight 800.dp: docked default is min(776, 784) = 776.dp; floating on a 900
    // screen is min(792, 784) = 784.dp. Docked sheets animate between such targets over 250 ms.
    val animatedHeight by animateDpAsState(
        targetValue = targeted,
        animationSpec = tween(250),
        label = "overview sheet height",
    )
    // Shared by the shadow and the clip so the shadow outline matches the clipped shape.
    val cornerRadius = 28.dp
    // Width is capped at 600.dp and centred by the parent box, not stretched on wide screens.
    Column(
        modifier = Modifier
            .widthIn(max = 600.dp)
            .fillMaxWidth()
            .padding(horizontal = if (floating) 8.dp else 0.dp)
            .then(
                if (floating) {
                    // Floating sheets follow their content, capped at the target height.
                    Modifier
                        .heightIn(max = targeted)
                        .animateContentSize(tween(250))
                } else {
                    // Only docked sheets use the animated height; floating ones animate their
                    // content size instead.
                    Modifier.height(animatedHeight)
                },
            )
            .testTag("overview.detail.window")
            .questShadow(cornerRadius, 18.dp, 6.dp, surfaceColor = SheetBackground)
            .clip(
                if (floating) RoundedCornerShape(cornerRadius)
                else RoundedCornerShape(topStart = cornerRadius, topEnd = cornerRadius),
            )
            .background(SheetBackground),
        verticalArrangement = Arrangement.Top,
    ) {
        // Falls back to the close action so the header always has a back action.
        SheetHeader(
            title = title,
            subtitle = subtitle,
            note = caption,
            onBack = onBack ?: onClose,
            onClose = onClose,
        )
        // Outside the scrolling body, so this content stays fixed under the header.
        headerContent?.invoke(this)
        // These locals reach only the body and footer, not the header or header content.
        CompositionLocalProvider(
            LocalSheetChrome provides true,
            LocalContentColor provides Ink,
            LocalTextStyle provides LocalTextStyle.current.copy(
                color = Ink,
                fontWeight = FontWeight.Normal,
                // Looser line height for multiline text.
                lineHeight = 1.25.em,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
        ) {
            // A new scroll state per key means the body opens at the top.
            val scrollState = remember(scrollKey) { ScrollState(0) }
            // Docked, the body fills the remaining height so the footer stays at the bottom;
            // floating, it takes only what it needs so the card shrinks to its content.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = !floating)
                    .verticalScroll(scrollState)
                    .padding(
                        horizontal = if (floating) 20.dp else 16.dp,
                        vertical = 16.dp,
                    ),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                body()
            }
            if (footerActions != null) {
                // The divider and footer are laid out only when footer actions exist, and they
                // stay outside the scroll.
                HorizontalDivider(color = Border)
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.Top,
                ) {
                    footerActions()
                }
            }
        }
    }
}
