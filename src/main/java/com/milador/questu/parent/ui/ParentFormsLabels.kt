/*
 * Shared text labels for parent forms, each a composable lambda passing a Chinese and an English
 * string to tr.
 */
package com.milador.questu.parent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * The RowScope receiver lets it fill a button's content slot; 15.sp matches the exit-setup label.
 */
internal val CameraButtonLabel: @Composable (RowScope.() -> Unit) = { Text(text = tr("拍照", "Camera"), fontSize = 15.sp) }

internal val PasswordModeLabel: @Composable (() -> Unit) = { Text(text = tr("密码验证", "Password")) }

/**
 * Shares its first string with VerificationCodeLabel; only the second string differs.
 */
internal val CodeModeLabel: @Composable (() -> Unit) = { Text(text = tr("验证码", "Code")) }

internal val VerificationCodeLabel: @Composable (() -> Unit) = { Text(text = tr("验证码", "Verification code")) }

/**
 * The ColumnScope receiver places it inside a column; RewardOrange and 13.sp set it apart from the
 * plain labels.
 */
internal val PastRecurringTaskNotice: @Composable (ColumnScope.() -> Unit) = {
    Text(text = tr("这是之前日期的重复任务，已不能退回重做。", "This recurring task belongs to a previous day and cannot be returned for retry."), color = RewardOrange, fontSize = 13.sp)
}

internal val CancelButtonLabel: @Composable (RowScope.() -> Unit) = { Text(text = tr("取消", "Cancel")) }
