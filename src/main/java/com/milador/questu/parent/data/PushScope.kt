/*
 * Groups the account, family, device binding and device identifiers together.
 */
package com.milador.questu.parent.data

data class PushScope(val accountId: String, val familyId: String, val deviceBindingId: String, val deviceId: String)
