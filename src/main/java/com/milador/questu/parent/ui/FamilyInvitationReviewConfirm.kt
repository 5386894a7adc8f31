/*
 * Submits an invitation acceptance and applies the outcome only if the review still holds the same
 * identity object captured beforehand. Success calls joined, and a failure stores the repository's
 * message. Cancellation is rethrown, though finally still runs.
 */
package com.milador.questu.parent.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.milador.questu.parent.data.ParentRepository
import java.util.concurrent.CancellationException

internal suspend fun familyInvitationReviewConfirm(
    accept: suspend (String) -> Unit,
    input: String,
    identity: Any?,
    joined: () -> Unit,
    repository: ParentRepository,
    currentIdentity: State<Any?>,
    failure: MutableState<String>,
    submitting: MutableState<Boolean>,
) {
    // Results only apply while the review still shows the same invitation.
    try {
        accept(input)
        if (currentIdentity.value === identity) joined()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        if (currentIdentity.value === identity) {
            failure.value = repository.message(error)
        }
    } finally {
        // Clearing submitting only for a matching identity leaves a newer review's state
        // untouched.
        if (currentIdentity.value === identity) {
            submitting.value = false
        }
    }
}
