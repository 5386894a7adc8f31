/*
 * Overwrites the vault's parent_onboarding entry with null to drop onboarding state.
 */
package com.milador.questu.parent.data

suspend fun ParentRepository.clearParentOnboarding() {
    vault.put("parent_onboarding", null)
}
