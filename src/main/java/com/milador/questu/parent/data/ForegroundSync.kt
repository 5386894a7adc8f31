/*
 * Helpers for timing foreground sync, with no shared state between them: a jittered exponential
 * backoff delay, a flow that tracks whether the default network is validated, and the next instant
 * when time-dependent parent state may change.
 */
package com.milador.questu.parent.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.time.Instant
import java.time.ZoneId
import kotlin.random.Random
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

fun reconnectDelay(attempt: Int): Long {
    // Attempt is clamped to 0..6, so the ceiling doubles from 1 s to the 60 s cap. For example,
    // attempt 2 gives a 4000 ms ceiling and a result from 2000 to 4000 inclusive, because the
    // upper bound of nextLong is exclusive.
    val ceiling = minOf(60_000L, 1_000L shl attempt.coerceIn(0, 6))
    return Random.nextLong(ceiling / 2, ceiling + 1)
}

fun validatedNetwork(context: Context): Flow<Boolean> = callbackFlow {
    val manager = context.getSystemService(ConnectivityManager::class.java)!!
    fun publish() {
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
        trySend(
            capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
        )
    }

    val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = publish()
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) = publish()
        override fun onLost(network: Network) = publish()
    }
    manager.registerDefaultNetworkCallback(callback)
    // Emits the current state right away so collectors need not wait for a callback, and
    // distinctUntilChanged drops repeated values.
    publish()
    awaitClose { manager.unregisterNetworkCallback(callback) }
}.distinctUntilChanged()

/**
 * Picks the earliest instant after now among the next local midnight, the entitlement's expiry and
 * grace end, and each completion's review deadline. Missing or unparsable timestamps are skipped.
 */
fun nextForegroundBoundary(state: ParentState, now: Instant = Instant.now()): Instant {
    val zone = ZoneId.systemDefault()
    val midnight = now.atZone(zone).toLocalDate().plusDays(1)
        .atStartOfDay(zone).toInstant()
    val candidates = mutableListOf(midnight)

    state.entitlement?.let { entitlement ->
        listOf("expiresAt", "graceEndsAt").forEach { field ->
            str(entitlement, field)?.let { raw ->
                runCatching { Instant.parse(raw) }.getOrNull()?.let(candidates::add)
            }
        }
    }
    state.completions.forEach { completion ->
        str(completion, "reviewDeadlineAt")?.let { raw ->
            runCatching { Instant.parse(raw) }.getOrNull()?.let(candidates::add)
        }
    }
    return candidates.filter { it > now }.minOrNull() ?: midnight
}
