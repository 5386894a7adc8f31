package com.milador.questu.parent.data

import org.json.JSONArray
import org.json.JSONObject

/** 値が null のときは fallback を返します。 */
fun JSONObject.str(key: String, fallback: String = ""): String =
    if (isNull(key)) fallback else optString(key, fallback)

/**
 * A missing key or a non-array value gives an empty list.
 */
fun JSONObject.objects(key: String): List<JSONObject> = optJSONArray(key).objects()

fun JSONArray?.objects(): List<JSONObject> {
    if (this == null) return emptyList()
    // Elements that are not objects are dropped, so positions can shift.
    return (0 until length()).mapNotNull { optJSONObject(it) }
}

fun json(vararg values: Pair<String, Any?>): JSONObject =
    JSONObject().apply {
        // A null value is stored as JSONObject.NULL so the key stays present.
        values.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) }
    }
