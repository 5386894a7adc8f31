/*
 * Writes null under the "invite_accept_pending" vault key.
 */
package com.milador.questu.parent.data

internal class AcceptInviteClearStep(
    private val repository: ParentRepository,
) {
    fun run() {
        repository.vault.put("invite_accept_pending", null)
    }
}
