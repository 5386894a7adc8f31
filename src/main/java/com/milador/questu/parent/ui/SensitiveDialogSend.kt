/*
 * Requests reauthentication for the selected key, then stores that key's verification delivery in
 * state. Any failure stores a message under the same key, with a separate message for rate
 * limiting, and the sending flag is cleared on every exit.
 */
package com.milador.questu.parent.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.milador.questu.parent.data.ApiException
import com.milador.questu.parent.data.ParentRepository
import com.milador.questu.parent.data.VerificationDelivery
import java.util.concurrent.CancellationException

internal suspend fun sensitiveDialogSend(
    repository: ParentRepository,
    selected: String,
    errors: SnapshotStateMap<String, String>,
    chinese: Boolean,
    failed: String,
    delivery: MutableState<VerificationDelivery>,
    sending: MutableState<Boolean>,
) {
    try {
        repository.requestReauthentication(selected)
        delivery.value = repository.verificationDelivery(selected)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        errors[selected] = if (error is ApiException && error.code == "RATE_LIMITED") {
            trError("操作频繁，请等待倒计时后重试。", "Wait for the countdown before retrying.", chinese)
        } else {
            failed
        }
    } finally {
        sending.value = false
    }
}
