/*
 * Revocation reason code, plus whether the installation id should be rotated.
 */
package com.milador.questu.parent.data

data class DeviceRevocationNotice(
    val reason: String,
    val rotateInstallationId: Boolean
)
