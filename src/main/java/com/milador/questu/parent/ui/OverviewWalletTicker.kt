/*
 * Bumps walletTick endlessly, waking at the earliest of local midnight, the nearest deadline still
 * ahead, and the next whole minute while any deadline remains ahead.
 */
package com.milador.questu.parent.ui

import androidx.compose.runtime.MutableIntState
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.delay

internal suspend fun overviewWalletTicker(
    runningDeadlines: List<Instant>,
    walletTick: MutableIntState,
) {
    while (true) {
        val current = Instant.now()
        val activeDeadlines = runningDeadlines.filter { it > current }
        val nextChildMinute =
            if (activeDeadlines.isEmpty()) {
                Long.MAX_VALUE
            } else {
                // Rounds up to the next minute boundary, so 125,000 ms gives 180,000.
                current.toEpochMilli() + 60000L - current.toEpochMilli() % 60000L
            }
        val nextMidnight =
            current.atZone(ZoneId.systemDefault())
                .toLocalDate()
                .plusDays(1L)
                .atStartOfDay(ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli()
        val nextChangeMillis = minOf(nextChildMinute, nextMidnight, activeDeadlines.minOfOrNull { it.toEpochMilli() } ?: Long.MAX_VALUE)
        // Waits at least 1 ms, so a target already reached never gives a zero or negative wait.
        delay((nextChangeMillis - current.toEpochMilli()).coerceAtLeast(1L))
        walletTick.intValue = walletTick.intValue + 1
    }
}
