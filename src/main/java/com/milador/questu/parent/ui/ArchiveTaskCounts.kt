/*
 * Holds archive task tallies by state; total sums all three.
 */
package com.milador.questu.parent.ui

internal data class ArchiveTaskCounts(val completed: Int, val pending: Int, val unfinished: Int) {
    val total get() = completed + pending + unfinished
}
