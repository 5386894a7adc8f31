package com.milador.questu.parent.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.milador.questu.parent.data.EntertainmentRulesValues
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Saves the entertainment rules for the given policy.
 *
 * On failure the error flag is set and the draft is reset to the latest
 * original values. Cancellation is rethrown. The saving flag is always cleared.
 */
internal suspend fun commitEntertainmentRules(
    save: suspend (JSONObject, EntertainmentRulesValues) -> Unit,
    policy: JSONObject,
    values: EntertainmentRulesValues,
    failed: MutableState<Boolean>,
    latestOriginal: State<EntertainmentRulesValues>,
    draft: MutableState<EntertainmentRulesValues>,
    saving: MutableState<Boolean>,
) {
    // This never sets the saving flag; it only clears it. Success leaves both the error flag and
    // the draft untouched.
    try {
        save(policy, values)
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        failed.value = true
        // A failed save discards the unsaved edits.
        draft.value = latestOriginal.value
    } finally {
        saving.value = false
    }
}
