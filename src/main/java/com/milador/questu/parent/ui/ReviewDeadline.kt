package com.milador.questu.parent.ui

/**
 * Urgent holds for an expired review or one with under an hour left.
 */
data class ReviewDeadline(
    val text: String,
    val urgent: Boolean,
)
