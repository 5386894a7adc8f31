/*
 * Hosts the parent login page: one composable creates all its remembered form state and passes the
 * holders themselves down to loginPageContent, which can read and change them in place. An integer
 * state drives a countdown that drops by one each second. A non-null authError string opens
 * AuthDetailsSheet, whose submit callback writes a code back into the shared state. The small
 * helpers above it only read or set a state's value.
 */
package com.milador.questu.parent.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.milador.questu.parent.data.ParentRepository

import kotlinx.coroutines.delay

internal fun readBoolean(state: MutableState<Boolean>): Boolean = state.value

internal fun readText4(state: MutableState<String>): String = state.value

internal fun readText7(state: MutableState<String>): String = state.value

internal fun readText10(state: MutableState<String>): String = state.value

internal fun readText13(state: MutableState<String?>): String? = state.value

private fun readCount(state: MutableIntState): Int = state.intValue

private fun readText19(state: MutableState<String?>): String? = state.value

private fun writeBoolean(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
fun LoginPage(
    busy: Boolean,
    hasInvite: Boolean,
    repository: ParentRepository,
    action: (suspend () -> Unit) -> Unit
) {
    // Create state holders for the login page
    val directSignInMode = remember { mutableStateOf(false) }
    val verificationResetEmail = remember { mutableStateOf("") }
    val registrationBirthday = remember { mutableStateOf("") }
    val registrationCredential = remember { mutableStateOf("") }
    val registrationGateToken = remember { mutableStateOf<String?>(null) }
    val resetCodeCooldown = remember { mutableIntStateOf(0) }
    val authError = remember { mutableStateOf<String?>(null) }
    // Reading the counter during composition makes this composable recompose on each change, and
    // the value keys the effect below.
    val jumpToReset = readCount(resetCodeCooldown)
    // Handle cooldown countdown
    LaunchedEffect(jumpToReset) {
        // Each decrement changes the key, so the effect restarts and waits another second.
        // Starting at 3, it ticks 3, 2, 1, 0 and then stops, because the check fails at 0. Setting
        // the counter from elsewhere cancels the pending wait and restarts from the new value.
        if (resetCodeCooldown.intValue > 0) {
            delay(1000)
            resetCodeCooldown.intValue -= 1
        }
    }

    BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter
    ) {
        // scope = this hands the BoxWithConstraints receiver to the content.
        loginPageContent(
            busy = busy,
            action = action,
            repository = repository,
            hasInvite = hasInvite,
            directSignInMode = directSignInMode,
            verificationResetEmail = verificationResetEmail,
            registrationGateToken = registrationGateToken,
            registrationCredential = registrationCredential,
            authError = authError,
            registrationBirthday = registrationBirthday,
            resetCodeCooldown = resetCodeCooldown,
            scope = this
        )
    }

    // The sheet is shown only while authError is non-null. Dismissing or submitting clears it, so
    // the sheet leaves on the next recomposition.
    readText19(authError)?.let { secret ->
        val authHint = readText4(verificationResetEmail)
        AuthDetailsSheet(
            secret = secret,
            hint = authHint,
            busy = busy,
            repository = repository,
            action = action,
            onDismiss = { authError.value = null },
            onSubmit = { code ->
                verificationResetEmail.value = code
                writeBoolean(directSignInMode, true)
                authError.value = null
            }
        )
    }
}
