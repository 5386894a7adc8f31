package com.milador.questu.parent.data

internal class CreateChildDiscardStep(
    private val repository: ParentRepository,
) {
    fun run() {
        // Same null write to "child_create" as CreateChildClearStep.
        repository.vault.put("child_create", null)
    }
}
