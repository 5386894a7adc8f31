/*
 * Composable ColumnScope lambda that emits no UI, for an empty pages section.
 */
package com.milador.questu.parent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal val EmptyPagesSectionContent: @Composable (ColumnScope.() -> Unit) = { }
