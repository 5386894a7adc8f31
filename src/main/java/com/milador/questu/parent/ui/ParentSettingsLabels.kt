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
 */
internal object ParentSettingsLabels {

    // Content of the plan and subscription OutlinedButton
    internal val planSubscriptionLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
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
    internal val familyManagementLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -1814095146,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(tr("家庭管理", "Family management"))
        }
    )

    internal val enableNotificationsLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 1212202071,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(tr("设置业务通知", "Set up notifications"))
        }
    )

    internal val disableNotificationsLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -1008732489,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(tr("关闭业务通知", "Disable notifications"))
        }
    )

    internal val signOutLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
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
    internal val deleteAccountLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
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
    internal val removeDeviceLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -811076794,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(tr("移除设备", "Remove device"), fontSize = 16.sp)
        }
    )
}

/**
 * Draws one of the labels above as the content of a settings button. The labels are stored in
 * their compiled form, so they are invoked with the current composer.
 */
@Composable
internal fun RowScope.SettingsLabel(label: Function3<RowScope, Composer, Int, Unit>) = label(this, currentComposer, 0)

// The compiler already makes each @Composable block a composable lambda. Wrapped once more (and cast
// with `as Function3`, which checks the arity a composable lambda reports as 2), it fails when drawn,
// so the block itself is the label.
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
private fun <T> composableLambdaInstance(key: Int, tracked: Boolean, block: Any): T = block as T
