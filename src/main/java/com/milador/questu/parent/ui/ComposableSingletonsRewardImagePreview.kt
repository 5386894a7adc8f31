package com.milador.questu.parent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal object `ComposableSingletons$RewardImagePreviewKt` {

    /**
     * Fixed white rather than a theme color, so this label stays white whatever theme is active.
     * It captures nothing, so one instance is kept.
     */
    internal val `lambda$-1554506052`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -1554506052,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(
                text = tr("关闭", "Close"),
                color = Color.White,
                fontSize = 16.sp,
            )
        }
    ) as Function3<RowScope, Composer, Int, Unit>
}
