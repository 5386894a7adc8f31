package com.milador.questu.parent.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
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
