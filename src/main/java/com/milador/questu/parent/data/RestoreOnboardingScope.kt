/*
 * Reads "scope" from the vault's "parent_onboarding" object, or null when that object is null.
 */
package com.milador.questu.parent.data

internal fun ParentRepository.restoreOnboardingScope(): String? = vault.get("parent_onboarding")?.str("scope")
