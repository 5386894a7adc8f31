package com.milador.questu.parent.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.milador.questu.parent.data.ParentRepository
import org.json.JSONObject

/**
 * Passes every argument through to refreshInvitation unchanged. The argument list matches
 * familyManagementRefreshAfterInvite, so either entry point can be called with the same state.
 */
internal suspend fun familyManagementInviteRefresh(
    loadInvite: suspend () -> JSONObject?,
    identity: Any,
    repository: ParentRepository,
    loading: MutableState<Boolean?>,
    failed: MutableState<Boolean?>,
    generation: MutableIntState,
    currentIdentity: State<Any?>,
    invitation: MutableState<JSONObject?>,
) {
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
