/*
 * Throttles reauthentication code sends per account and channel by keeping a cooldown record in
 * the vault. send holds a mutex, asks state for the remaining cooldown, saves a record before
 * calling request, then updates it after success or an ApiException. Deadlines use
 * elapsedRealtime, which restarts at boot, so each record also stores the boot count.
 */
package com.milador.questu.parent.data

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class ReauthenticationCodes(context: Context, private val vault: SessionVault) {
    private val app = context.applicationContext
    private val mutex = Mutex()
    private fun boot(): Int = Settings.Global.getInt(app.contentResolver, Settings.Global.BOOT_COUNT, 0)
    private fun key(account: String, channel: String) = "reauth:$account:$channel"
    suspend fun state(account: String, channel: String): VerificationDelivery = withContext(Dispatchers.IO) {
        val storage = key(account, channel)
        val stored = vault.get(storage) ?: return@withContext VerificationDelivery(null, 0, false)
        // After a reboot the stored deadline means nothing, so a fresh 60-second cooldown is
        // started.
        if (stored.optInt("boot", -1) != boot()) {
            stored.put("boot", boot()).put("until", SystemClock.elapsedRealtime() + 60_000); vault.put(storage, stored)
        }
        // Remaining time rounds up to whole seconds: 1 ms left gives (1 + 999) / 1000 = 1, while a
        // past deadline gives 0.
        VerificationDelivery(str(stored, "challenge").ifBlank { null }, (maxOf(0L, stored.optLong("until") - SystemClock.elapsedRealtime()) + 999).div(1_000).toInt(), stored.optBoolean("unknown"))
    }
    suspend fun send(account: String, channel: String, request: suspend (String) -> JSONObject): JSONObject = mutex.withLock {
        val current = state(account, channel)
        if (current.remaining > 0) throw ApiException(429, "RATE_LIMITED", json("retryAfterSeconds" to current.remaining))
        val storage = key(account, channel)
        val stored = withContext(Dispatchers.IO) { vault.get(storage) }
        // A request whose outcome is still unknown is retried with the same request id.
        val idempotency = if (stored?.optBoolean("unknown") == true) str(stored, "requestId") else UUID.randomUUID().toString()
        // Saved before the call, so a crash or lost response leaves unknown set with a 60-second
        // cooldown and the same request id for the next send.
        val record = json("requestId" to idempotency, "unknown" to true, "boot" to boot(), "until" to SystemClock.elapsedRealtime() + 60_000)
        withContext(Dispatchers.IO) { vault.put(storage, record) }
        try {
            val result = request(idempotency)
            // A missing or unparsable resendAvailableAt counts as no extra delay.
            val resendDelay = runCatching { (Instant.parse(str(result, "resendAvailableAt")).toEpochMilli() - ServerClock.now().toEpochMilli()).coerceAtLeast(0) }.getOrDefault(0L)
            record.put("challenge", str(result, "verificationChallengeId")).put("unknown", false)
            // The cooldown is the longest of 60 s, the server resend time and retryAfterSeconds;
            // retryAfterSeconds 90 gives 90,000 ms.
            record.put("until", SystemClock.elapsedRealtime() + maxOf(60_000, resendDelay, result.optLong("retryAfterSeconds") * 1_000))
            withContext(Dispatchers.IO) { vault.put(storage, record) }
            result
        } catch (error: ApiException) {
            if (error.status == 429) record.put("until", SystemClock.elapsedRealtime() + maxOf(60_000, 1_000 * (error.details?.optLong("retryAfterSeconds") ?: 0L)))
            else if (error.status in 400..499) record.put("unknown", false)
            withContext(Dispatchers.IO) { vault.put(storage, record) }
            throw error
        }
    }
}
