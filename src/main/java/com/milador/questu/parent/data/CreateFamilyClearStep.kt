/*
 * Writes null under the "family_bootstrap" vault key.
 */
package com.milador.questu.parent.data

internal class CreateFamilyClearStep(
    private val repository: ParentRepository,
) {
    fun run() {
        repository.vault.put("family_bootstrap", null)
    }
}
