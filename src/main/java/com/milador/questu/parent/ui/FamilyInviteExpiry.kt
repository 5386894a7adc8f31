/*
 * Works out when a family invitation stops being usable from its JSON fields, checks usability at
 * a given instant, and builds an English or Chinese status or mm:ss countdown text. The deadline
 * helper feeds both the check and the text builder, so they share one cutoff. A composable
 * supplies a "now" that refreshes each second while the screen is resumed.
 */
package com.milador.questu.parent.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

import com.milador.questu.parent.data.ServerClock
import com.milador.questu.parent.data.str

import java.time.Duration
import java.time.Instant
import java.util.Locale

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

import org.json.JSONObject

/**
 * The deadline is the earlier of expiresAt and usableUntil. For example, with expiresAt at 12:00
 * and usableUntil at 11:30 it is 11:30. A missing or unparseable expiresAt yields null, and a
 * blank usableUntil is ignored.
 */
internal fun familyInviteDeadline(invite: JSONObject): Instant? {
    val expiresAt = runCatching { Instant.parse(invite.str("expiresAt")) }.getOrNull() ?: return null
    val usableUntil = invite.str("usableUntil").takeIf { it.isNotBlank() }?.let {
        // This return leaves familyInviteDeadline itself, because let is inline, so a non-blank
        // but unparseable usableUntil makes the deadline unknown.
        runCatching { Instant.parse(it) }.getOrNull() ?: return null
    }
    return usableUntil?.takeIf { it < expiresAt } ?: expiresAt
}

internal fun familyInviteIsUsable(invite: JSONObject, now: Instant): Boolean {
    val deadline = familyInviteDeadline(invite)
    return invite.str("status") == "ACTIVE" && deadline != null && deadline.isAfter(now)
}

internal fun familyInviteExpiryText(
    invite: JSONObject,
    now: Instant,
    chinese: Boolean,
): String {
    val status = invite.str("status")
    if (status != "ACTIVE") {
        return when (status) {
            "EXPIRED" -> if (chinese) "邀请已过期" else "Invitation expired"
            "USED" -> if (chinese) "邀请已使用" else "Invitation used"
            "REVOKED" -> if (chinese) "邀请已撤销" else "Invitation revoked"
            else -> if (chinese) "邀请状态待确认" else "Invitation status unconfirmed"
        }
    }

    val deadline = familyInviteDeadline(invite)
        ?: return if (chinese) "邀请有效期待确认" else "Invitation expiry unconfirmed"
    // A deadline exactly equal to now already counts as expired.
    if (!deadline.isAfter(now)) {
        return if (chinese) "邀请已过期" else "Invitation expired"
    }

    val remaining = Duration.between(now, deadline)
    // Partial seconds round up so the countdown never shows 00:00 early.
    val roundedSeconds = remaining.seconds + if (remaining.nano > 0) 1 else 0
    // For example, 125.3 s rounds up to 126, which shows as 02:06. Minutes are not capped, so two
    // hours shows 120:00.
    val minutes = roundedSeconds / 60
    val seconds = roundedSeconds % 60
    val countdown = String.format(Locale.ROOT, "%02d:%02d", minutes, seconds)
    return if (chinese) "剩余 $countdown" else "$countdown remaining"
}

@Composable
internal fun rememberInvitationTime(
    identity: Any?,
    clock: () -> Instant = { ServerClock.now() },
): Instant {
    // Keying on identity resets the time to a fresh clock reading when identity changes.
    val now = remember(identity) { mutableStateOf(clock()) }
    // The loop always calls the newest clock lambda without restarting the effect.
    val latestClock = rememberUpdatedState(clock)
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(identity, lifecycle) {
        // Ticking stops below RESUMED and restarts with an immediate reading on resume.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (isActive) {
                now.value = latestClock.value()
                delay(1_000)
            }
        }
    }
    return now.value
}
