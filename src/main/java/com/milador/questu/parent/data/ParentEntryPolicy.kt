/*
 * Decides which entry screen a parent sees. stage walks a fixed order of checks, and bindingKey
 * derives an identity string for a parent device binding, which stage also uses to gate
 * CONFIRM_PARENT.
 */
package com.milador.questu.parent.data

object ParentEntryPolicy {
    /**
     * Returns "accountId:familyId:deviceBindingId" only for a logged-in, unrevoked OWNER or PARENT
     * whose bound PARENT device belongs to the current family; returns null if any part is blank.
     */
    fun bindingKey(state: ParentState): String? {
        val accountContext = state.accountContext ?: return null
        val family = state.family ?: return null
        val binding = accountContext.optJSONObject("deviceBinding") ?: return null
        if (!state.loggedIn || state.revocationReason != null || !binding.optBoolean("isBound") ||
            str(binding, "deviceRole") != "PARENT" ||
            str(binding, "familyId") != str(family, "familyId") ||
            state.membershipRole !in setOf("OWNER", "PARENT")
        ) {
            return null
        }
        return listOf(str(accountContext, "accountId"), str(family, "familyId"), str(binding, "deviceBindingId"))
            .takeUnless { parts -> parts.any(String::isBlank) }
            ?.joinToString(":")
    }

    /**
     * The first matching case wins, so a pending downgrade shows EXPIRY before billing is checked.
     */
    fun stage(state: ParentState): ParentEntryStage = when {
        !state.loggedIn -> ParentEntryStage.LOGIN
        state.accountContext == null -> ParentEntryStage.RESTORING
        state.family == null -> ParentEntryStage.FAMILY
        state.entitlement?.let { str(it, "billingState") } == "DOWNGRADE_PENDING" -> ParentEntryStage.EXPIRY
        // A missing entitlement yields null, which is not in the set, so it leads to
        // VERIFY_ACCESS.
        state.entitlement?.let { str(it, "billingState") } !in setOf("FREE", "PAID", "BILLING_GRACE") ->
            ParentEntryStage.VERIFY_ACCESS
        bindingKey(state) == null || !state.entryConfirmed -> ParentEntryStage.CONFIRM_PARENT
        // FIRST_CHILD and WELCOME apply only to owners; other parents reach READY.
        state.children.isEmpty() && state.membershipRole == "OWNER" -> ParentEntryStage.FIRST_CHILD
        state.onboardingNeedsFinish && state.membershipRole == "OWNER" -> ParentEntryStage.WELCOME
        else -> ParentEntryStage.READY
    }
}
