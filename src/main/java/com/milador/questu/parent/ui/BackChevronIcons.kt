/*
 * Two back-chevron icon lambdas: one tinted Green, one passing no tint.
 */
package com.milador.questu.parent.ui

import androidx.compose.runtime.Composable

internal val GreenBackChevronIcon: @Composable (() -> Unit) = { QuestIcon("chevron.left", tint = Green) }

internal val BackChevronIcon: @Composable (() -> Unit) = { QuestIcon("chevron.left") }
