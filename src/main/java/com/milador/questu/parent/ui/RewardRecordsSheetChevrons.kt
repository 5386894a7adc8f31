/*
 * Keeps two stored composable lambdas, each taking a Composer and an Int and drawing one
 * QuestIcon; they differ only in the symbol, a left chevron for previous and a right chevron for
 * next.
 */
package com.milador.questu.parent.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * As an object, both lambdas are built once on first access and shared by every caller.
 */
internal object RewardRecordsSheetChevrons {

    internal val previousChevron: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -1175543089,
        tracked = false,
        block = @Composable { ->
            QuestIcon(symbol = "chevron.left")
        }
    ) as Function2<Composer, Int, Unit>

    internal val nextChevron: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -1570193530,
        tracked = false,
        block = @Composable { ->
            QuestIcon(symbol = "chevron.right")
        }
    ) as Function2<Composer, Int, Unit>
}
