package com.milador.questu.parent.data

internal class AcceptInviteClearSecond(
    private val repository: ParentRepository,
) {
    fun run() {
        // Same null write to "invite_accept_pending" as AcceptInviteClearFirst.
        repository.vault.put("invite_accept_pending", null)
    }
}
