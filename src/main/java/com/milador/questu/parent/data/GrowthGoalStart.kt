/*
 * Start choices for a goal change: day-based for daily goals, period-based otherwise.
 */
package com.milador.questu.parent.data

enum class GrowthGoalStart {
    TODAY, TOMORROW, NEXT_WEEK, CURRENT_PERIOD, NEXT_PERIOD,
}
