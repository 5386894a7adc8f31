/*
 * Keeps one button label as a stored composable lambda that takes a RowScope, a Composer and an
 * Int, and draws a single apricot Text at 13 sp.
 */
package com.milador.questu.parent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.unit.sp

internal object ParentTasksLabels {

    /**
     * The RowScope receiver goes unused, so only the text, colour and size set how the label
     * looks.
     */
    internal val resetOrderLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 291825322,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(
                tr("恢复默认顺序", "Reset order"),
                color = apricot,
                fontSize = 13.sp,
            )
        }
    ) as Function3<RowScope, Composer, Int, Unit>
}
