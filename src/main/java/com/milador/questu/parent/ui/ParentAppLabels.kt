package com.milador.questu.parent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Muted section note asking to refresh online before submitting changes.
 */
internal val refreshBeforeSubmitNote: @Composable ColumnScope.() -> Unit = @Composable {
	// This is the only label in these files given an explicit color; the others keep Text's
	// default.
	Text(tr("联网刷新后再提交业务操作。", "Refresh online before submitting changes."), color = muted)
}

/**
 * Section content that renders nothing.
 */
internal val emptySectionContent: @Composable ColumnScope.() -> Unit = {}

/**
 * Label of the text button that refreshes family data.
 */
internal val refreshFamilyDataButtonText: @Composable RowScope.() -> Unit = @Composable {
	Text(tr("刷新家庭数据", "Refresh family data"))
}

/**
 * Label of the confirm text button.
 */
internal val confirmButtonText: @Composable RowScope.() -> Unit = @Composable {
	Text(tr("确认", "Confirm"))
}

/**
 * Label of the cancel text button.
 */
internal val cancelButtonText: @Composable RowScope.() -> Unit = @Composable {
	Text(tr("取消", "Cancel"))
}

/**
 * Label of the OK text button.
 */
internal val okButtonText: @Composable RowScope.() -> Unit = @Composable {
	// Every label passes its Chinese wording to tr first and its English wording second.
	Text(tr("确定", "OK"))
}

/**
 * Text telling that family access has changed.
 */
internal val familyAccessChangedText: @Composable () -> Unit = @Composable {
	// Has no RowScope receiver, so it fits a plain composable slot, not only a row's content.
	Text(tr("家庭权限已变更", "Family access changed"))
}

/**
 * Label of the text button that acknowledges the change and signs out.
 */
internal val acknowledgeSignOutButtonText: @Composable RowScope.() -> Unit = @Composable {
	Text(tr("确定并退出此设备", "Acknowledge and sign out"))
}
