package com.milador.questu.parent.data

import java.io.ByteArrayOutputStream
import java.io.InputStream

// Reads the whole stream, failing as soon as more than [limit] bytes have arrived.
private fun InputStream.readBytesBounded(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        // This throws IllegalArgumentException, and a stream of exactly limit bytes still passes.
        require(output.size() + read <= limit)
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}
