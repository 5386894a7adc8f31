/*
 * Re-verifies the user by code or password and passes the token to confirm only if the signed-in
 * account and family still match the captured identity. Any failure becomes a message in errors
 * under the current channel key. submitting is cleared however the call ends.
 */
package com.milador.questu.parent.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.milador.questu.parent.data.ApiException
import com.milador.questu.parent.data.ParentRepository
import com.milador.questu.parent.data.VerificationDelivery
import java.util.concurrent.CancellationException

internal suspend fun sensitiveDialogAction(
    repository: ParentRepository,
    codeTrimmed: String,
    purpose: String,
    identity: String,
    confirm: suspend (String) -> Unit,
    errors: SnapshotStateMap<String, String>,
    chinese: Boolean,
    failed: String,
    useCode: MutableState<Boolean>,
    delivery: MutableState<VerificationDelivery>,
    password: MutableState<String>,
    channel: MutableState<String>,
    submitting: MutableState<Boolean>,
) {
    try {
        val token = if (useCode.value) {
            // The code path needs a pending challenge; a null one throws and is reported like any
            // other failure.
            repository.completeReauthentication(delivery.value.challenge!!, codeTrimmed, purpose)
        } else {
            repository.reauthenticate(password.value, purpose)
        }
        // Refuse to confirm if the signed-in account or family changed during verification.
        val currentIdentity = "${repository.state.value.accountContext?.s("accountId")}:" +
            (repository.state.value.family?.s("familyId"))
        // A mismatch throws IllegalStateException, not ApiException, so the user sees the
        // repository error or the failed text.
        check(identity == currentIdentity) { "IDENTITY_CHANGED" }
        confirm(checkNotNull(token))
    } catch (error: CancellationException) {
        // This is rethrown so coroutine cancellation is not shown as an error message.
        throw error
    } catch (error: Exception) {
        // Known ApiException codes get localized text; for example, code FORBIDDEN with chinese
        // set to false gives the English message. Other codes fall back the same way as errors
        // that are not API errors.
        errors[channel.value] = if (error is ApiException) when (error.code) {
            "CHILD_LAST_REMAINING",
            "LAST_CHILD_CANNOT_DELETE", "FAMILY_MIN_CHILD_REQUIRED" ->
                trError("家庭至少需要保留一个孩子。", "Keep at least one child.", chinese)

            "FORBIDDEN" -> trError(
                "当前身份或验证方式不允许执行此操作，请返回核对账号与家庭。",
                "This identity or verification method cannot perform this operation.",
                chinese,
            )

            else -> repository.state.value.error ?: failed
        } else {
            repository.state.value.error ?: failed
        }
    } finally {
        submitting.value = false
    }
}
