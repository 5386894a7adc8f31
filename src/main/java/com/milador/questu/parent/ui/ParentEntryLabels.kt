/*
 * Holds reusable composable lambdas for the labels, dialog text and a card body in the parent
 * entry screens. Each lambda passes a Chinese and an English string to tr and shows the result in
 * a Text. The receiver type decides where a lambda fits: RowScope lambdas match the content slot
 * of Material3 buttons, plain lambdas match AlertDialog's title and text slots, and the
 * ColumnScope lambda suits a column-based card.
 */
package com.milador.questu.parent.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Unlike the bare labels below, this one sets the fieldLabel color and 14sp, so it looks muted
 * next to buttons that keep the Text defaults.
 */
internal val signOutButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = tr(
            "退出登录",
            "Sign out",
        ),
        color = fieldLabel,
        fontSize = 14.sp,
    )
}

internal val refreshOnlineButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = tr(
            "联网刷新后确认",
            "Refresh online to confirm",
        ),
    )
}

internal val replaceAndEnterButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = tr(
            "确认替换并进入",
            "Replace and enter",
        ),
    )
}

internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = tr(
            "取消",
            "Cancel",
        ),
    )
}

/**
 * Has no scope receiver because AlertDialog's title and text parameters take a plain composable
 * lambda.
 */
internal val replaceDeviceDialogTitle: @Composable () -> Unit = {
    Text(
        text = tr(
            "替换家长设备",
            "Replace parent device",
        ),
    )
}

internal val replaceDeviceDialogText: @Composable () -> Unit = {
    Text(
        text = tr(
            "确认后，原设备将退出家庭服务。本机保留当前账号的家庭身份。",
            "The previous device will lose family access. This phone keeps your current membership.",
        ),
    )
}

/**
 * The ColumnScope receiver lets both Texts stack as a 15sp semibold heading above a 14sp body,
 * both in fieldLabel.
 */
internal val dataKeptCardContent: @Composable ColumnScope.() -> Unit = {
    Text(
        text = tr(
            "数据保留",
            "Your data is kept",
        ),
        color = fieldLabel,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
    )
    Text(
        text = tr(
            "选择免费版后，数据将会保留，超额内容需降级操作。",
            "Your records remain on Free. Content above the plan limits needs organizing.",
        ),
        color = fieldLabel,
        fontSize = 14.sp,
    )
}

/**
 * Uses sheetGreen at 16sp semibold to stand out as the main choice.
 */
internal val continueWithFreeButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = tr(
            "按免费版继续",
            "Continue with Free",
        ),
        color = sheetGreen,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Lays out a leading icon, a 14dp gap, a text column and a trailing chevron; weight(1f) gives the
 * column all width the two icons leave, so the chevron sits at the far end.
 */
internal val refreshSubscriptionButtonContent: @Composable RowScope.() -> Unit = {
    QuestIcon(
        symbol = "arrow.clockwise",
        size = 24.dp,
        tint = sheetGreen,
    )
    Spacer(Modifier.width(14.dp))
    Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The title in ink at 16sp sits 4dp above the 13sp fieldLabel subtitle.
        Text(
            text = tr(
                "刷新订阅状态",
                "Refresh subscription status",
            ),
            color = ink,
            fontSize = 16.sp,
        )
        Text(
            text = tr(
                "重新读取当前家庭的订阅权益",
                "Read the latest family access",
            ),
            color = fieldLabel,
            fontSize = 13.sp,
        )
    }
    QuestIcon(
        symbol = "chevron.right",
        tint = fieldLabel,
    )
}

internal val reviewTasksButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = tr(
            "重新核对任务",
            "Review updated tasks",
        ),
    )
}

/**
 * Shares 13sp with the next-page label so the two pager buttons match.
 */
internal val previousPageButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = tr(
            "上一页",
            "Previous",
        ),
        fontSize = 13.sp,
    )
}

internal val nextPageButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = tr(
            "下一页",
            "Next",
        ),
        fontSize = 13.sp,
    )
}
