/*
 * Stand-in for the vendor push SDK (TIMPush), which no package registry serves here. It is not the
 * vendor's API: it keeps, in memory, only what ParentPush calls, and lets a run deliver a
 * notification click.
 */
package com.milador.questu.stubs.push

import java.util.UUID

/**
 * Results arrive through a callback as (code, value): code 0 is success, any other code is an SDK
 * error.
 */
object PushSdk {
    @Volatile
    private var registrationId: String? = null
    @Volatile
    private var clickListener: ((String) -> Unit)? = null

    /** Hands out this device's registration id, the same one until [unregister]. */
    fun register(callback: (code: Int, registrationId: String?) -> Unit) {
        callback(0, registrationId ?: UUID.randomUUID().toString().also { registrationId = it })
    }

    fun unregister(callback: (code: Int, registrationId: String?) -> Unit) {
        registrationId = null
        callback(0, null)
    }

    /** Receives the payload of each tapped notification. */
    fun setClickListener(listener: (payload: String) -> Unit) {
        clickListener = listener
    }

    /** For a run: the user taps a delivered notification that carries [payload]. */
    fun deliverClick(payload: String) {
        clickListener?.invoke(payload)
    }
}
