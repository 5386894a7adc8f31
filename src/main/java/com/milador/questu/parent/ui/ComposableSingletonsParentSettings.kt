package com.milador.questu.parent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Holds each row content once: none of these lambdas captures a value, so tracked is false and the
 * same instance serves every composition. Labels come from tr with the Chinese text first and the
 * English second.
 * The object is not named ComposableSingletons$ParentSettingsKt, because the Compose compiler
 * generates a class of that name for ParentSettings.kt.
 */
internal object ParentSettingsLabels {

    // Content of the plan and subscription OutlinedButton
    internal val `lambda$-1190726796`: @Composable (RowScope) -> Unit = composableLambdaInstance(
        key = -1190726796,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(
                text = tr("方案与订阅", "Plan and subscription"),
                color = green,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    )

    /**
     * Plain label in the default text style. Only the labels that pass 16.sp set a size or a
     * color.
     */
    internal val `lambda$-1814095146`: @Composable (RowScope) -> Unit = composableLambdaInstance(
        key = -1814095146,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(tr("家庭管理", "Family management"))
        }
    )

    internal val `lambda$1212202071`: @Composable (RowScope) -> Unit = composableLambdaInstance(
        key = 1212202071,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(tr("设置业务通知", "Set up notifications"))
        }
    )

    internal val `lambda$-1008732489`: @Composable (RowScope) -> Unit = composableLambdaInstance(
        key = -1008732489,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(tr("关闭业务通知", "Disable notifications"))
        }
    )

    internal val `lambda$1357658914`: @Composable (RowScope) -> Unit = composableLambdaInstance(
        key = 1357658914,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(tr("退出登录", "Sign out"), color = green, fontSize = 16.sp)
        }
    )

    /**
     * Drawn in the theme's error color rather than green, which sets account deletion apart from
     * sign-out.
     */
    internal val `lambda$-354476071`: @Composable (RowScope) -> Unit = composableLambdaInstance(
        key = -354476071,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(
                tr("注销账号", "Delete account"),
                color = MaterialTheme.colorScheme.error,
                fontSize = 16.sp,
            )
        }
    )

    /**
     * Keeps the default color at 16.sp, so it matches the other 16.sp labels in size only.
     */
    internal val `lambda$-811076794`: @Composable (RowScope) -> Unit = composableLambdaInstance(
        key = -811076794,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(tr("移除设备", "Remove device"), fontSize = 16.sp)
        }
    )
}

/**
 * Draws one of the labels above as the content of a settings button, in the button's row
 * scope.
 */
@Composable
internal fun RowScope.SettingsLabel(label: @Composable (RowScope) -> Unit) = label(this)

// The Compose compiler already keeps each label lambda once; wrapping it again in the runtime's
// composableLambdaInstance fails when the wrapper calls it, so the content is used as it is.
@Suppress("UNUSED_PARAMETER")
private fun composableLambdaInstance(key: Int, tracked: Boolean, block: @Composable (RowScope) -> Unit) = block
