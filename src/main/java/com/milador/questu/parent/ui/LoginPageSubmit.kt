/*
 * Signs in by password or by the code requested earlier, depending on the page mode, then clears
 * the secret fields.
 */
package com.milador.questu.parent.ui

import androidx.compose.runtime.MutableState
import com.milador.questu.parent.data.ParentRepository

internal suspend fun loginPageSubmit(
    repository: ParentRepository,
    passwordMode: MutableState<Boolean>,
    identifier: MutableState<String>,
    password: MutableState<String>,
    verificationChallengeId: MutableState<String?>,
    code: MutableState<String>,
) {
    if (passwordMode.value) {
        repository.loginPassword(identifier.value, password.value)
    } else {
        // Code mode needs loginPageRequestCode to have run first, because a null challenge id
        // throws here.
        repository.loginCode(
            verificationChallengeId.value!!,
            code.value,
        )
    }
    // The fields are cleared only on success: if a login call throws, these lines are skipped and
    // the input stays.
    password.value = ""
    code.value = ""
}
