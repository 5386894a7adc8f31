/*
 * Builds string keys naming the target of a parent operation, prefixed by its kind; a null weekday
 * in an order key becomes 0.
 */
package com.milador.questu.parent.data

object OperationKey {
    const val FAMILY_NAME = "family_name"
    fun review(id: String) = "review:$id"
    fun task(id: String) = "task:$id"
    fun order(child: String, weekday: Int?) = "order:$child:${weekday ?: 0}"
    fun reward(id: String) = "reward:$id"
    fun fulfillment(id: String) = "fulfillment:$id"
    fun goal(child: String, type: String) = "goal:$child:$type"
    fun entertainment(child: String) = "entertainment:$child"
    fun profile(child: String) = "profile:$child"
}
