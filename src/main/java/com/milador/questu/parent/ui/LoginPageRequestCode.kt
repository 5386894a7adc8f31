/*
 * Requests a login code for the current identifier, stores the challenge id for loginPageSubmit,
 * and starts a resend cooldown.
 */
package com.milador.questu.parent.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.milador.questu.parent.data.ParentRepository

internal suspend fun loginPageRequestCode(
    repository: ParentRepository,
    identifier: MutableState<String>,
    verificationChallengeId: MutableState<String?>,
    cooldown: MutableIntState,
) {
    val response = repository.requestCode(identifier.value)
    verificationChallengeId.value =
        s(response, "verificationChallengeId", s(response, "challengeId"))
    // Runs only after the request returns, so a failed request starts no cooldown.
    cooldown.intValue = 60
}
