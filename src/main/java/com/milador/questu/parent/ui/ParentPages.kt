/*
 * Provides shared pieces for the parent screens. These include filtering pending reviews for one
 * child, a family access summary, a notice shown when writes are blocked, and mappings from server
 * enum strings to bilingual labels passed to `tr`. The composables only read `ParentState` and
 * change nothing.
 */
package com.milador.questu.parent.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.milador.questu.parent.data.ParentState
import org.json.JSONObject

/**
 * Keeps the order of `pendingReviews` and returns an empty list when nothing matches `childId`.
 */
internal fun pendingCompletions(state: ParentState, childId: String?): List<JSONObject> =
    state.pendingReviews.filter { it.s("childId") == childId }

@Composable
fun EntitlementSummary(state: ParentState) {
    val entitlement = state.entitlement
    Section(tr("家庭权益", "Family access")) {
        // The family's accessLevel, or an empty string, is passed as the fallback. If entitlement
        // is null the whole call is skipped and plan stays null.
        val plan = entitlement?.s(
            "accessLevel",
            state.family?.s("accessLevel").orEmpty(),
        )
        // Only the exact value "FULL" shows Family; null, empty or any other level shows Free.
        DetailLine(tr("当前套餐", "Current plan"), if (plan == "FULL") tr("家庭版", "Family") else tr("免费版", "Free"))
        // Shows the status line only when billingState is non-empty, and never when there is no
        // entitlement object.
        entitlement?.s("billingState").takeUnless { it.isNullOrEmpty() }?.let { DetailLine(tr("状态", "Status"), it) }
        entitlement?.s("expiresAt").takeUnless { it.isNullOrEmpty() }?.let { DetailLine(tr("有效期", "Valid until"), shortDate(it)) }
        // Owners and every other role get different explanations of the same shared access.
        Text(
            if (state.membershipRole == "OWNER") tr("家庭权益由服务器核验并共享。本版暂不提供购买入口。", "Family access is verified and shared by the server. Purchases are unavailable in this build.")
            else tr("共享当前家庭的有效权益。受限操作请与家庭管理员沟通。", "Your family's verified access is shared. Ask the family owner about restricted actions."),
            color = muted,
            fontSize = 13.sp,
        )
    }
}

@Composable
internal fun WriteAccessNotice(state: ParentState) {
    // Renders nothing when writing is allowed, so callers can place it unconditionally.
    if (!state.canWrite) {
        Text(
            if (state.membershipRole == "OWNER") tr("当前权益或设备状态暂不允许此操作，请刷新家庭状态。", "Your current family or device status does not allow this action. Refresh the family state.")
            else tr("当前家庭权益暂不支持此协作操作，请与家庭管理员沟通。", "The current family plan does not allow this collaboration action. Contact the family owner."),
            color = muted,
            fontSize = 13.sp,
        )
    }
}

@Composable
internal fun EmptyState(title: String, detail: String) =
    Section(title, detail) {}

/**
 * Each fallback is nested as the default argument, ending at the literal "Android".
 */
internal fun deviceName(device: JSONObject): String =
    device.s("displayName", device.s("deviceName", device.s("hardwareModel", "Android")))

@Composable
fun goalLabel(type: String): String = when (type) {
    "DAILY_MINUTES" -> tr("每日成长分钟", "Daily minutes")
    "WEEKLY_DAYS" -> tr("每周成长日", "Weekly growth days")
    else -> tr("每月成长日", "Monthly growth days")
}

@Composable
fun repeatLabel(type: String): String = when (type) {
    "DAILY" -> tr("每天", "Daily")
    "WEEKLY" -> tr("每周指定日", "Weekly schedule")
    "NONE" -> tr("一次性任务", "One-time task")
    else -> tr("自定义", "Custom")
}

@Composable
fun decisionLabel(decision: String, revoked: Boolean): String {
    // Checked first, so revocation overrides the decision: an APPROVED review that was revoked
    // shows "Review revoked".
    if (revoked) return tr("审核已撤销", "Review revoked")
    // Any decision not listed, including unknown strings, reads as not approved.
    return when (decision) {
        "APPROVED" -> tr("已通过", "Approved")
        "RETURNED_FOR_RETRY" -> tr("已退回重做", "Returned for retry")
        "AUTO_APPROVED" -> tr("已自动通过", "Auto-approved")
        else -> tr("本次未通过", "Not approved")
    }
}
