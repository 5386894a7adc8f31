/*
 * Records a pending child creation under "child_create" with the session's account id, the inputs
 * and the request body. The original inputs win over the current ones when both are present.
 */
package com.milador.questu.parent.data

import org.json.JSONObject

internal class CreateChildPendingStep(
    private val repository: ParentRepository,
    private val originalInputs: JSONObject?,
    private val inputs: JSONObject?,
    private val body: JSONObject?,
) {
    fun run() {
        // If the session or its account object is missing, the id is null but the record is still
        // written.
        val accountId = repository.session
            ?.optJSONObject("account")
            ?.let { str(it, "accountId") }
        repository.vault.put(
            "child_create",
            json(
                "accountId" to accountId,
                "inputs" to (originalInputs ?: inputs),
                "body" to body,
            ),
        )
    }
}
