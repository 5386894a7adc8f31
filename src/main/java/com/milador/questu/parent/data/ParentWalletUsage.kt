package com.milador.questu.parent.data

data class ParentWalletUsage(val availableSeconds: Int, val todayUsedSeconds: Int, val hasUnpostedEstimate: Boolean) {
    /**
     * Integer division truncates: 119 seconds gives 1 minute, 59 gives 0.
     */
    val availableMinutes: Int get() = availableSeconds / 60
    val todayUsedMinutes: Int get() = todayUsedSeconds / 60
}
