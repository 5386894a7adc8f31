/*
 * Composable ColumnScope lambda that emits no UI, for an empty overview section.
 */
package com.milador.questu.parent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal val EmptyOverviewSectionContent: @Composable (ColumnScope.() -> Unit) = { }
