package com.milador.questu.parent.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.milador.questu.parent.data.EntertainmentRulesValues
import java.util.concurrent.CancellationException

/**
 * Refreshes the entertainment values while marking the screen as saving.
 * On success the error flag is cleared and the draft is reset to the latest
 * original values; on failure the error flag is set. Cancellation is rethrown.
 */
internal suspend fun refreshEntertainmentDraft(
    refresh: suspend () -> Unit,
    saving: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    latestOriginal: State<EntertainmentRulesValues>,
    draft: MutableState<EntertainmentRulesValues>,
) {
    saving.value = true
    try {
        refresh()
        failed.value = false
        // Read only after refresh returns, so the draft takes the refreshed values.
        draft.value = latestOriginal.value
    } catch (exception: CancellationException) {
        // Caught before Exception, which it extends, so cancellation is not reported as a failure.
        throw exception
    } catch (exception: Exception) {
        // The draft keeps its edits.
        failed.value = true
    } finally {
        saving.value = false
    }
}
