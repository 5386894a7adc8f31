/*
 * Holds an integer rectangle as left, top, width and height.
 */
package com.milador.questu.parent.data

data class RewardCoverBounds(val left: Int, val top: Int, val width: Int, val height: Int)
