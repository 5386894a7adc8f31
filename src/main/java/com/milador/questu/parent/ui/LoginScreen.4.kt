/*
 * Renders the parent app's sign-in card, which has an account field, a switch between code and
 * password sign-in, and either a password field or a six-digit code field with a send button. The
 * card owns no state: every input, the mode, the pending challenge and the resend countdown live
 * in MutableState holders supplied by the caller, and it reads and writes them directly. Sending a
 * code goes through sendVerificationCode, and submitting goes through submitSignIn. Each receives
 * the holders themselves, so it can update them. Two links ask for other screens by writing
 * "reset" or "register" into requestedScreen.
 */
package com.milador.questu.parent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.milador.questu.parent.data.ParentRepository

// Scrollable login card shown inside the login page's BoxWithConstraints; shrinks the
// top spacing and banner when the available height is small.
@Composable
private fun BoxWithConstraintsScope.LoginBoxContent(
    isBusy: Boolean,
    onSignedIn: (String) -> Unit,
    repository: ParentRepository,
    hasInvite: Boolean,
    passwordMode: MutableState<Boolean>,
    accountInput: MutableState<String>,
    pendingChallenge: MutableState<String?>,
    codeInput: MutableState<String>,
    requestedScreen: MutableState<String>,
    passwordInput: MutableState<String>,
    resendCountdown: MutableIntState,
) {
            // maxHeight comes from the enclosing BoxWithConstraintsScope. On a 640dp-tall window
            // compact is true, so the top spacer drops from 44dp to 20dp and the banner from 156dp
            // to 132dp, which frees 48dp for the card.
            val compact = maxHeight < 720.dp
            // widthIn caps the sheet at 480dp on wide screens, while fillMaxSize still fills the
            // height. The vertical scroll keeps the button reachable when imePadding adds the
            // keyboard inset or the window is shorter than the content.
            Column(
                modifier = Modifier
                    .widthIn(max = 480.dp)
                    .fillMaxSize()
                    .background(sheetBackground)
                    .verticalScroll(rememberScrollState())
                    .imePadding()
                    .padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Spacer(Modifier.height(if (compact) 20.dp else 44.dp))
                LoginBanner(if (compact) 132.dp else 156.dp)
                Spacer(Modifier.height(16.dp))
                // The minimum height of 410dp stops the card from collapsing when the mode
                // changes, because the two modes show rows of different heights. questShadow comes
                // before clip in the chain, so it is not cut to the rounded shape that clip and
                // border then apply.
                Column(
                    verticalArrangement = Arrangement.spacedBy(0.dp),
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 410.dp)
                        .questShadow(radius = 24.dp, offsetY = 16.dp, elevation = 6.dp, spotColor = sheetSurface)
                        .clip(RoundedCornerShape(24.dp))
                        .background(sheetSurface)
                        .border(1.dp, Color(0xFFECF0E7), RoundedCornerShape(24.dp))
                        .padding(start = 18.dp, top = 21.dp, end = 18.dp, bottom = 16.dp)
                ) {
                    Text(
                        tr("账号登录", "Account sign in"),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        color = ink
                    )
                    Spacer(Modifier.height(14.dp))
                    // Index 0 means code sign-in and index 1 means password sign-in, and
                    // passwordMode is the only record of the choice. Switching modes leaves the
                    // account, password and code values untouched, so the user can toggle back
                    // without retyping.
                    Segmented(
                        items = listOf(tr("验证码登录", "Verification code"), tr("密码登录", "Password")),
                        selectedIndex = if (passwordMode.value) 1 else 0,
                        onClick = { index ->
                            passwordMode.value = index == 1
                        }
                    )
                    Spacer(Modifier.height(14.dp))
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                        Text(
                            tr("手机号或邮箱", "Phone or email"),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            color = fieldLabel
                        )
                        // The onValueChange lambda below does more than store the text, because a
                        // pending challenge belongs to the account it was requested for.
                        LoginInput(
                            accountInput.value,
                            {
                                accountInput.value = it
                                // Clearing the challenge and the code means a code sent to the
                                // previous account can never be submitted with the edited one. In
                                // code mode this also turns loginEnabled false until a new code is
                                // requested. resendCountdown is not reset, so a running wait still
                                // applies after the edit.
                                pendingChallenge.value = null
                                codeInput.value = ""
                            },
                            tr("请输入手机号或邮箱", "Enter phone or email"),
                            Modifier.fillMaxWidth()
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 23.dp)
                        ) {
                            Text(
                                if (passwordMode.value) tr("账号密码", "Account password") else tr("验证码", "Verification code"),
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                                color = fieldLabel
                            )
                            // The forgot-password link only appears in password mode. It just sets
                            // requestedScreen, so whatever observes that holder performs the
                            // navigation.
                            if (passwordMode.value) {
                                Text(
                                    tr("忘记密码？", "Forgot password?"),
                                    modifier = Modifier.clickable { requestedScreen.value = "reset" },
                                    fontSize = 13.sp,
                                    color = Color(0xFF188B51)
                                )
                            }
                        }
                        if (passwordMode.value) {
                            PasswordField(passwordInput.value, { passwordInput.value = it }, "")
                        } else {
                            // All three conditions must hold for the send button to work. For
                            // example, with an account typed and not busy but resendCountdown at
                            // 37, the box stays unclickable and shows "37s" until the count
                            // reaches 0.
                            val codeRequestEnabled = !isBusy && accountInput.value.isNotBlank() && resendCountdown.intValue == 0
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(7.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // The code field filters its input before storing it. Pasting
                                // "12a3-4567" keeps only the digits "1234567", and take(6) trims
                                // that to "123456", so the stored code never holds a non-digit or
                                // more than six characters.
                                LoginInput(
                                    codeInput.value,
                                    { value -> codeInput.value = value.filter { it in '0'..'9' }.take(6) },
                                    tr("6 位数字", "6-digit code"),
                                    Modifier.weight(1f),
                                    true
                                )
                                // clip runs before background and border so both follow the 14dp
                                // rounded corners. Setting the clickable's enabled flag is what
                                // blocks repeat requests; the box keeps the same colours either
                                // way.
                                Box(
                                    Modifier
                                        .width(117.dp)
                                        .height(52.dp)
                                        .clip(RoundedCornerShape(14.dp))
                                        .background(Color.White)
                                        .border(1.dp, Color(0xFFBEDBC7), RoundedCornerShape(14.dp))
                                        .clickable(enabled = codeRequestEnabled) {
                                            // This passes the state holders rather than their
                                            // current values, so the request can set
                                            // pendingChallenge and resendCountdown once it is
                                            // made.
                                            sendVerificationCode(onSignedIn, repository, accountInput, pendingChallenge, resendCountdown)
                                        },
                                    contentAlignment = Alignment.Center
                                ) {
                                    // The label switches to the remaining seconds while
                                    // resendCountdown is above zero and goes back to the send text
                                    // at zero.
                                    Text(
                                        if (resendCountdown.intValue > 0) "${resendCountdown.intValue}s" else tr("获取验证码", "Send code"),
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.Bold,
                                        color = Color(0xFF188B51)
                                    )
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(24.dp))
                    // In password mode the button needs only a non-blank account and password, and
                    // the challenge is ignored. In code mode it also needs a challenge from a sent
                    // code and exactly six digits. For example, an account, a challenge and
                    // "12345" keep it disabled, and a sixth digit enables it. isBusy disables it
                    // in both modes.
                    val loginEnabled = !isBusy && accountInput.value.isNotBlank() && (if (passwordMode.value) passwordInput.value.isNotBlank() else pendingChallenge.value != null && codeInput.value.length == 6)
                    // submitSignIn receives passwordMode along with both inputs and the challenge,
                    // so the choice between password and code sign-in is made inside it at click
                    // time.
                    Button(
                        onClick = { submitSignIn(onSignedIn, repository, passwordMode, accountInput, passwordInput, pendingChallenge, codeInput) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(52.dp)
                            .questShadow(radius = 14.dp, offsetY = 12.dp, elevation = 5.dp, containerColor = sheetGreen.copy(alpha = 0.17f), spotColor = sheetGreen),
                        enabled = loginEnabled,
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = sheetGreen,
                            disabledContainerColor = Color(0xFFD9F0E2),
                            disabledContentColor = Color(0xFF79B596)
                        )
                    ) {
                        // The code-mode label names registration too, because a first code sign-in
                        // creates the account, as the hint below the button states.
                        Text(
                            if (passwordMode.value) tr("登录", "Sign in") else tr("登录 / 自动注册", "Sign in / Register"),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                    // The register link is offered only in password mode. Code mode shows the
                    // auto-registration hint in its place, since that path needs no separate
                    // sign-up.
                    if (passwordMode.value) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.Top
                        ) {
                            Text(
                                tr("还没有账号？", "New here? "),
                                fontSize = 13.sp,
                                color = fieldLabel
                            )
                            Text(
                                tr("注册账号", "Create account"),
                                modifier = Modifier.clickable { requestedScreen.value = "register" },
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                                color = Color(0xFF188B51)
                            )
                        }
                    } else {
                        Text(
                            tr("首次验证码登录将自动注册", "First-time code sign-in creates an account"),
                            fontSize = 13.sp,
                            color = fieldLabel
                        )
                    }
                    // hasInvite only adds this hint; nothing else on the card changes when an
                    // invitation is pending.
                    if (hasInvite) {
                        Text(
                            tr("登录后继续查看家庭邀请。", "Sign in to continue your family invitation."),
                            fontSize = 12.sp,
                            color = fieldLabel
                        )
                    }
                }
                Spacer(Modifier.height(16.dp))
                // The context is read here during composition because CompositionLocal values
                // cannot be read inside the non-composable click lambdas below, which capture it
                // instead.
                val context = LocalContext.current
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    // Both footer links pass fixed addresses to openExternalUrl with the captured
                    // context and do not depend on any of the card's state.
                    Text(
                        tr("隐私政策", "Privacy"),
                        modifier = Modifier.clickable { openExternalUrl(context, "https://www.parentapp.example/privacy") },
                        fontSize = 12.sp,
                        color = fieldLabel
                    )
                    Text(" · ", fontSize = 12.sp, color = fieldLabel)
                    Text(
                        tr("用户协议", "Terms"),
                        modifier = Modifier.clickable { openExternalUrl(context, "https://www.parentapp.example/terms") },
                        fontSize = 12.sp,
                        color = fieldLabel
                    )
                }
            }
}
