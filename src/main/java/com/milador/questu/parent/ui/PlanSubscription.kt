/*
 * Builds the plan and subscription sheet, which shows the family's current plan from the
 * entitlement's billingState, expiry and auto-renew details, and a note for each state. It also
 * offers a row that runs the caller's suspend refresh function. The refresh runs in a coroutine
 * scope remembered for this composition and updates two pieces of local state: an in-progress flag
 * and a three-valued outcome. After a refresh finishes, the result message combines that outcome
 * with the billingState read from the state passed in on the current composition.
 */
package com.milador.questu.parent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milador.questu.parent.data.ParentState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Maps billingState to a title; PAID and BILLING_GRACE both read as Family, while a missing
 * entitlement or any unlisted state falls to the unconfirmed title.
 */
@Composable
internal fun familyPlanTitle(state: ParentState): String =
    when (state.entitlement?.s("billingState")) {
        "FREE" -> tr("免费版", "Free")
        "PAID", "BILLING_GRACE" -> tr("家庭版", "Family")
        "DOWNGRADE_PENDING" -> tr("家庭版已到期", "Family plan expired")
        else -> tr("订阅状态待确认", "Subscription status unconfirmed")
    }

@Composable
internal fun PlanSubscriptionSheet(
    state: ParentState,
    dismiss: () -> Unit,
    refresh: suspend () -> Unit
) {
    // True only while a refresh runs; the row's clickable checks it so repeated taps cannot start
    // overlapping refreshes.
    var refreshing by remember { mutableStateOf(false) }
    // Null means no refresh has finished yet, so no result message shows; true or false picks the
    // message below.
    var refreshSucceeded by remember { mutableStateOf<Boolean?>(null) }
    val scope = rememberCoroutineScope()
    val entitlement = state.entitlement
    val billingState = entitlement?.s("billingState")
    // Only chooses which sharing hint text appears below the refresh row.
    val isOwner = state.membershipRole == "OWNER"

    TaskSheet(
        tr("方案与订阅", "Plan and subscription"),
        dismiss,
        leading = tr("返回", "Back"),
        padding = PaddingValues(20.dp),
        spacing = 16.dp
    ) {
        OverviewDetailCard(padding = 18.dp) {
            Text(tr("当前方案", "Current plan"), color = muted, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(
                familyPlanTitle(state),
                modifier = Modifier.testTag("subscription.plan"),
                fontSize = 24.sp,
                fontWeight = FontWeight.SemiBold
            )
            // A missing or blank expiresAt hides the line; a value localDate cannot parse still
            // shows the label, with a dash.
            state.entitlement?.s("expiresAt")?.takeIf { it.isNotBlank() }?.let { value ->
                DetailLine(
                    tr("有效期至", "Valid until"),
                    localDate(value)?.toString() ?: "—"
                )
            }
            // Any other autoRenewState, including null, adds no line.
            when (state.entitlement?.s("autoRenewState")) {
                "WILL_RENEW" -> DetailLine(tr("自动续订", "Auto-renewal"), tr("已开启", "On"))
                "WILL_NOT_RENEW" -> DetailLine(tr("自动续订", "Auto-renewal"), tr("已关闭", "Off"))
            }
            if (billingState == "BILLING_GRACE") {
                Text(
                    tr(
                        "当前处于续订宽限期，家庭权益以服务端核实结果为准。",
                        "Renewal is in a grace period; access follows the verified family status."
                    ),
                    color = muted,
                    fontSize = 12.sp
                )
            }
            if (billingState == "FREE") {
                Text(
                    tr(
                        "当前按免费版使用，任务和历史记录保留。",
                        "Your family is on Free; tasks and history are retained."
                    ),
                    color = muted,
                    fontSize = 12.sp
                )
            }
            // Can appear together with the grace or Free note, because an offline snapshot
            // triggers it whatever the billingState.
            if (billingState == null || billingState == "ENTITLEMENT_UNCONFIRMED" || state.isOfflineSnapshot) {
                Text(
                    tr(
                        "暂时无法确认最新订阅状态，联网后会再核对。",
                        "Connect to verify the latest subscription status."
                    ),
                    color = muted,
                    fontSize = 12.sp
                )
            }
        }

        Text(tr("家庭权益", "Family access"), color = muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("subscription.refresh")
                .heightIn(min = 76.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(cardSurface)
                .border(1.dp, border, RoundedCornerShape(20.dp))
                .clickable(enabled = !refreshing && !state.busy) {
                    scope.launch {
                        refreshing = true
                        // Clears the previous outcome so the old result message disappears while
                        // the new request runs.
                        refreshSucceeded = null
                        try {
                            refresh()
                            refreshSucceeded = true
                        } catch (cause: CancellationException) {
                            throw cause
                        } catch (error: Exception) {
                            // Any other exception from refresh becomes false, which shows the
                            // try-again message in rewardOrange.
                            refreshSucceeded = false
                        } finally {
                            // Runs on success, failure and cancellation alike, so the row is
                            // enabled again whatever the outcome.
                            refreshing = false
                        }
                    }
                }
                .padding(18.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            QuestIcon("arrow.clockwise", tint = green, size = 23.dp)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    if (refreshing) tr("正在刷新订阅状态…", "Refreshing…")
                    else tr("刷新订阅状态", "Refresh subscription status"),
                    fontSize = 16.sp
                )
                Text(
                    tr("重新读取当前家庭的订阅权益", "Read the latest family subscription access"),
                    color = muted,
                    fontSize = 13.sp
                )
            }
            QuestIcon("chevron.right", tint = muted.copy(alpha = .5f), size = 14.dp)
        }
        // Owners are told to refresh after buying or renewing on iPhone; other members are told to
        // refresh after the owner renews.
        Text(
            if (isOwner) {
                tr(
                    "家庭版权益供当前家庭共享。如已在 iPhone 取得或续订家庭版，刷新后即可同步。",
                    "Family access is shared. Refresh after obtaining or renewing it on iPhone."
                )
            } else {
                tr(
                    "共享当前家庭的有效权益。如家庭管理员已续订，刷新后即可同步。",
                    "Your family's access is shared. Refresh after the owner renews."
                )
            },
            color = muted,
            fontSize = 12.sp
        )
        // A failure always wins. On success, billingState picks the text: for example, success
        // with DOWNGRADE_PENDING matches neither PAID, BILLING_GRACE nor FREE, so it shows the
        // still-needs-verification text.
        refreshSucceeded?.let { succeeded ->
            Text(
                when {
                    !succeeded -> tr(
                        "暂未取得新的订阅状态，请稍后重试。",
                        "Could not verify a new status. Try again later."
                    )
                    billingState == "PAID" || billingState == "BILLING_GRACE" -> tr(
                        "已确认当前家庭版权益",
                        "Family access verified"
                    )
                    billingState == "FREE" -> tr("当前为免费版", "Current plan: Free")
                    else -> tr(
                        "状态已刷新，仍需核实家庭权益",
                        "Refreshed; family access still needs verification"
                    )
                },
                color = if (succeeded) green else rewardOrange,
                fontSize = 12.sp
            )
        }
    }
}
