/*
 * Exit-setup label for parent onboarding, tinted SheetGreen at 15.sp; its RowScope receiver fits a
 * button's content slot.
 */
package com.milador.questu.parent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val ExitSetupButtonLabel: @Composable (RowScope.() -> Unit) = { Text(text = tr("退出设置", "Exit setup"), color = SheetGreen, fontSize = 15.sp) }
