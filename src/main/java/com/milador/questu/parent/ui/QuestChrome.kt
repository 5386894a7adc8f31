/*
 * Draws the shared framing pieces of the parent screens in Compose: sheet headers, a bottom-sheet
 * page, the root header with its child switcher, a tab bar, a segmented picker and a circular
 * child portrait. None of them stores the chosen child, tab or segment. Each takes the current
 * value as a parameter and reports taps through callbacks, so the caller owns that state.
 * PageSheet passes the dismiss lambda it receives from BottomSheetWindow to SheetHeader's button,
 * then runs its content with LocalSheetChrome set to true. The only local state is RootHeader's
 * popup flag and ChildPortrait's decoded bitmap.
 */
package com.milador.questu.parent.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.milador.questu.parent.data.BundledArtwork
import com.milador.questu.parent.data.ParentRepository
import com.milador.questu.parent.data.ParentState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Draws a 61dp bar with a centred title, a leading text button and an optional trailing one.
 * `trailingEnabled` defaults to `enabled`, so disabling the header greys out both buttons unless
 * the caller passes its own value. A disabled button keeps its slot, drops to 45% alpha and
 * ignores taps.
 */
@Composable
fun SheetHeader(
    title: String,
    leading: String,
    trailing: String? = null,
    enabled: Boolean = true,
    onLeading: () -> Unit,
    onTrailing: () -> Unit = {},
    trailingEnabled: Boolean = enabled
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(61.dp)
            .questShadow(0.dp, 2.dp, 1.dp, Color(0xFF3D583B).copy(alpha = 0.045f), headerBackground)
            .background(headerBackground)
    ) {
        // The title sits in its own layer beneath the button row. Its 72dp side padding makes a
        // long title end in an ellipsis before it runs under either button.
        Text(
            text = title,
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 72.dp),
            color = ink,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each button box is 44dp tall and at least 44dp wide, so the touch target is larger
            // than its text. SpaceBetween pushes the leading button to the start and the trailing
            // one to the end.
            Box(
                modifier = Modifier.widthIn(min = 44.dp).height(44.dp).clickable(enabled = enabled, onClick = onLeading),
                contentAlignment = Alignment.CenterStart
            ) {
                Text(leading, color = fieldLabel.copy(alpha = if (enabled) 1f else 0.45f), fontSize = 16.sp, fontWeight = FontWeight.Normal)
            }
            // With no trailing label the row holds only the leading box, and SpaceBetween leaves
            // it at the start.
            if (trailing != null) {
                Box(
                    modifier = Modifier.widthIn(min = 44.dp).height(44.dp).clickable(enabled = trailingEnabled, onClick = onTrailing),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    Text(
                        trailing,
                        color = ink.copy(alpha = if (trailingEnabled) 1f else 0.45f),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.End
                    )
                }
            }
        }
        // The divider is aligned to the bottom of the Box, so it draws over the bar's last 1dp
        // instead of adding height.
        HorizontalDivider(
            modifier = Modifier.align(Alignment.BottomCenter),
            thickness = 1.dp,
            color = border
        )
    }
}

/**
 * Shows content in a bottom sheet at most 600dp wide, with a header whose button calls the dismiss
 * lambda that BottomSheetWindow supplies, not `dismiss` directly. When `closeOnRight` is true, the
 * label moves to the trailing slot and the leading slot gets an empty string and a no-op handler.
 */
@Composable
fun PageSheet(
    title: String,
    dismiss: () -> Unit,
    leading: String = tr("完成", "Done"),
    closeOnRight: Boolean = false,
    content: @Composable ColumnScope.() -> Unit
) {
    BottomSheetWindow(dismiss) { animatedDismiss, _ ->
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.BottomCenter
        ) {
            // For example, an 800dp-tall window allows at most 720dp of sheet. Longer content
            // scrolls inside the inner Column instead of making the sheet taller.
            val maxSheetHeight = maxHeight * 0.9f
            Column(
                modifier = Modifier
                    .widthIn(max = 600.dp)
                    .fillMaxWidth()
                    .heightIn(max = maxSheetHeight)
                    .questShadow(
                        28.dp,
                        22.dp,
                        10.dp,
                        Color(0.35f, 0.5f, 0.32f, 0.2f),
                        sheetBackground
                    )
                    .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                    .background(sheetBackground)
            ) {
                if (closeOnRight) {
                    SheetHeader(title = title, leading = "", trailing = leading, onLeading = {}, onTrailing = animatedDismiss)
                } else {
                    SheetHeader(title = title, leading = leading, onLeading = animatedDismiss)
                }
                // Only the content composed here sees LocalSheetChrome as true. The header above
                // sits outside the provider.
                CompositionLocalProvider(LocalSheetChrome provides true) {
                    // Only this inner column scrolls, so the header stays fixed. Because padding
                    // comes after verticalScroll, the 16dp inset scrolls along with the content.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState())
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        content = content
                    )
                }
            }
        }
    }
}
/**
 * Draws the top bar of the parent home: a centred child selector that opens a popup list, and a
 * settings pill at the end. The active child is the first entry whose childId equals `childId`. If
 * none matches, including when `childId` is null, the selector shows a generic label and
 * ChildPortrait receives null.
 */
@Composable
fun RootHeader(state: ParentState, childId: String?, repository: ParentRepository, select: (String) -> Unit, add: () -> Unit, settings: () -> Unit) {
    // Open flag for the popup. A tap on the selector toggles it, and choosing a child, choosing
    // add or a dismiss request clears it.
    var expanded by remember { mutableStateOf(false) }
    val activeChild = state.children.firstOrNull { it.s("childId") == childId }
    Box(
        modifier = Modifier.fillMaxWidth().testTag("parent.header").heightIn(min = 56.dp).padding(horizontal = 14.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The 100dp side padding keeps the selector clear of the settings pill, which is aligned
        // to the end of the outer Box.
        Box(modifier = Modifier.align(Alignment.Center).padding(horizontal = 100.dp), contentAlignment = Alignment.TopStart) {
        Row(
            modifier = Modifier
                .testTag("parent.childSelector")
                .widthIn(max = 164.dp)
                .heightIn(min = 44.dp)
                .clickable { expanded = !expanded },
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ChildPortrait(activeChild, repository, 30.dp)
            // weight with fill = false lets the name shrink and end in an ellipsis inside the
            // 164dp cap without stretching, so the chevron stays visible.
            Text(
                text = activeChild?.s("displayName") ?: tr("孩子资料", "Child profile"),
                modifier = Modifier.weight(1f, fill = false),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            QuestIcon("chevron.down", tint = muted, size = 12.dp)
        }
            // The popup is offset down by 44dp, converted to pixels with the current density, so
            // it opens just below the selector row, which is at least 44dp tall. Because it is
            // focusable, a back press or an outside tap triggers onDismissRequest.
            if (expanded) Popup(
                alignment = Alignment.TopCenter,
                offset = IntOffset(0, LocalDensity.current.run { 44.dp.roundToPx() }),
                onDismissRequest = { expanded = false },
                properties = PopupProperties(focusable = true)
            ) {
                Column(
                    modifier = Modifier
                        .widthIn(min = 190.dp, max = 280.dp)
                        .questShadow(16.dp, 14.dp, 6.dp, Color(0xFF3D583B).copy(alpha = 0.14f), headerBackground)
                        .clip(RoundedCornerShape(16.dp))
                        .background(headerBackground)
                        .border(1.dp, border, RoundedCornerShape(16.dp))
                        .padding(vertical = 4.dp)
                ) {
                    // Lists every entry in state.children. The 8dp green dot marks the entry whose
                    // childId equals the current `childId`, and the other dots are transparent so
                    // all rows line up.
                    state.children.forEach { child ->
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable {
                                // The choice is reported to the caller before the popup closes,
                                // because this composable does not keep the selection.
                                select(child.s("childId"))
                                expanded = false
                            }.padding(horizontal = 12.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(9.dp)
                        ) {
                            ChildPortrait(child, repository, 32.dp)
                            Text(child.s("displayName"), modifier = Modifier.weight(1f), fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Box(Modifier.size(8.dp).background(if (child.s("childId") == childId) sheetGreen else Color.Transparent, CircleShape))
                        }
                    }
                    // The add row appears only while fewer than three children have a missing or
                    // null deletedAt. For example, two such children show it and three hide it,
                    // while entries with deletedAt set do not count toward the limit.
                    if (state.children.count { it.isNull("deletedAt") } < 3) {
                        HorizontalDivider(modifier = Modifier.padding(horizontal = 12.dp), color = border)
                        // The popup closes before `add` runs.
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable { expanded = false; add() }.padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(9.dp)
                        ) {
                            QuestIcon("plus", tint = sheetGreen, size = 32.dp)
                            Text(tr("添加孩子", "Add child"), fontSize = 16.sp)
                        }
                    }
                }
            }
        }
        // The tap target is this outer box, 44dp tall and at least 44dp wide, which is larger than
        // the visible pill inside it.
        Box(
            modifier = Modifier.testTag("parent.settings").align(Alignment.CenterEnd).height(44.dp).widthIn(min = 44.dp).clickable(onClick = settings),
            contentAlignment = Alignment.CenterEnd
        ) {
            Row(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(softGreen)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(tr("设置", "Settings"), color = green, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                QuestIcon("gearshape.fill", tint = green, size = 12.dp)
            }
        }
    }
}

/**
 * Draws a fixed bar of five tabs that split the width equally through weight(1f). The tab whose
 * key equals `tab` gets a green fill and a white icon and label. A tap passes the key string, not
 * an index, to `select`. A `tab` value that matches none of the five keys highlights nothing.
 */
@Composable
fun ParentTabCapsule(tab: String, select: (String) -> Unit) {
    Row(
        modifier = Modifier
            .testTag("parent.tabs")
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .fillMaxWidth()
            .questShadow(100.dp, 4.dp, 2.dp, Color(0.35f, 0.5f, 0.32f, 0.1f), cardSurface)
            .clip(CircleShape)
            .background(cardSurface)
            .border(1.dp, Color(0.36f, 0.42f, 0.34f, 0.12f), CircleShape)
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        listOf("overview", "tasks", "review", "growth", "entertainment").forEach { item ->
            Column(
                modifier = Modifier
                    .testTag("parent.tab.$item")
                    .weight(1f)
                    .clip(CircleShape)
                    .background(if (tab == item) green else Color.Transparent)
                    .clickable { select(item) }
                    .padding(vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                // The icon and the label use the same `when` on the key. Any key other than the
                // first four falls to else, which here can only be "entertainment".
                QuestIcon(
                    when (item) { "overview" -> "leaf.fill"; "tasks" -> "checklist"; "review" -> "checkmark.seal.fill"; "growth" -> "chart.line.uptrend.xyaxis"; else -> "gamecontroller.fill" },
                    tint = if (tab == item) Color.White else muted,
                    size = 16.dp
                )
                Text(
                    when (item) { "overview" -> tr("总览", "Home"); "tasks" -> tr("任务", "Tasks"); "review" -> tr("审核", "Review"); "growth" -> tr("成长", "Growth"); else -> tr("娱乐", "Play") },
                    color = if (tab == item) Color.White else muted,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * Draws a row of equally weighted options, with the option at index `selected` raised on a white
 * background, and reports taps by index. `compact` switches to a pill shape, smaller padding, a
 * 26dp minimum height instead of 42dp, and no outer border. A `selected` outside 0 until
 * options.size highlights nothing, and an empty list draws only the track.
 */
@Composable
fun Segmented(options: List<String>, selected: Int, compact: Boolean = false, select: (Int) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(if (compact) RoundedCornerShape(50) else RoundedCornerShape(14.dp))
            .background(if (compact) Color(0xFFECEDE9) else Color(0xFFEFF2EC))
            .border(if (compact) 0.dp else 1.dp, Color(0xFFE0E6DC), if (compact) RoundedCornerShape(50) else RoundedCornerShape(14.dp))
            .padding(if (compact) 3.dp else 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Modifier order matters here. The shadow comes before clip so it is not cut off,
        // clickable comes before padding so the padded area is tappable, and wrapContentHeight
        // centres the text vertically inside the minimum height.
        options.forEachIndexed { index, option ->
            val optionModifier = Modifier
                .weight(1f)
                .heightIn(min = if (compact) 26.dp else 42.dp)
                .then(
                    if (index == selected) {
                        Modifier.questShadow(10.dp, 2.dp, 1.dp, Color.Black.copy(alpha = 0.06f), Color.White)
                    } else Modifier
                )
                .clip(if (compact) RoundedCornerShape(50) else RoundedCornerShape(10.dp))
                .background(if (index == selected) Color.White else Color.Transparent)
                .clickable { select(index) }
                .padding(horizontal = 5.dp)
                .wrapContentHeight()
            Text(
                text = option,
                modifier = optionModifier,
                color = if (index == selected) ink else fieldLabel,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * Draws a circular avatar of the given size from up to three stacked layers, each painting over
 * the previous one. The first is a bundled avatar chosen from avatarSymbol. The second is a family
 * media image, drawn when avatarMediaAssetId is non-empty. The third is a local profile image,
 * drawn once its file decodes. With a null child, the bundled layer is chosen from a null symbol
 * and gets an empty description.
 */
@Composable
fun ChildPortrait(child: JSONObject?, repository: ParentRepository, size: Dp) {
    // Styling scales with size. At 30dp the second and third shadow arguments are max(2dp, 2.4dp)
    // = 2.4dp and max(1dp, 1.2dp) = 1.2dp. The border is clamped between 1.5dp and 4dp, so 30dp
    // gives 1.35dp, which rises to 1.5dp, and 100dp gives 4.5dp, which is cut to 4dp.
    Box(
        modifier = Modifier
            .size(size)
            .questShadow(size / 2, maxOf(2.dp, size * 0.08f), maxOf(1.dp, size * 0.04f), Color(0.25f, 0.32f, 0.24f, 0.18f), cardSurface)
            .clip(CircleShape)
            .background(softGreen)
            .border(maxOf(1.5.dp, minOf(4.dp, size * 0.045f)), Color.White, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        BundledImage(BundledArtwork.childAvatarId(child?.s("avatarSymbol")), child?.s("displayName").orEmpty(), Modifier.fillMaxSize(), ContentScale.Crop)
        // Blank asset ids are skipped, so FamilyImage is never composed for them.
        child?.s("avatarMediaAssetId")?.takeIf { it.isNotEmpty() }?.let {
            FamilyImage(repository, it, child.s("displayName"), Modifier.fillMaxSize())
        }
        val childId = child?.s("childId")
        // The lookup runs on every recomposition. A null childId skips it and leaves no local
        // file.
        val localImageFile = childId?.let { repository.localProfileImage(it) }
        // produceState is keyed on the file path, so a different child or path restarts the load,
        // while recompositions with the same path reuse the result. The value starts as null, so
        // the lower layers show until decoding finishes.
        val localImage by produceState<Bitmap?>(initialValue = null, localImageFile?.path) {
            value = localImageFile?.let {
                // Decoding runs on Dispatchers.IO to keep file reads off the main thread.
                // BitmapFactory.decodeFile returns null for a missing or undecodable file, which
                // keeps the lower layers visible.
                withContext(Dispatchers.IO) { BitmapFactory.decodeFile(it.path) }
            }
        }
        localImage?.let { bitmap ->
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = child?.s("displayName"), modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
    }
}
