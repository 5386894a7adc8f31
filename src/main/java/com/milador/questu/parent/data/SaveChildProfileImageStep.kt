/*
 * Writes the image's bytes to the file, replacing its contents, then syncs the file descriptor so
 * the data reaches storage before returning.
 */
package com.milador.questu.parent.data

import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class SaveChildProfileImageStep(
    private val file: File,
    private val image: ParentImages.Image,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        file.outputStream().use { output ->
            output.write(image.bytes)
            output.fd.sync()
        }
    }
}
