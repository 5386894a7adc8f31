/*
 * Returns whatever the vault holds under "child_create", or null.
 */
package com.milador.questu.parent.data

import org.json.JSONObject

internal class CreateChildPendingRead(
    private val repository: ParentRepository,
) {
    fun run(): JSONObject? = repository.vault.get("child_create")
}
