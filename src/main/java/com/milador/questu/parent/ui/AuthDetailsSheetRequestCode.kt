/*
 * Asks the repository to send a verification code to the entered identifier and stores the
 * returned challenge id in shared Compose state for the later submit step.
 */
package com.milador.questu.parent.ui

import androidx.compose.runtime.MutableState
import com.milador.questu.parent.data.ParentRepository

internal suspend fun authDetailsSheetRequestCode(
    repository: ParentRepository,
    kind: String,
    identifier: MutableState<String>,
    verificationChallengeId: MutableState<String?>,
) {
    val account = identifier.value
    // Any kind other than "reset", including an unknown one, requests a LOGIN code.
    val purpose = if (kind == "reset") "RESET_PASSWORD" else "LOGIN"
    val response = repository.requestCode(account, purpose)
    verificationChallengeId.value =
        s(response, "verificationChallengeId", s(response, "challengeId"))
}
