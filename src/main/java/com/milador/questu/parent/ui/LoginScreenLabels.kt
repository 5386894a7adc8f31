package com.milador.questu.parent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Label of the outlined button that sends a verification code.
 */
internal val sendCodeButtonText: @Composable RowScope.() -> Unit = @Composable {
	// Held in a top-level val, so every caller shares this one lambda instance.
	Text(tr("获取验证码", "Send code"))
}
