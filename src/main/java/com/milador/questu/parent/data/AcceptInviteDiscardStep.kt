package com.milador.questu.parent.data

internal class AcceptInviteDiscardStep(
    private val repository: ParentRepository,
) {
    fun run() {
        // Same null write to "invite_accept_pending" as AcceptInviteClearStep.
        repository.vault.put("invite_accept_pending", null)
    }
}
