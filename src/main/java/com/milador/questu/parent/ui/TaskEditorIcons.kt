/*
 * Keeps one stored composable lambda, taking a Composer and an Int, that draws QuestIcon with a
 * right chevron tinted grass.
 */
package com.milador.questu.parent.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

internal object TaskEditorIcons {

    internal val forwardChevron: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -976012963,
        tracked = false,
        block = @Composable { ->
            QuestIcon(symbol = "chevron.right", tint = grass)
        }
    ) as Function2<Composer, Int, Unit>
}
