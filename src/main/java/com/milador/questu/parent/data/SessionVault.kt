package com.milador.questu.parent.data

import android.content.Context
import java.util.UUID
import org.json.JSONObject

/**
 * The on-device store of the session, the installation id and the pending records, one JSON
 * object per key in private SharedPreferences. Writes are committed before they return.
 */
class SessionVault(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("questu_session_vault", Context.MODE_PRIVATE)

    // A stored value that is not a JSON object throws, so callers can tell a broken entry from none.
    fun get(key: String): JSONObject? = prefs.getString(key, null)?.let(::JSONObject)

    // A null value removes the key.
    fun put(key: String, value: JSONObject?) {
        val editor = prefs.edit()
        if (value == null) editor.remove(key) else editor.putString(key, value.toString())
        check(editor.commit()) { "SESSION_STORAGE_FAILED" }
    }

    // The installation id, made once and kept across sign-ins.
    @Synchronized
    fun getDeviceId(): String =
        prefs.getString(DEVICE_ID, null) ?: UUID.randomUUID().toString().also {
            check(prefs.edit().putString(DEVICE_ID, it).commit()) { "SESSION_STORAGE_FAILED" }
        }

    // Removes every stored record except the installation id.
    fun clearIdentity() {
        val editor = prefs.edit()
        prefs.all.keys.filter { it != DEVICE_ID }.forEach { editor.remove(it) }
        check(editor.commit()) { "SESSION_STORAGE_FAILED" }
    }

    // Drops the revocation record with the identity data; a rotation also drops the installation id,
    // so the next getDeviceId makes a new one.
    fun acknowledgeDeviceRevocation(rotate: Boolean) {
        clearIdentity()
        if (rotate) check(prefs.edit().remove(DEVICE_ID).commit()) { "SESSION_STORAGE_FAILED" }
    }

    private companion object {
        const val DEVICE_ID = "device_id"
    }
}
