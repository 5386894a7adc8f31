/*
 * Turns short symbol-name strings into drawable icons and tinted badges for the parent UI.
 * questVector resolves a name to a Material icon or to one of two leaf vectors built here, falling
 * back to the checklist icon. QuestIcon draws that vector at a given size and tint. taskTint picks
 * a colour per key, and TaskBadge uses the same key for both the colour and the icon, placing the
 * icon on a translucent rounded square of that colour.
 */
package com.milador.questu.parent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.FindInPage
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material.icons.rounded.AccessTimeFilled
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Assignment
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Bed
import androidx.compose.material.icons.rounded.Brush
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.CardGiftcard
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Checklist
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Cloud
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.DirectionsRun
import androidx.compose.material.icons.rounded.DragHandle
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.HourglassTop
import androidx.compose.material.icons.rounded.HowToReg
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Inventory2
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.ListAlt
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.MenuBook
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.PanTool
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Photo
import androidx.compose.material.icons.rounded.PhotoLibrary
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.Restaurant
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Smartphone
import androidx.compose.material.icons.rounded.SquareFoot
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.material.icons.rounded.TrendingUp
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material.icons.rounded.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.material.icons.rounded.SportsEsports as RoundedSportsEsports

/**
 * Filled leaf on a 24x24 viewport with a 24dp intrinsic size. It has two closed subpaths: the
 * blade, starting at the tip (21.7, 2.2), and a thin stem strip running toward the lower-left
 * corner.
 */
private val Leaf: ImageVector = ImageVector.Builder("QuestLeaf", 24.dp, 24.dp, 24f, 24f).apply {
    // The black fill only supplies shape and alpha: when drawn through Icon, the tint colour
    // filter replaces it, so the leaf takes whatever tint QuestIcon is given.
    path(fill = SolidColor(androidx.compose.ui.graphics.Color.Black)) {
        moveTo(21.7f, 2.2f)
        curveTo(13.5f, 1.7f, 5.1f, 5.3f, 4.0f, 12.2f)
        curveTo(3.6f, 14.8f, 4.7f, 17.2f, 6.8f, 18.4f)
        // After reaching (6.8, 18.4), the outline runs up to (18.1, 6.1) and then back down to
        // (7.9, 19.4). The blade edge therefore folds inward along that diagonal before the last
        // two curves return to the tip.
        curveTo(10.7f, 13.1f, 14.1f, 9.1f, 18.1f, 6.1f)
        curveTo(14.2f, 10.2f, 10.8f, 14.6f, 7.9f, 19.4f)
        curveTo(13.8f, 21.1f, 19.2f, 17.1f, 20.7f, 11.8f)
        curveTo(21.6f, 8.7f, 21.8f, 5.4f, 21.7f, 2.2f)
        // The last curve already ends exactly at the starting tip, and close() marks the blade as
        // a finished subpath so the next moveTo begins a separate shape.
        close()
        // The stem is a separate filled sliver: it goes from (6.8, 17.8) out to (2.0, 21.7),
        // across to (2.8, 23.0), and back to (7.9, 18.8), giving it a width of roughly one unit
        // near the corner.
        moveTo(6.8f, 17.8f)
        curveTo(4.8f, 20f, 3.3f, 21.1f, 2.0f, 21.7f)
        lineTo(2.8f, 23.0f)
        curveTo(5.0f, 21.9f, 6.3f, 20.7f, 7.9f, 18.8f)
        close()
    }
}.build()

/**
 * Outline leaf used for the plain "leaf" symbol. The stroke width is in viewport units, so it
 * scales with the drawn size: at QuestIcon's default 20dp, 1.8 units becomes 1.8 × 20 / 24 =
 * 1.5dp.
 */
private val LeafOutline: ImageVector = ImageVector.Builder(
    "QuestLeafOutline", 24.dp, 24.dp, 24f, 24f
).apply {
    // The path has no fill, so only the stroke is painted. Round caps and joins keep the open stem
    // end and the sharp tip from looking cut off.
    path(
        stroke = SolidColor(androidx.compose.ui.graphics.Color.Black),
        strokeLineWidth = 1.8f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round
    ) {
        // Closed blade outline: from the tip at (21, 3), it bulges down through the left side to
        // (16, 18), then curves back up to the tip.
        moveTo(21f, 3f)
        curveTo(13f, 2f, 4f, 5f, 4f, 12f)
        curveTo(3f, 18f, 10f, 22f, 16f, 18f)
        curveTo(21f, 15f, 22f, 8f, 21f, 3f)
        close()
        // Open single curve from (3, 22) to (18, 8), drawn as a stem line crossing into the blade.
        // Because this subpath is never closed, it stays a single stroke rather than an enclosed
        // shape.
        moveTo(3f, 22f)
        curveTo(8f, 16f, 13f, 12f, 18f, 8f)
    }
}.build()

// Maps an SF Symbol-style name to a Material icon; unknown names fall back to the checklist icon.
fun questVector(symbol: String): ImageVector = when (symbol) {
    "house.fill" -> Icons.Rounded.Home
    "person.fill" -> Icons.Rounded.Person
    "lock.fill" -> Icons.Rounded.Lock
    "star.fill" -> Icons.Rounded.Star
    "star" -> Icons.Rounded.StarBorder
    "checkmark" -> Icons.Rounded.Check
    "checkmark.seal.fill" -> Icons.Rounded.Verified
    "checkmark.circle.fill" -> Icons.Rounded.CheckCircle
    "arrow.clockwise" -> Icons.Rounded.Refresh
    "repeat" -> Icons.Rounded.Repeat
    "chevron.right" -> Icons.Rounded.ChevronRight
    "chevron.left" -> Icons.Rounded.ChevronLeft
    "chevron.down" -> Icons.Rounded.KeyboardArrowDown
    "chevron.up" -> Icons.Rounded.KeyboardArrowUp
    "gearshape.fill" -> Icons.Rounded.Settings
    "plus" -> Icons.Rounded.Add
    "minus" -> Icons.Rounded.Remove
    "xmark" -> Icons.Rounded.Close
    "trash" -> Icons.Rounded.DeleteOutline
    "clock" -> Icons.Rounded.AccessTimeFilled
    "clock.fill" -> Icons.Rounded.AccessTimeFilled
    "hourglass" -> Icons.Rounded.HourglassTop
    "timer" -> Icons.Rounded.Timer
    "list.bullet.rectangle" -> Icons.Rounded.ListAlt
    "checklist" -> Icons.Rounded.Checklist
    "gift" -> Icons.Rounded.CardGiftcard
    "heart.fill" -> Icons.Rounded.Favorite
    "leaf.fill" -> Leaf
    "leaf" -> LeafOutline
    "info.circle.fill" -> Icons.Rounded.Info
    "sparkles" -> Icons.Rounded.AutoAwesome
    "sun.max.fill" -> Icons.Rounded.WbSunny
    "moon.stars.fill" -> Icons.Rounded.DarkMode
    "book.fill" -> Icons.Rounded.MenuBook
    "bed.double.fill" -> Icons.Rounded.Bed
    "pencil.and.ruler.fill" -> Icons.Rounded.SquareFoot
    "paintbrush.fill" -> Icons.Rounded.Brush
    "music.note" -> Icons.Rounded.MusicNote
    "gamecontroller.fill" -> Icons.Rounded.RoundedSportsEsports
    "gamecontroller" -> Icons.Outlined.SportsEsports
    "fork.knife" -> Icons.Rounded.Restaurant
    "hand.raised.fill" -> Icons.Rounded.PanTool
    "figure.run" -> Icons.Rounded.DirectionsRun
    "iphone" -> Icons.Rounded.Smartphone
    "bell.fill" -> Icons.Rounded.Notifications
    "camera" -> Icons.Outlined.PhotoCamera
    "mic" -> Icons.Rounded.Mic
    "mic.fill" -> Icons.Rounded.Mic
    "video" -> Icons.Rounded.Videocam
    "photo" -> Icons.Rounded.Photo
    "photo.on.rectangle.angled" -> Icons.Rounded.PhotoLibrary
    "person.crop.circle" -> Icons.Outlined.AccountCircle
    "person.crop.circle.fill" -> Icons.Rounded.Person
    "person.crop.circle.badge.checkmark" -> Icons.Rounded.HowToReg
    "person.2.fill" -> Icons.Rounded.Group
    "calendar" -> Icons.Rounded.CalendarMonth
    "calendar.badge.clock" -> Icons.Rounded.CalendarMonth
    "shippingbox.fill" -> Icons.Rounded.Inventory2
    "eye" -> Icons.Rounded.Visibility
    "eye.slash" -> Icons.Rounded.VisibilityOff
    "chart.line.uptrend.xyaxis" -> Icons.Rounded.TrendingUp
    "doc.text.magnifyingglass" -> Icons.Outlined.FindInPage
    "paperclip" -> Icons.Rounded.AttachFile
    "line.3.horizontal" -> Icons.Rounded.DragHandle
    "cloud.fill" -> Icons.Rounded.Cloud
    "play.circle.fill" -> Icons.Rounded.PlayCircle
    "qrcode.viewfinder" -> Icons.Rounded.QrCodeScanner
    "clipboard" -> Icons.Rounded.Assignment
    else -> Icons.Rounded.Checklist
}

/**
 * Any symbol that questVector does not recognise is drawn as the checklist icon. The size is
 * appended after the caller's modifier, so a size the caller has already set in the modifier takes
 * precedence over the size parameter. A null description leaves the icon without an accessibility
 * label.
 */
@Composable fun QuestIcon(symbol: String, modifier: Modifier = Modifier, size: Dp = 20.dp, tint: Color = green, description: String? = null) {
    // The tint is applied by Icon as a colour filter, which is why the black-filled leaf vectors
    // above show up in the requested colour.
    Icon(questVector(symbol), description, modifier.size(size), tint = tint)
}

/**
 * Chooses a badge colour for a symbol key, using the same strings questVector accepts; for
 * example, "star.fill" gives apricot. Any key not listed, including "checklist" and "circle.fill",
 * ends up as sheetGreen. Note that "circle.fill" has no entry in questVector, so it would draw the
 * checklist icon.
 */
fun taskTint(key: String): Color = when (key) {
    "sun.max.fill", "fork.knife", "shippingbox.fill", "star.fill" -> apricot
    "moon.stars.fill", "book.fill", "pencil.and.ruler.fill", "gamecontroller.fill" -> weekBlue
    "hand.raised.fill", "bed.double.fill" -> Color(0.55f, 0.7f, 0.95f)
    "music.note", "paintbrush.fill", "heart.fill" -> rewardOrange
    "leaf.fill", "figure.run" -> grass
    "checklist", "circle.fill" -> sheetGreen
    else -> sheetGreen
}

/**
 * All proportions derive from side. With the default of 44dp, the corner radius is 44 × 0.28 =
 * 12.32dp and the icon is 44 × 0.42 = 18.48dp, so the badge keeps its look at any side length.
 */
@Composable fun TaskBadge(key: String, side: Dp = 44.dp) {
    // The tint is computed once and used for both the background wash and the icon, so the two
    // always share a hue.
    val tint = taskTint(key)
    // The size is applied before the background, so the 16%-alpha fill covers exactly the
    // side-by-side square. Center alignment keeps the smaller icon in the middle.
    Box(Modifier.size(side).background(tint.copy(alpha = 0.16f), RoundedCornerShape(side * 0.28f)), contentAlignment = Alignment.Center) {
        // The key is passed straight through as the symbol, so a key unknown to both functions
        // shows the checklist icon in sheetGreen.
        QuestIcon(key, size = side * 0.42f, tint = tint)
    }
}
