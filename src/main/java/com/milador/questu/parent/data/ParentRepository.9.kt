package com.milador.questu.parent.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ParentRepository(private val context: Context) {
    private val vault = SessionVault(context)
    private val _state = MutableStateFlow(ParentState())
    val state: StateFlow<ParentState> = _state.asStateFlow()
    private var confirmedEntryBinding: String? = null
    private var onboardingScope: String? = null

    private suspend fun confirmParentEntryInternal(replacedDeviceBindingId: String? = null) {
        reload()
        val entitlement = state.value.entitlement
        val billingState = entitlement?.str("billingState")
        // Null entitlement or a missing billingState also falls outside this set, so it fails with
        // 409 before any binding is attempted.
        if (billingState !in setOf("FREE", "PAID", "BILLING_GRACE")) throw ApiException(409, "ENTITLEMENT_UNCONFIRMED")
        bindParentInternal(replacedDeviceBindingId)
        // Read after binding, since bindParentInternal reloads state on every path.
        val bindingKey = ParentEntryPolicy.bindingKey(state.value) ?: throw ApiException(403, "FORBIDDEN")
        // The vault write comes before the in-memory binding and flag, so a failed write leaves
        // both unset.
        withContext(Dispatchers.IO) { vault.put("parent_entry", json("binding" to bindingKey)) }
        confirmedEntryBinding = bindingKey
        _state.value = state.value.copy(entryBindingReady = true)
    }

    suspend fun finishParentOnboarding() = action {
        reload()
        // Checked against freshly reloaded state; on mismatch the onboarding record stays in the
        // vault.
        if (ParentEntryPolicy.stage(state.value) != ParentEntryStage.WELCOME) error("IDENTITY_CHANGED")
        withContext(Dispatchers.IO) { vault.remove("parent_onboarding") }
        onboardingScope = null
        _state.value = state.value.copy(onboardingReady = false)
    }

    private suspend fun bindParentInternal(replacedDeviceBindingId: String? = null) {
        val current = request("GET", "account/context")
        val family = current.optJSONObject("family") ?: throw ApiException(403, "FORBIDDEN")
        requireRegion(family.str("serviceRegion"))
        val bound = current.optJSONObject("deviceBinding")
        // Already bound as the parent device of this family: only refresh the state.
        if (bound?.optBoolean("isBound") == true && bound.str("familyId") == family.str("familyId") && bound.str("deviceRole") == "PARENT") {
            reload()
            return
        }
        // replacedDeviceBindingId is sent only when given.
        val body = json(
            "familyId" to family.str("familyId"),
            "serviceRegion" to "mainlandChina",
            "deviceRole" to "PARENT",
        ).apply { replacedDeviceBindingId?.let { put("replacedDeviceBindingId", it) } }
        request("PATCH", "account/family/device-binding", body)
        reload()
    }

}
