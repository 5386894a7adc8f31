/*
 * Stores the invite input and account id together under the "invite_accept_pending" vault key.
 */
package com.milador.questu.parent.data

internal class AcceptInviteSaveStep(
    private val repository: ParentRepository,
    private val input: String,
    private val accountId: String,
) {
    fun run() {
        repository.vault.put(
            "invite_accept_pending",
            json("input" to input, "accountId" to accountId),
        )
    }
}
