/*
 * Turns an error status and code into a device revocation notice, or into null when the response
 * is not a revocation.
 */
package com.milador.questu.parent.data

object DeviceRevocationPolicy {
    val reasons = setOf("DEVICE_REVOKED", "DEVICE_REPLACED", "DEVICE_REMOVED_BY_DOWNGRADE")
    private val loginPaths = setOf(
        "auth/sessions",
        "auth/password-sessions",
        "auth/password-registrations/phone",
        "auth/password-registrations/email"
    )

    fun fromHttp(status: Int, code: String, authenticated: Boolean, path: String): DeviceRevocationNotice? {
        if (status !in setOf(403, 409) || code !in reasons) return null
        // For example, 403 DEVICE_REVOKED on "auth/sessions" while unauthenticated rotates, but
        // 409 DEVICE_REPLACED yields a notice with rotation off.
        val rotate = status == 403 && code == "DEVICE_REVOKED" && !authenticated && path in loginPaths
        return DeviceRevocationNotice(code, rotate)
    }
}
