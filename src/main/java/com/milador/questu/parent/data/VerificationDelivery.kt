/*
 * Holds an optional challenge, a remaining count and an unknown flag.
 */
package com.milador.questu.parent.data

data class VerificationDelivery(
    val challenge: String?,
    val remaining: Int,
    val unknown: Boolean,
)
