package com.milador.questu.parent.data

internal class CreateChildClearSecond(
    private val repository: ParentRepository,
) {
    fun run() {
        // Same null write to "child_create" as CreateChildClearFirst.
        repository.vault.put("child_create", null)
    }
}
