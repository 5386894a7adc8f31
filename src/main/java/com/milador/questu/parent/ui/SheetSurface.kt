package com.milador.questu.parent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * Bordes superiores redondeados 28 dp. Con foco en campo usamos esquinas
 * inferiores efectivamente 0 (el radio que se aplica es proporcional a lo que
 * queda de barra de navegación, así que al subir el IME las esquinas inferiores
 * se van a cero y la hoja queda pegada al teclado). Con teclado cerrado
 * mantenemos los 28 dp también abajo.
 */
@Composable
fun sheetShape(roundedBottom: Boolean = true): Shape {
    val imeInsets = WindowInsets.ime
    val navInsets = WindowInsets.navigationBars
    return remember(imeInsets, navInsets, roundedBottom) {
        object : Shape {
            override fun createOutline(
                size: Size,
                layoutDirection: LayoutDirection,
                density: Density,
            ): Outline {
                val cornerPx = with(density) { 28.dp.toPx() }
                // Insets are read when the outline is built, not when the shape is remembered.
                val imeBottom = imeInsets.getBottom(density).toFloat()
                val navBottom = navInsets.getBottom(density).toFloat()
                // Mientras el IME avanza/encoge escalamos linealmente el radio
                // inferior: 1f sin teclado → 0f cuando IME cubre toda la nav.
                val bottomScale = when {
                    // With no keyboard the full radius is kept. With a 48 px nav bar and a 24 px
                    // IME the scale is 0.5, giving 14 dp; an IME of 48 px or more gives 0.
                    imeBottom == 0f -> 1f
                    // With no nav bar, any IME height drops the radius to 0, which also avoids
                    // dividing by zero.
                    navBottom > 0f -> (1f - imeBottom / navBottom).coerceIn(0f, 1f)
                    else -> 0f
                }
                // When roundedBottom is false, the bottom corners stay square whatever the insets.
                val bottomCorner = if (roundedBottom) cornerPx * bottomScale else 0f
                return Outline.Rounded(
                    RoundRect(
                        left = 0f,
                        top = 0f,
                        right = size.width,
                        bottom = size.height,
                        topLeftCornerRadius = CornerRadius(cornerPx),
                        topRightCornerRadius = CornerRadius(cornerPx),
                        bottomRightCornerRadius = CornerRadius(bottomCorner),
                        bottomLeftCornerRadius = CornerRadius(bottomCorner),
                    )
                )
            }
        }
    }
}

/**
 * Fondo + sombra que sigue la forma dinámica de sheetShape.
 */
@Composable
fun Modifier.sheetSurface(roundedBottom: Boolean = true): Modifier {
    val shape = sheetShape(roundedBottom)
    // The shadow comes before clip so the clip does not cut it off. Both use the same shape so
    // their corners keep matching.
    return this
        .questShadow(
            radius = 18.dp,
            y = 6.dp,
            color = sheetBackground,
            shape = shape,
        )
        .clip(shape)
        .background(sheetBackground)
}
