package com.milador.questu.parent.data

import java.time.LocalTime

/**
 * Declaration order sets ordinals, so reordering changes ordinal-based comparisons and values()
 * order.
 */
enum class EntertainmentRuleRisk {
    CLEAR_BALANCE,
    PAUSE_SESSION
    ;

    companion object {
        /**
         * The risk of saving [values] over the stored [base] for the child right now. A risk the
         * stored rules already carry is not asked about again, so values compared with themselves
         * give null. Without a readable wallet, today's balance counts as not empty.
         */
        fun of(base: EntertainmentRulesValues, values: EntertainmentRulesValues, state: ParentState, childId: String): EntertainmentRuleRisk? {
            val now = LocalTime.now().let { it.hour * 60 + it.minute }
            val balance = parentWalletUsage(state, childId)?.availableSeconds ?: Int.MAX_VALUE
            val running = parentEntertainmentStatus(state, childId) == ParentEntertainmentStatus.RUNNING
            return entertainmentRuleRisk(values, now, balance, running)
                ?.takeIf { it != entertainmentRuleRisk(base, now, balance, running) }
        }
    }
}
