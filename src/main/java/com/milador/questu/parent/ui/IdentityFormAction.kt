/*
 * Runs one step of an identity bind or replacement flow per call and keeps progress in Compose
 * state between calls. Binding goes from stage 0 straight to stage 2. Replacement also passes
 * through stage 1 to confirm the current identity. Ids stored at one stage are read with !! at the
 * next, so the steps must run in order.
 */
package com.milador.questu.parent.ui

import androidx.compose.runtime.MutableState
import com.milador.questu.parent.data.ParentRepository

// Advances the identity form one stage: request/start (0), confirm current identity (1), complete (2).
internal suspend fun identityFormAction(
    replacement: Boolean,
    repository: ParentRepository,
    channel: String,
    dismiss: () -> Unit,
    stage: MutableState<Int>,
    operationId: MutableState<String?>,
    challengeId: MutableState<String?>,
    identifier: MutableState<String>,
    currentCode: MutableState<String>,
    replacementChallenge: MutableState<String?>,
    newCode: MutableState<String>,
) {
    when (stage.value) {
        // Binding skips stage 1 because there is no current identity to confirm.
        0 -> if (replacement) {
            val response = repository.startIdentityReplacement(channel)
            operationId.value = response.s("authIdentityChangeOperationId")
            challengeId.value = response.s("verificationChallengeId")
            stage.value = 1
        } else {
            val response = repository.requestIdentityBind(identifier.value)
            challengeId.value = response.s("verificationChallengeId")
            stage.value = 2
        }

        1 -> {
            val response = repository.requestIdentityReplacement(
                operationId.value!!,
                channel,
                challengeId.value!!,
                currentCode.value,
                identifier.value,
            )
            // This is stored apart from challengeId so the first challenge is not overwritten, and
            // replacement's final stage completes against this one.
            replacementChallenge.value = response.s("verificationChallengeId")
            stage.value = 2
        }

        else -> if (replacement) {
            repository.completeIdentityReplacement(
                operationId.value!!,
                replacementChallenge.value!!,
                newCode.value,
            )
            // This is reached only if completion returns normally; a thrown error leaves stage at
            // 2 so the same step can be retried.
            dismiss()
        } else {
            repository.completeIdentityBind(challengeId.value!!, newCode.value)
            dismiss()
        }
    }
}
