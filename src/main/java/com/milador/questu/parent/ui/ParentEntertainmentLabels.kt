package com.milador.questu.parent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Label of the text button that refreshes the rules.
 */
internal val refreshRulesButtonText: @Composable RowScope.() -> Unit = @Composable {
	// This is a top-level val, initialized once and reused by every caller.
	Text(tr("刷新规则", "Refresh rules"))
}
