package com.milador.questu.parent.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

/**
 * When selected, the chip fills with the accent at 12% alpha, draws its border at 45% alpha and
 * gives the label the accent as content color. When not selected, the fill is transparent, the
 * border uses the shared border color and the label gets ink. The label also receives a 13sp
 * semibold text style.
 */
@Composable
fun FilterChip(selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, label: @Composable () -> Unit) {
    val accent = if (LocalSheetChrome.current) sheetGreen else green
    // Clip comes before background so the fill follows the 12dp corners. Clickable sits outside
    // the padding, so the padded area also takes taps. remember(onClick) keeps one wrapper lambda
    // for as long as onClick is the same instance.
    Box(modifier.heightIn(min = 42.dp).clip(RoundedCornerShape(12.dp)).background(if (selected) accent.copy(alpha = .12f) else Color.Transparent).border(1.dp, if (selected) accent.copy(alpha = .45f) else border, RoundedCornerShape(12.dp))
        .clickable(enabled = enabled, onClick = remember(onClick) { { onClick() } }).padding(horizontal = 11.dp, vertical = 8.dp), contentAlignment = Alignment.Center) {
        CompositionLocalProvider(LocalContentColor provides if (selected) accent else ink) { ProvideTextStyle(TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold)) { label() } }
    }
}

/**
 * The call below passes shape, colors, border and contentPadding, which only the imported
 * Material3 OutlinedButton accepts, so it resolves to that one and not back to this function.
 */
@Composable
fun OutlinedButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) {
    val accent = if (LocalSheetChrome.current) sheetGreen else green
    OutlinedButton(onClick = onClick, modifier = modifier.heightIn(min = 42.dp), enabled = enabled,
        shape = RoundedCornerShape(18.dp), colors = ButtonDefaults.outlinedButtonColors(containerColor = cardSurface, contentColor = accent),
        border = BorderStroke(1.dp, accent.copy(alpha = .35f)), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp), content = content)
}

/**
 * When dismissButton is null, confirmButton is the only weighted child and takes the whole button
 * row. Otherwise the two buttons split the row equally with a 1dp rule between them.
 */
@Composable
fun AlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
) {
    Dialog(onDismissRequest = onDismissRequest) {
        // questShadow is applied before clip, so the shadow is drawn outside the rounded bounds
        // and not cut off by them.
        Column(
            modifier = Modifier
                .widthIn(max = 330.dp)
                .fillMaxWidth()
                .questShadow(14.dp, 22.dp, 10.dp, Color(0.35f, 0.50f, 0.32f, 0.20f), headerBackground)
                .clip(RoundedCornerShape(14.dp))
                .background(headerBackground),
        ) {
            // The height cap comes before verticalScroll, so content taller than 520dp scrolls and
            // the buttons stay in view. Padding comes after the scroll, so it scrolls with the
            // content.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 520.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                title?.let {
                    ProvideTextStyle(
                        TextStyle(
                            color = ink,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                        ),
                    ) { it() }
                }
                FormErrorBanner()
                text?.let {
                    ProvideTextStyle(
                        TextStyle(
                            color = ink,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center,
                        ),
                    ) { it() }
                }
            }
            HorizontalDivider(color = border)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The divider box is drawn only together with a dismiss button, so a dialog with
                // only a confirm button has no stray line.
                if (dismissButton != null) {
                    Box(
                        modifier = Modifier.weight(1f).heightIn(min = 44.dp),
                        contentAlignment = Alignment.Center,
                    ) { dismissButton() }
                    Box(
                        Modifier
                            .width(1.dp)
                            .height(44.dp)
                            .background(border),
                    )
                }
                Box(
                    modifier = Modifier.weight(1f).heightIn(min = 44.dp),
                    contentAlignment = Alignment.Center,
                ) { confirmButton() }
            }
        }
    }
}

/**
 * BottomSheetWindow passes an animated dismiss callback, which the Cancel text uses; its second
 * argument is ignored here. The sheet is at most 600dp wide and 88% of the available height, so an
 * 800dp window caps it at 704dp.
 */
@Composable
fun EditorSheetDialog(onDismissRequest: () -> Unit, confirmButton: @Composable () -> Unit, dismissButton: (@Composable () -> Unit)? = null, title: (@Composable () -> Unit)? = null, text: (@Composable () -> Unit)? = null) {
    BottomSheetWindow(onDismissRequest) { animatedDismiss, _ ->
        BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            Column(Modifier.widthIn(max = 600.dp).fillMaxWidth().heightIn(max = maxHeight * .88f).clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)).background(sheetBackground)) {
                // The header has a fixed height of 61dp. The title box is padded 72dp on each side
                // so long titles stay clear of the Cancel text at the start edge.
                Box(Modifier.fillMaxWidth().height(61.dp).questShadow(0.dp, 2.dp, 1.dp, Color(0xFF3D583B).copy(alpha = .045f), headerBackground)
                    .background(headerBackground), contentAlignment = Alignment.TopStart) {
                    Box(Modifier.align(Alignment.Center).padding(horizontal = 72.dp)) {
                        ProvideTextStyle(TextStyle(color = ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)) { title?.invoke() }
                    }
                    // The sheet's own cancel action closes it through the exit animation.
                    Text(tr("\u53d6\u6d88", "Cancel"), modifier = Modifier.align(Alignment.CenterStart).padding(start = 20.dp).widthIn(min = 44.dp).heightIn(min = 44.dp).wrapContentHeight()
                        .clickable(onClick = remember(animatedDismiss) { { animatedDismiss() } }), color = fieldLabel, fontSize = 16.sp)
                    HorizontalDivider(Modifier.align(Alignment.BottomCenter), color = border)
                }
                FormErrorBanner()
                // Only the body and the confirm button see LocalSheetChrome as true. The header
                // and the error banner sit outside this scope and keep the default.
                CompositionLocalProvider(LocalSheetChrome provides true) {
                    // weight(1f, fill = false) lets the body shrink and scroll once the sheet
                    // reaches its height cap, which keeps the footer visible. When the content is
                    // short, the body is not stretched.
                    Column(Modifier.fillMaxWidth().weight(1f, fill = false).verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) { text?.invoke() }
                    HorizontalDivider(color = border)
                    // The footer is at least 56dp tall and centers whatever confirmButton draws.
                    Box(Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 20.dp, vertical = 6.dp), contentAlignment = Alignment.Center) { confirmButton() }
                }
            }
        }
    }
}
