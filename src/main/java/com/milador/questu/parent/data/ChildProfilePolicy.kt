/*
 * Rules for child profiles: building the update payload, deciding whether a child can be edited or
 * deleted, and choosing which verified identities to list.
 */
package com.milador.questu.parent.data

import org.json.JSONObject

object ChildProfilePolicy {
    /**
     * The name is trimmed. avatarSymbol is sent only when a symbol is given, and an unlisted
     * symbol becomes the default avatar.
     */
    fun payload(name: String, symbol: String? = null) = json("displayName" to name.trim()).apply {
        if (symbol != null) put("avatarSymbol", BundledArtwork.childAvatarSymbol(symbol))
    }

    // Write access is judged with the transient busy flag cleared.
    fun editable(state: ParentState, child: JSONObject?) =
        state.copy(busy = false).canWrite && child?.let { str(it, "entitlementAccess") } != "LOCKED"

    /**
     * At least two children must have no deletedAt, so the option stays hidden when only one
     * remains.
     */
    fun deleteVisible(state: ParentState) = state.loggedIn
        && state.revocationReason == null
        && state.children.count { it.isNull("deletedAt") } >= 2
        && state.membershipRole in setOf("OWNER", "PARENT")
        && state.entitlement != null

    /**
     * With no account context the result is empty.
     */
    fun verifiedIdentities(state: ParentState) = (state.accountContext?.let { objects(it, "identities") } ?: emptyList())
        .filter { str(it, "type") in setOf("PHONE", "EMAIL") && str(it, "verifiedAt").isNotBlank() && str(it, "identifier").isNotBlank() }
}
