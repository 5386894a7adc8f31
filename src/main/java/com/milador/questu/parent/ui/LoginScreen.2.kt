/*
 * Renders a styled single-line text field for the login screen with its own placeholder and a
 * border that changes with focus. The caller owns the text through value and change, while focus
 * state lives only inside the composable.
 */
package com.milador.questu.parent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The numeric flag only changes the keyboard type, not which characters are accepted.
 */
@Composable
private fun LoginInput(
    value: String,
    change: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    numeric: Boolean = false,
) {
    // Starts false and is kept across recompositions; onFocusChanged below updates it, which
    // recolours the border.
    var focus by remember { mutableStateOf(false) }
    // Numeric fields get a NumberPassword keyboard, others an Email keyboard.
    BasicTextField(
        value = value,
        onValueChange = change,
        singleLine = true,
        textStyle = TextStyle(color = ink, fontSize = 15.sp),
        keyboardOptions = KeyboardOptions(keyboardType = if (numeric) KeyboardType.NumberPassword else KeyboardType.Email),
        decorationBox = { inner ->
            Box {
                // The placeholder shows only while the value is empty, and the Box places it
                // beneath the field.
                if (value.isEmpty()) Text(placeholder, color = Color(0xFFBFC3BE), fontSize = 15.sp)
                // Invoking inner draws the editable text and cursor.
                inner()
            }
        },
        modifier = modifier
            .height(48.dp)
            .onFocusChanged { focus = it.isFocused }
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White)
            .border(1.dp, if (focus) Color(0xFF94CAA5) else border, RoundedCornerShape(14.dp))
            .padding(horizontal = 14.dp, vertical = 14.dp),
    )
}
