/*
 * Shows one sheet for both password reset and registration, chosen by kind being "reset". The
 * identifier goes to requestAuthCode, and the challenge id it returns is kept in state. Submitting
 * passes that id, the six-digit code and the password to completeAuth, then reports the identifier
 * and closes. The small read and set helpers wrap access to each MutableState.
 */
package com.milador.questu.parent.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.milador.questu.parent.data.ParentRepository

/**
 * Any kind other than "reset" gets the registration title and button label.
 */
@Composable
private fun AuthDetailsSheet(
    kind: String,
    initialIdentifier: String,
    busy: Boolean,
    repository: ParentRepository,
    action: (suspend () -> Unit) -> Unit,
    dismiss: () -> Unit,
    completed: (String) -> Unit,
) {
    val identifier = remember { mutableStateOf(initialIdentifier) }
    val code = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    // Null until a code request returns; the submit button stays disabled while it is null.
    val challenge = remember { mutableStateOf<String?>(null) }
    PageSheet(
        if (kind == "reset") tr("重置账号密码", "Reset password") else tr("注册账号", "Create account"),
        dismiss,
        tr("取消", "Cancel"),
    ) {
        // Editing the identifier clears the challenge and the code, so a code issued for the old
        // identifier cannot be submitted with the new one.
        Field(readIdentifier(identifier), { setIdentifier(identifier, it); setChallenge(challenge, null); setCode(code, "") }, tr("手机号或邮箱", "Phone or email"))
        OutlinedButton(onClick = {
            action {
                // The returned id replaces any earlier challenge, so requesting again invalidates
                // the previous one here.
                setChallenge(challenge, repository.requestAuthCode(kind, readIdentifier(identifier)))
            }
        }, enabled = !busy && readIdentifier(identifier).isNotBlank(), shape = RoundedCornerShape(14.dp)) { Text(tr("获取验证码", "Get code")) }
        // Keeps only ASCII digits, at most six of them.
        Field(readCode(code), { setCode(code, it.filter { c -> c in '0'..'9' }.take(6)) }, tr("验证码", "Verification code"))
        PasswordField(readPassword(password), { setPassword(password, it) }, tr("账号密码", "Account password"))
        PasswordField(readConfirm(confirm), { setConfirm(confirm, it) }, tr("确认密码", "Confirm password"))
        // Requires all checks at once: for example, code "12345" keeps it disabled, while code
        // "123456" with password "abcdefgh" typed twice enables it.
        Primary(
            if (kind == "reset") tr("重置密码", "Reset password") else tr("验证并注册", "Verify and register"),
            !busy && readChallenge(challenge) != null && readCode(code).length == 6 && readPassword(password).length >= 8 && readPassword(password) == readConfirm(confirm),
            {
                action {
                    // Guards the case where the challenge was cleared after the button was
                    // enabled.
                    val challengeId = readChallenge(challenge) ?: return@action
                    repository.completeAuth(kind, challengeId, readCode(code), readPassword(password))
                    // Runs only after completeAuth returns normally; if it throws, completed and
                    // dismiss are skipped.
                    completed(readIdentifier(identifier))
                    dismiss()
                }
            },
        )
    }
}

/**
 * Each read helper returns the state's current value.
 */
internal fun readIdentifier(state: MutableState<String>): String = state.value

internal fun readCode(state: MutableState<String>): String = state.value

internal fun readPassword(state: MutableState<String>): String = state.value

private fun readConfirm(state: MutableState<String>): String = state.value

internal fun readChallenge(state: MutableState<String?>): String? = state.value

private fun setIdentifier(state: MutableState<String>, value: String) { state.value = value }

private fun setCode(state: MutableState<String>, value: String) { state.value = value }

private fun setPassword(state: MutableState<String>, value: String) { state.value = value }

private fun setConfirm(state: MutableState<String>, value: String) { state.value = value }

internal fun setChallenge(state: MutableState<String?>, value: String?) { state.value = value }
