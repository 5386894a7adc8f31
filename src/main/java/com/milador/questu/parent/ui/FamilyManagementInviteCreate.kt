/*
 * Runs an invite-creation call and writes its result or an error notice into Compose state, but
 * only while the identity passed in is still the current one by reference, so late results after
 * an identity switch are dropped.
 */
package com.milador.questu.parent.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.milador.questu.parent.data.ApiException
import com.milador.questu.parent.data.ParentRepository
import org.json.JSONObject

internal suspend fun familyManagementInviteCreate(
    create: suspend () -> JSONObject?,
    identity: Any,
    repository: ParentRepository,
    currentIdentity: State<Any?>,
    invitation: MutableState<JSONObject?>,
    notice: MutableState<String?>,
    changing: MutableState<Boolean?>,
) {
    try {
        val created = create()
        if (currentIdentity.value === identity) invitation.value = created
    } catch (error: Exception) {
        // Rethrown so coroutine cancellation propagates instead of being reported as a failed
        // invite.
        if (error is kotlinx.coroutines.CancellationException) throw error
        if (currentIdentity.value === identity) {
            repository.clearError()
            notice.value =
                if (error is ApiException && error.code == "ENTITLEMENT_REQUIRED") {
                    "FAMILY_PLAN"
                } else {
                    "INVITE_FAILED"
                }
        }
    } finally {
        // If the identity changed meanwhile, the busy flag is left untouched.
        if (currentIdentity.value === identity) changing.value = false
    }
}
