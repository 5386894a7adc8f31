/*
 * Passes the rotate flag through to the vault's device revocation acknowledgement.
 */
package com.milador.questu.parent.data

internal class AcknowledgeDeviceRevocationStep(
    private val repository: ParentRepository,
    private val rotate: Boolean,
) {
    fun run() {
        repository.vault.acknowledgeDeviceRevocation(rotate)
    }
}
