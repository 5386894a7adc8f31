package com.milador.questu.parent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Error text shown by [FormErrorBanner]; null when there is no error. */
internal val LocalEditorError = compositionLocalOf<String?> { null }

/** Failure code of the latest editor error; null by default. */
internal val LocalEditorFailureCode = compositionLocalOf<String?> { null }

/** Pure copy picker, unit-testable without Compose. */
internal fun safeFormError(mapped: String?, fallback: String): String {
    // Blank, overlong or secret-looking text falls back; generic mappings lose their parenthesized code.
    val m = mapped?.takeIf { it.isNotBlank() && it.length <= 400 } ?: return fallback
    val secretMarkers = listOf("accessToken", "refreshToken", "Authorization:", "PRIVATE KEY", "secretKey", "secretId")
    // One marker anywhere rejects the whole message, and case is ignored, so "ACCESSTOKEN" also
    // triggers the fallback.
    if (secretMarkers.any { m.contains(it, ignoreCase = true) }) return fallback
    // Only "操作未完成（…）" with full-width parentheses and "Action incomplete (…)" are shortened, e.g.
    // "Action incomplete (X1)" becomes "Action incomplete"; other text passes unchanged.
    return m.replace(Regex("操作未完成（[^）]*）"), "操作未完成").replace(Regex("Action incomplete \\([^)]*\\)"), "Action incomplete")
}

/** Accessible, live-region error banner; no-op when there's no error. */
@Composable
internal fun FormErrorBanner() {
    // Returning before Text means a null error emits nothing, not an empty padded box.
    val err = LocalEditorError.current ?: return
    // The polite live region lets screen readers announce a new error without interrupting current
    // speech.
    Text(
        err,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp)
            .background(MaterialTheme.colorScheme.error.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
            .padding(12.dp).semantics { liveRegion = LiveRegionMode.Polite },
        color = MaterialTheme.colorScheme.error, fontSize = 13.sp,
    )
}

/**
 * Membership is an exact, case-sensitive match on the error code.
 */
internal val taskCapacityErrorCodes = setOf(
    "TASK_DAILY_SCHEDULE_LIMIT_REACHED", "TASK_LIBRARY_LIMIT_REACHED", "TASK_ACTIVE_LIMIT_REACHED",
)

/**
 * Whether a daily-schedule limit failure on a new, writable task of a free
 * account with a limit of 5 may offer saving the task inactive.
 */
internal fun mayOfferInactiveTaskSave(
    code: String?, newTask: Boolean, writable: Boolean, billingState: String?, dailyScheduleLimit: Int,
): Boolean = code == "TASK_DAILY_SCHEDULE_LIMIT_REACHED" && newTask && writable &&
    billingState == "FREE" && dailyScheduleLimit == 5
