/*
 * Writes null under the "child_create" vault key.
 */
package com.milador.questu.parent.data

internal class CreateChildClearStep(
    private val repository: ParentRepository,
) {
    fun run() {
        repository.vault.put("child_create", null)
    }
}
