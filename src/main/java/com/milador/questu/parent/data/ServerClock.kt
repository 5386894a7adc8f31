package com.milador.questu.parent.data

import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * The app's clock: device time shifted by the offset of the server's last Date header.
 */
object ServerClock {
    @Volatile private var offsetMillis = 0L

    // A missing or unparseable header leaves the offset unchanged.
    fun observe(date: String?) {
        val server = runCatching { ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant() }.getOrNull() ?: return
        offsetMillis = server.toEpochMilli() - System.currentTimeMillis()
    }

    fun now(): Instant = Instant.now().plusMillis(offsetMillis)
}
