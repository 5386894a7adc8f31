/*
 * Completes the auth sheet by sending the stored challenge id, the typed code and the password to
 * the repository, then hands control back to the caller.
 */
package com.milador.questu.parent.ui

import androidx.compose.runtime.MutableState
import com.milador.questu.parent.data.ParentRepository

internal suspend fun authDetailsSheetSubmit(
    kind: String,
    repository: ParentRepository,
    onCompleted: (String) -> Unit,
    onDismiss: () -> Unit,
    verificationChallengeId: MutableState<String?>,
    code: MutableState<String>,
    password: MutableState<String>,
    identifier: MutableState<String>,
) {
    // A reset calls onCompleted with the identifier, while every other kind calls loginCode and
    // only dismisses. Both paths need an earlier code request, since a null challenge id throws at
    // !!.
    if (kind == "reset") {
        repository.resetPassword(
            verificationChallengeId.value!!,
            code.value,
            password.value,
        )
        onCompleted(identifier.value)
    } else {
        repository.loginCode(
            verificationChallengeId.value!!,
            code.value,
            password.value,
        )
        onDismiss()
    }
}
