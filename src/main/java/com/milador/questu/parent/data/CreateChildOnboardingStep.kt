/*
 * Stores the repository's current onboarding scope under the "parent_onboarding" vault key.
 */
package com.milador.questu.parent.data

internal class CreateChildOnboardingStep(
    private val repository: ParentRepository,
) {
    fun run() {
        repository.vault.put(
            "parent_onboarding",
            json("scope" to repository.onboardingScope),
        )
    }
}
