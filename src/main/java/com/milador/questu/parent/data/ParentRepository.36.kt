package com.milador.questu.parent.data

import android.content.Context
import java.io.IOException
import kotlinx.coroutines.flow.StateFlow

// This file is an excerpt of the ParentRepository class. It holds the shared fields and the
// helper that turns an exception into a bilingual user-facing message, chosen by the app language.
class ParentRepository(private val app: Context) {
    companion object

    
    /**
     * The message helper reads the current membership role from here at call time, so the
     * FAMILY_PARENT_WRITE_PAUSED text follows the latest state.
     */
    private val state: StateFlow<ParentState>

    /**
     * Always returns text for any exception and never rethrows. Both the Chinese and the English
     * string of a branch are evaluated, and one is chosen.
     */
    internal fun message(error: Exception): String {
        // An ApiException's code wins. Any other IOException (for example a
        // SocketTimeoutException) becomes NETWORK_ERROR, and every other exception becomes
        // LOCAL_OPERATION_FAILED. That code has no branch below, so it reaches the fallback text
        // with the code shown.
        val code = (error as? ApiException)?.code ?: if (error is IOException) "NETWORK_ERROR" else "LOCAL_OPERATION_FAILED"
        // The locale is read on every call, so a language change applies to the next message. Only
        // the language subtag is compared, so zh-CN and zh-TW both count as Chinese, and any other
        // language gets English.
        val chinese = app.resources.configuration.locales[0].language == "zh"
        // Picks the Chinese text when the first app locale is Chinese, the English text otherwise.
        fun Context.choose(zh: String, en: String) = if (chinese) zh else en
        // Several codes share identical wording, for example the family-plan and entitlement
        // texts. Edit them together so they stay consistent. Any unmatched code, including new
        // server codes, falls to the last branch, which embeds the raw code in both languages.
        return when (code) {
            "AUTH_PASSWORD_POLICY_FAILED" -> app.choose("密码不符合安全要求，请使用 8–128 个字符", "Use a password of 8–128 characters")
            "AUTH_PASSWORD_RATE_LIMITED" -> app.choose("操作过于频繁，请稍后重试", "Too many attempts; try again later")
            "AUTH_COMPLETION_CONFLICT" -> app.choose("上次登录结果待确认，请使用原验证码重试", "Previous sign-in is unresolved; retry the original code")
            "AUTH_PASSWORD_INVALID" -> app.choose("账号或密码不正确", "Incorrect account or password")
            "TASK_REVIEW_CONFLICT" -> app.choose("这条任务已有审核结果，请查看审核历史", "This task already has a review result. Check review history.")
            "TASK_REVIEW_EXPIRED" -> app.choose("这条任务已超过审核期限", "This task's review window has expired")
            "FAMILY_INVITE_CHILD_DEVICE" -> app.choose("这是孩子设备，请在家长设备处理邀请", "This is a child device. Open this invitation on a parent device.")
            "FAMILY_INVITE_ALREADY_JOINED" -> app.choose("你已经加入这个家庭", "You already belong to this family.")
            "FAMILY_INVITE_USED" -> app.choose("这个邀请已经使用，不能据此确认使用者。请从正常入口核对当前家庭", "This invitation was used. Its recipient cannot be verified here. Check your current family.")
            "FAMILY_INVITE_REVOKED" -> app.choose("这个邀请已撤销，请让家人重新邀请", "This invitation was revoked. Ask for a new one.")
            "FAMILY_INVITE_EXPIRED" -> app.choose("这个邀请已经过期，请让家人重新分享", "This invitation has expired. Ask for a new one.")
            "FAMILY_INVITE_NOT_FOUND" -> app.choose("没有找到这个邀请，请检查邀请码", "Invitation not found. Check the code.")
            "PROFILE_PENDING_CONFIRMATION" -> app.choose("此孩子的上次修改仍待同步确认，请先核对同步状态", "This profile has pending changes. Review its sync status first")
            "ENTITLEMENT_UNCONFIRMED" -> app.choose("家庭权益待确认或待整理，请刷新并处理家庭权益", "Family entitlement needs confirmation or downgrade organization")
            "COMPLETION_TRANSITION_BLOCKED" -> app.choose("家庭权益待确认或待整理，请刷新并处理家庭权益", "Family entitlement needs confirmation or downgrade organization")
            "CHILD_ROTATION_FORBIDDEN" -> app.choose("当前家庭不能通过删除孩子更换免费版保留对象，请先核对家庭权益", "This family cannot rotate the retained free-plan child through deletion. Review family access first")
            "DEVICE_REPLACED", "DEVICE_REVOKED" -> app.choose("本设备绑定已结束，请重新登录并绑定", "This device binding ended; sign in and bind again")
            "SERVICE_REGION_MISMATCH" -> app.choose("服务区不匹配，界面语言不会切换账号服务区", "Service region mismatch; language does not change your account region")
            "CHILD_LAST_REMAINING", "LAST_CHILD_CANNOT_DELETE" -> app.choose("家庭至少需要保留一个孩子", "Keep at least one child in the family")
            "VERIFICATION_CHALLENGE_INVALID", "VERIFICATION_ATTEMPTS_EXCEEDED" -> app.choose("验证码已失效，请重新获取", "Verification expired; request a new code")
            "VERIFICATION_CODE_INVALID" -> app.choose("验证码不正确，请重试", "Incorrect verification code")
            "TASK_ACTIVE_LIMIT_REACHED" -> app.choose("同时启用的任务数已达当前套餐上限，请先停用其他任务", "The active-task limit for your plan has been reached. Disable another task first.")
            "TASK_LIBRARY_LIMIT_REACHED" -> app.choose("已保存的任务总数已达当前套餐上限，请先整理已有任务", "The saved-task limit for your plan has been reached. Organize existing tasks first.")
            "TASK_DAILY_SCHEDULE_LIMIT_REACHED" -> app.choose("某一天安排的任务数超过当前套餐上限，请调整重复日期或停用任务", "A day's scheduled tasks exceed your plan's limit. Adjust repeat days or disable a task.")
            "TASK_EVIDENCE_NOT_READY" -> app.choose("证明材料尚未准备好，请稍后再审核", "Evidence is not ready yet. Please review again shortly.")
            "CHILD_LIMIT_REACHED" -> app.choose("此操作需要有效家庭版权益，请查看家庭权益", "This action requires an active family plan")
            "CHILD_LOCKED" -> app.choose("此操作需要有效家庭版权益，请查看家庭权益", "This action requires an active family plan")
            "FAMILY_PARENT_WRITE_PAUSED" -> if (state.value.membershipRole == "OWNER") app.choose("当前家庭权益限制此操作，请查看家庭权益", "Your family plan limits this action; view family entitlement") else app.choose("免费版暂停普通家长协作编辑，请查看家庭权益", "Collaborative parent editing is paused on the free plan")
            "RATE_LIMITED" -> app.choose("操作过于频繁，请稍后重试", "Too many attempts; try again later")
            "UNAUTHORIZED", "AUTH_REFRESH_TOKEN_REUSED" -> app.choose("登录已过期，请重新登录", "Session expired; sign in again")
            "FORBIDDEN" -> app.choose("当前账号没有执行此操作的家庭权限", "Your account lacks permission for this action")
            "FAMILY_PARENT_LIMIT_REACHED" -> app.choose("这个家庭的家长人数已满，请联系家庭所有者", "This family has reached its parent limit. Contact the owner.")
            "DEVICE_BINDING_CONFLICT", "ACCOUNT_ALREADY_HAS_FAMILY", "FAMILY_MEMBERSHIP_CONFLICT" -> app.choose("当前账号已有有效家庭关系，不能直接加入", "This account already has an active family membership and cannot directly join")
            "DEVICE_QUOTA_REACHED" -> app.choose("家长设备名额已满，请明确选择要替换的设备", "Parent device limit reached; select a device to replace")
            "DEVICE_REMOVED_BY_DOWNGRADE" -> app.choose("本设备绑定已结束，请重新登录并绑定", "This device binding ended; sign in and bind again")
            "REMOTE_REVIEW_QUOTA_EXHAUSTED" -> app.choose("今日远程审核额度已用完", "Today's remote review quota is exhausted")
            "ENTITLEMENT_REQUIRED" -> app.choose("此操作需要有效家庭版权益，请查看家庭权益", "This action requires an active family plan")
            "ANDROID_PARENT_ONLY" -> app.choose("安卓仅支持家长设备，请恢复家长设备绑定", "Android supports parent device bindings only")
            "DELETE_RECHECKED" -> app.choose("已重新读取孩子状态，请核对后再决定是否重新验证删除", "Child state rechecked. Review it before verifying deletion again")
            "PREVIOUS_ACTION_CONFIRMED" -> app.choose("上次操作已确认，请先查看最新资料，再决定是否新增", "The previous action is confirmed. Review the latest records before creating another.")
            "FAMILY_INVITE_ACCEPTANCE_PENDING" -> app.choose("加入请求结果尚未确认，请先核对当前家庭，不会自动重复加入", "A join request is unconfirmed. Check the current family before continuing.")
            "FAMILY_MIN_CHILD_REQUIRED" -> app.choose("家庭至少需要保留一个孩子", "Keep at least one child in the family")
            "FAMILY_CREATION_PENDING" -> app.choose("之前的家庭创建结果尚未确认，请返回原操作核对", "A family creation is still unconfirmed. Return to that operation to check.")
            "DOWNGRADE_REVISION_CONFLICT", "SYNC_REVISION_CONFLICT" -> app.choose("数据已更新，请刷新后重新操作", "Data changed; refresh before trying again")
            "ONLINE_REQUIRED" -> app.choose("请连接网络后再验证并提交此操作", "Connect before verifying and submitting this action")
            "NETWORK_ERROR" -> app.choose("网络连接失败，请连接网络后重试", "Network unavailable; reconnect and try again")
            else -> app.choose("操作未完成（$code），请刷新后重试", "Action incomplete ($code); refresh and retry")
        }
    }
}
