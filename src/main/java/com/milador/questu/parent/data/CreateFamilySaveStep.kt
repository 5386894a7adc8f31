/*
 * Stores the given family id under the "family_bootstrap" vault key.
 */
package com.milador.questu.parent.data

internal class CreateFamilySaveStep(
    private val repository: ParentRepository,
    private val id: String,
) {
    fun run() {
        repository.vault.put("family_bootstrap", json("id" to id))
    }
}
