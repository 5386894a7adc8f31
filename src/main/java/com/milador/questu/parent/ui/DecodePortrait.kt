/*
 * Decodes an image file into a bitmap downsampled fourfold per side, or null when decoding fails.
 */
package com.milador.questu.parent.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.File

private fun decodePortrait(file: File): Bitmap? = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = 4 })
