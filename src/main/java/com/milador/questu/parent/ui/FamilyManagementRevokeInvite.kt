/*
 * Revokes the invitation and closes the confirmation either way; success clears the invitation,
 * while failure sets a notice and reloads it through refreshInvitation using the shared loading,
 * failure and generation state.
 */
package com.milador.questu.parent.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.milador.questu.parent.data.ApiException
import com.milador.questu.parent.data.ParentRepository
import org.json.JSONObject

internal suspend fun familyManagementRevokeInvite(
    revoke: suspend () -> Unit,
    repository: ParentRepository,
    invitation: MutableState<JSONObject?>,
    confirmRevoke: MutableState<Boolean?>,
    notice: MutableState<String?>,
    loadInvite: suspend () -> JSONObject?,
    identity: Any,
    loading: MutableState<Boolean?>,
    failed: MutableState<Boolean?>,
    generation: MutableIntState,
    currentIdentity: State<Any?>,
    changing: MutableState<Boolean?>,
) {
    try {
        try {
            revoke()
            // Cleared only after revoke returns normally, so on error the invitation stays for the
            // refresh below to reload.
            invitation.value = null
            confirmRevoke.value = false
        } catch (error: Exception) {
            // Cancellation skips the notice and refresh; the outer finally still resets the busy
            // flag.
            if (error is kotlinx.coroutines.CancellationException) throw error
            repository.clearError()
            confirmRevoke.value = false
            // An ApiException with code INVITE_RECHECKED gives RECHECKED; any other error, API or
            // not, gives REVOKE_FAILED.
            notice.value =
                if (error is ApiException && error.code == "INVITE_RECHECKED") {
                    "RECHECKED"
                } else {
                    "REVOKE_FAILED"
                }
            // After a failed revoke, refreshInvitation is called with the same state rather than
            // keeping the invitation as it was.
            refreshInvitation(
                loadInvite = loadInvite,
                identity = identity,
                repository = repository,
                loading = loading,
                failed = failed,
                generation = generation,
                currentIdentity = currentIdentity,
                invitation = invitation,
            )
        }
    } finally {
        // The outer try makes this run even when refreshInvitation throws.
        changing.value = false
    }
}
