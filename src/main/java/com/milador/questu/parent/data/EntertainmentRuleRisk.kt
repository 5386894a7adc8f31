package com.milador.questu.parent.data

/**
 * Declaration order sets ordinals, so reordering changes ordinal-based comparisons and values()
 * order.
 */
enum class EntertainmentRuleRisk {
    CLEAR_BALANCE,
    PAUSE_SESSION
}
