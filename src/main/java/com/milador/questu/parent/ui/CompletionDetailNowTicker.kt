package com.milador.questu.parent.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalConfiguration
import com.milador.questu.parent.data.ServerClock
import java.time.Instant
import kotlinx.coroutines.delay

@Composable
private fun rememberServerNow(): Instant? = produceState<Instant?>(initialValue = null) {
    // Starts null until the first read, then refreshes once a minute while composed.
    while (true) {
        value = ServerClock.now()
        delay(60_000)
    }
}.value

/**
 * The deadline text for a review deadline value, by the server clock; null until the clock is first read.
 */
@Composable
internal fun rememberReviewDeadline(value: String): ReviewDeadline? {
    val chinese = LocalConfiguration.current.locales[0].language == "zh"
    return rememberServerNow()?.let { reviewDeadline(value, it, chinese) }
}
