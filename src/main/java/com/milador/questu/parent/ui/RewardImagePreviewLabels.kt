package com.milador.questu.parent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal object RewardImagePreviewLabels {

    /**
     * Fixed white rather than a theme color, so this label stays white whatever theme is active.
     * It captures nothing, so one instance is kept.
     */
    internal val closeLabel: @Composable RowScope.() -> Unit = (
        // A composable lambda is built by the compiler as one shared instance; a checked cast of a
        // composableLambdaInstance to Function3 fails at run time (its arity reads as 2).
        @Composable {
            Text(
                text = tr("关闭", "Close"),
                color = Color.White,
                fontSize = 16.sp,
            )
        }
    )
}
