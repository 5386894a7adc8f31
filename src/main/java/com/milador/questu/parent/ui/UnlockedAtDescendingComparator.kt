/*
 * Orders JSON objects by their "unlockedAt" value, highest first, for sorting.
 */
package com.milador.questu.parent.ui

import org.json.JSONObject

internal class UnlockedAtDescendingComparator : Comparator<JSONObject> {
    /**
     * Passing b's value before a's reverses compareValues, so the order is descending.
     */
    override fun compare(a: JSONObject, b: JSONObject): Int =
        compareValues(b.s("unlockedAt"), a.s("unlockedAt"))
}
