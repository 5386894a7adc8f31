/*
 * Defines the app's colour palette and Material 3 theme, a few shared building blocks (section
 * card, text field, primary button, label/value row), a locale-based string picker, and small JSON
 * reading helpers. The section card and the primary button both draw their soft shadow through
 * questShadow, which paints the fill and blurred shadow into an offscreen bitmap. The primary
 * button also reads LocalSheetChrome, so a caller that provides true switches every button below
 * it to the sheet green. The JSON helpers build on one another: id reads through s, and rows reads
 * through asRows.
 */
package com.milador.questu.parent.ui

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Path
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

/**
 * Colours built from three floats are fully opaque, and hex ones carry their alpha in the top byte
 * (FF means opaque).
 */
val Page = Color(0.992f, 0.985f, 0.965f)
val Ink = Color(0xFF283B2E)
val RootInk = Color(0.20f, 0.24f, 0.20f)
val Muted = Color(0.46f, 0.50f, 0.46f)
val FieldLabel = Color(0xFF6B7C70)
val Green = Color(0.28f, 0.62f, 0.34f)
val SheetGreen = Color(0xFF20B96A)
val Grass = Color(0.36f, 0.72f, 0.42f)
val Apricot = Color(0.98f, 0.66f, 0.31f)
val RewardOrange = Color(0.95f, 0.58f, 0.24f)
val WeekBlue = Color(0.32f, 0.56f, 0.78f)
val CardSurface = Color(1.0f, 0.995f, 0.975f)
val SheetSurface = Color(0xFFFFFEFB)
val SheetBackground = Color(0xFFF9F8F1)
val HeaderBackground = Color(0xFFFFFDF6)
val Border = Color(0xFFDCE3D7)
/**
 * At 16% alpha this tint lets the surface beneath show through, so its look depends on what it is
 * drawn over.
 */
val SoftGreen = Grass.copy(alpha = 0.16f)
val SkySurface = Color(0.93f, 0.95f, 1.0f)
val ApricotSurface = Color(1.0f, 0.95f, 0.88f)
val GreenSurface = Color(0.90f, 0.97f, 0.90f)
// The screens use the colours by these lower-case names.
@get:JvmName("pageColor") val page = Page
/**
 * Each alias needs its own JvmName because a property and its capitalised twin would both compile
 * to the same getter name, for example getPage, and clash on the JVM.
 */
@get:JvmName("inkColor") val ink = Ink
@get:JvmName("rootInkColor") val rootInk = RootInk
@get:JvmName("mutedColor") val muted = Muted
@get:JvmName("fieldLabelColor") val fieldLabel = FieldLabel
@get:JvmName("greenColor") val green = Green
@get:JvmName("sheetGreenColor") val sheetGreen = SheetGreen
@get:JvmName("grassColor") val grass = Grass
@get:JvmName("apricotColor") val apricot = Apricot
@get:JvmName("rewardOrangeColor") val rewardOrange = RewardOrange
@get:JvmName("weekBlueColor") val weekBlue = WeekBlue
@get:JvmName("cardSurfaceColor") val cardSurface = CardSurface
@get:JvmName("sheetSurfaceColor") val sheetSurface = SheetSurface
@get:JvmName("sheetBackgroundColor") val sheetBackground = SheetBackground
@get:JvmName("headerBackgroundColor") val headerBackground = HeaderBackground
@get:JvmName("borderColor") val border = Border
@get:JvmName("softGreenColor") val softGreen = SoftGreen
@get:JvmName("skySurfaceColor") val skySurface = SkySurface
@get:JvmName("apricotSurfaceColor") val apricotSurface = ApricotSurface
@get:JvmName("greenSurfaceColor") val greenSurface = GreenSurface
// Nearest theme colours for the names some screens use.
val detailMuted = DetailMuted
/**
 * Defaults to false outside any provider. Because it is static, changing the provided value
 * recomposes the whole subtree rather than only the readers.
 */
val LocalSheetChrome: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/**
 * Only the first configured locale counts, and any language code of zh, whatever its region, gets
 * the Chinese text. Reading LocalConfiguration makes callers recompose when the locale changes.
 */
@Composable
fun tr(zh: String, en: String): String =
    if (LocalConfiguration.current.locales[0].language == "zh") zh else en

// Renders the shadowed shape once into an offscreen bitmap padded by the blur extent,
// then draws that bitmap behind the content on every frame.
fun Modifier.questShadow(
    corner: Dp = 22.dp,
    radius: Dp = 16.dp,
    y: Dp = 6.dp,
    color: Color = Color(0xFF3D583B).copy(alpha = 0.10f),
    surface: Color = CardSurface,
    shape: Shape? = null,
) = drawWithCache {
    // The padding leaves room for the blur on every side plus the vertical offset. For example, at
    // density 2 with the defaults: 16dp gives 32px, so 32*2 + 12 + 2 = 78px.
    val pad = (radius.toPx() * 2 + abs(y.toPx()) + 2f).toInt().coerceAtLeast(2)
    // coerceAtLeast(1) keeps a zero-sized layout from asking createBitmap for a zero dimension,
    // which it rejects. For example, a 300x100px card with pad 78 gets a 456x256 bitmap.
    val bmp = Bitmap.createBitmap(
        size.width.toInt().coerceAtLeast(1) + pad * 2,
        size.height.toInt().coerceAtLeast(1) + pad * 2,
        Bitmap.Config.ARGB_8888,
    )
    // The same paint fills the shape with the surface colour and casts the shadow, so the bitmap
    // holds both the card fill and its shadow.
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = surface.toArgb()
        setShadowLayer(radius.toPx(), 0f, y.toPx(), color.toArgb())
    }
    android.graphics.Canvas(bmp).apply {
        // Shifting the origin by pad puts the shape's top-left at (pad, pad), so blur that spreads
        // up or left is not cut off at the bitmap edge.
        translate(pad.toFloat(), pad.toFloat())
        // createOutline receives the layout size and this draw scope as its Density. With no shape
        // given, the outline is null.
        val outline = shape?.createOutline(size, layoutDirection, this@drawWithCache)
        // Only rounded outlines keep their per-corner radii. Rectangle and generic outlines, like
        // a null shape, fall back to the uniform corner radius.
        if (outline is Outline.Rounded) {
            val rr = outline.roundRect
            drawPath(
                Path().apply {
                    // The radii array holds x then y for each corner, in the order top-left,
                    // top-right, bottom-right, bottom-left.
                    addRoundRect(
                        0f,
                        0f,
                        size.width,
                        size.height,
                        floatArrayOf(
                            rr.topLeftCornerRadius.x, rr.topLeftCornerRadius.y,
                            rr.topRightCornerRadius.x, rr.topRightCornerRadius.y,
                            rr.bottomRightCornerRadius.x, rr.bottomRightCornerRadius.y,
                            rr.bottomLeftCornerRadius.x, rr.bottomLeftCornerRadius.y,
                        ),
                        Path.Direction.CW,
                    )
                },
                paint,
            )
        } else {
            drawRoundRect(0f, 0f, size.width, size.height, corner.toPx(), corner.toPx(), paint)
        }
    }
    // drawWithCache reruns this whole block, and so builds a new bitmap, only when the size or any
    // state read inside it changes, not on every frame.
    val img = bmp.asImageBitmap()
    // Drawing at minus pad lines the shape up with the composable's bounds and lets the shadow
    // spill outside them.
    onDrawBehind { drawImage(img, Offset(-pad.toFloat(), -pad.toFloat())) }
}

@Composable
fun QuestTheme(content: @Composable () -> Unit) {
    val scheme = lightColorScheme(
        primary = Green,
        onPrimary = Color.White,
        secondary = Green,
        secondaryContainer = SoftGreen,
        onSecondaryContainer = RootInk,
        tertiary = RewardOrange,
        tertiaryContainer = ApricotSurface,
        onTertiaryContainer = RootInk,
        background = Page,
        onBackground = RootInk,
        surface = CardSurface,
        onSurface = RootInk,
        surfaceVariant = Color(0.944f, 0.965f, 0.93f),
        onSurfaceVariant = Muted,
        error = Color(0.86f, 0.30f, 0.30f),
        outline = Border,
    )
    // Text styles not listed here keep the Material 3 defaults.
    MaterialTheme(
        colorScheme = scheme,
        typography = Typography(
            titleLarge = TextStyle(fontSize = 26.sp, fontWeight = FontWeight.Bold),
            titleMedium = TextStyle(fontSize = 19.sp, fontWeight = FontWeight.SemiBold),
            titleSmall = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
            bodyLarge = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium, fontFamily = FontFamily.SansSerif),
            bodyMedium = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium),
            bodySmall = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium),
            labelLarge = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
            labelMedium = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium),
            labelSmall = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
        ),
        content = content,
    )
}

@Composable
fun Section(
    title: String,
    subtitle: String? = null,
    background: Color = CardSurface,
    icon: String? = null,
    iconTint: Color = Green,
    headerTrailing: (@Composable RowScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The shadow comes before clip so it is drawn outside the rounded bounds. Background, border
    // and padding then apply inside the clipped shape, so content sits 20dp from the border.
    Column(
        modifier = Modifier.fillMaxWidth().questShadow(surface = background).clip(RoundedCornerShape(22.dp)).background(background).border(1.dp, Border, RoundedCornerShape(22.dp)).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The title's weight of 1f takes the free width, which pushes headerTrailing to the far
        // right.
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            icon?.let { QuestIcon(it, size = 19.dp, tint = iconTint) }
            Text(title, modifier = Modifier.weight(1f), color = RootInk, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // Passing this gives the trailing slot the RowScope it was declared with.
            headerTrailing?.invoke(this)
        }
        subtitle?.let { Text(it, color = Muted, fontSize = 13.sp) }
        content()
    }
}

@Composable
fun Field(value: String, onValueChange: (String) -> Unit, label: String, multiline: Boolean = false, enabled: Boolean = true) {
    // Each Field keeps its own focus flag, used only to switch the border to the lighter green
    // while the field is focused.
    var focused by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, color = FieldLabel, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        // A multiline field wraps and starts at 100dp tall. Otherwise the field stays on one line
        // with a 52dp minimum height.
        BasicTextField(
            value = value, onValueChange = onValueChange, enabled = enabled, singleLine = !multiline, textStyle = TextStyle(color = Ink, fontSize = 16.sp, fontWeight = FontWeight.Medium),
            modifier = Modifier.fillMaxWidth().heightIn(min = if (multiline) 100.dp else 52.dp).onFocusChanged { focused = it.isFocused }.clip(RoundedCornerShape(14.dp)).background(Color.White).border(1.dp, if (focused) Color(0xFF94CAA5) else Border, RoundedCornerShape(14.dp)).padding(horizontal = 14.dp, vertical = 15.dp),
        )
    }
}

@Composable
fun Primary(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    // Screens inside a sheet provide true here to get the brighter sheet green for both the button
    // and its shadow fill.
    val isSheet = LocalSheetChrome.current
    val buttonColor = if (isSheet) SheetGreen else Green
    // When disabled, the shadow fill is transparent so the bitmap does not paint the green surface
    // behind the greyed button. The label falls back to the disabled content colour that Button
    // provides.
    Button(
        onClick = onClick, enabled = enabled, shape = RoundedCornerShape(18.dp),
        colors = ButtonDefaults.buttonColors(containerColor = buttonColor),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
        modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp)
            .questShadow(
                corner = 18.dp,
                radius = 4.dp,
                y = 2.dp,
                color = Color(0.35f, 0.5f, 0.32f, 0.1f),
                surface = if (enabled) buttonColor else Color.Transparent,
            ),
    ) { Text(text, color = if (enabled) Color.White else LocalContentColor.current, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) }
}

@Composable
fun DetailLine(label: String, value: String) {
    // Equal weights split the row in half, so a long label wraps instead of pushing the value
    // aside.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, color = Muted, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(value, fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
    }
}

/**
 * A missing key or a JSON null gives the fallback, because optString would turn null into the text
 * "null". Other values become strings, so {"a":5} yields "5".
 */
fun JSONObject.s(key: String, fallback: String = ""): String = if (has(key) && !isNull(key)) optString(key, fallback) else fallback

/**
 * The extension above compiles to a static s(JSONObject, String, String), the same JVM signature
 * as this function, so this one needs a different JVM name.
 */
@JvmName("sOf")
fun s(json: JSONObject, key: String, fallback: String = ""): String = json.s(key, fallback)

/**
 * A missing key or a non-array value gives an empty list.
 */
fun JSONObject.rows(key: String): List<JSONObject> = optJSONArray(key).asRows()

/**
 * Elements that are not objects are skipped, so the list may be shorter than the array.
 */
fun JSONArray?.asRows(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * Returns the first key whose value is non-empty. For example, id("id", "uuid") on
 * {"id":"","uuid":"x"} gives "x", and "" if no key has a value.
 */
fun JSONObject.id(vararg keys: String): String = keys.firstNotNullOfOrNull { key -> s(key).takeIf { it.isNotEmpty() } }.orEmpty()

/**
 * Every 'T' is replaced, not only the date-time separator. Taking 16 characters cuts an ISO
 * timestamp down to date, hours and minutes, and leaves shorter strings whole.
 */
fun shortDate(value: String): String = value.replace('T', ' ').take(16)
