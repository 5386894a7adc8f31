/*
 * Forwards a device-revocation acknowledgement to the repository from a suspending call.
 */
package com.milador.questu.parent.ui

import com.milador.questu.parent.data.ParentRepository

internal suspend fun acknowledgeDeviceRevocation(
    repository: ParentRepository
) {
    repository.acknowledgeDeviceRevocation()
}
