/*
 * Builds a deadline label from an ISO instant string, joining the expiry's local date and time
 * with a countdown in Chinese or English. It marks the label urgent once under an hour remains or
 * the deadline has passed.
 */
package com.milador.questu.parent.ui

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

data class ReviewDeadline(
    val text: String,
    val urgent: Boolean,
)

fun reviewDeadline(value: String, now: Instant, chinese: Boolean, zone: ZoneId = ZoneId.systemDefault()): ReviewDeadline {
    /**
     * Unparseable input yields a dash label that is never urgent.
     */
    val expiry = runCatching { Instant.parse(value) }.getOrNull() ?: return ReviewDeadline("—", urgent = false)
    val remaining = Duration.between(now, expiry).seconds
    if (remaining <= 0) return ReviewDeadline(if (chinese) "审核已过期" else "Review expired", urgent = true)
    /**
     * Units truncate, so 90,000 s shows as 1d 1h; under an hour, minutes floor at 1, so 30 s shows
     * as 1m.
     */
    val countdown = when {
        remaining >= 86_400 -> if (chinese) "还剩 ${remaining / 86_400}天${(remaining % 86_400) / 3_600}小时" else "${remaining / 86_400}d ${(remaining % 86_400) / 3_600}h remaining"
        remaining >= 3_600 -> if (chinese) "还剩 ${remaining / 3_600}小时${(remaining % 3_600) / 60}分钟" else "${remaining / 3_600}h ${(remaining % 3_600) / 60}m remaining"
        else -> if (chinese) "还剩 ${(remaining / 60).coerceAtLeast(1)}分钟" else "${(remaining / 60).coerceAtLeast(1)}m remaining"
    }
    val pattern = if (chinese) "M月d日 HH:mm" else "MMM d HH:mm"
    /**
     * Urgency reuses the seconds left, so any unexpired deadline under 3,600 s is urgent.
     */
    return ReviewDeadline("${expiry.atZone(zone).format(DateTimeFormatter.ofPattern(pattern))} · $countdown", urgent = remaining < 3_600)
}
