/*
 * Square crop region given by its left and top offsets and its side length.
 */
package com.milador.questu.parent.data

data class CropBounds(val left: Int, val top: Int, val side: Int)
