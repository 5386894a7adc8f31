/*
 * Draws the decorative top banner of a login screen as one stateless composable. It layers a
 * clipped gradient card, a canvas of circles that run past the edges, a two-line headline and a
 * tilted badge. Everything sits in a Box, so children paint in source order and each later one
 * covers the earlier ones. Text comes from tr with a Chinese and an English string. Every size is
 * fixed except the banner height.
 */
package com.milador.questu.parent.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milador.questu.parent.data.ParentRepository
import kotlinx.coroutines.delay

/**
 * Height is the only parameter. The badge box reaches 12dp plus 127dp, or 139dp, from the top, so
 * a height under 139dp cuts its lower part off at the clip. The lower circle is placed from
 * size.height, so it follows any height.
 */
@Composable
fun LoginBanner(height: Dp = 156.dp) {
    // The light banner: a diagonal green-to-cream gradient card with decorative circles, the
    // tagline and headline, and a badge on the right.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .questShadow(26.dp, 16.dp, 6.dp, surface = Color(0xFFF0F7EB))
            .clip(RoundedCornerShape(26.dp))
            .background(
                Brush.linearGradient(listOf(Color(0xFFE8F5E7), Color(0xFFF0F7EB), Color(0xFFFCF2E3))),
            )
            .border(1.dp, Color(0xFFDFE9D9), RoundedCornerShape(26.dp)),
    ) {
        // Two soft decorative circles for depth.
        Canvas(modifier = Modifier.fillMaxSize()) {
            // This circle is centred 75dp in from the right edge and 32dp down, with a 120dp
            // radius. It runs from 88dp above the top down to 152dp, and 45dp past the right edge.
            // The outer clip, which comes before the background in the chain, trims it to the
            // rounded card.
            drawCircle(
                color = Color(0xFFD1EAC8),
                radius = 120.dp.toPx(),
                center = Offset(size.width - 75.dp.toPx(), 32.dp.toPx()),
            )
            // Its centre sits 12dp below the bottom edge, so with an 80dp radius only a cap up to
            // 68dp high shows, running from 45dp left of the card to 115dp in.
            drawCircle(
                color = Color(0xFFF8E7BC),
                radius = 80.dp.toPx(),
                center = Offset(35.dp.toPx(), size.height + 12.dp.toPx()),
            )
        }

        // Tagline and headline; the closing words are in a brighter green.
        Column(
            modifier = Modifier.padding(start = 17.dp, top = 23.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            // The Column's spacedBy(9dp) is the only gap between this tagline and the headline
            // below.
            Text(
                tr("责任 · 自由 · 成长", "RESPONSIBILITY · FREEDOM · GROWTH"),
                fontSize = 10.sp,
                color = Color(0xFF38985D),
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.2.sp,
            )
            // This Column has no spacing of its own, so the 29sp line height alone separates the
            // two headline lines.
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Negative letter spacing tightens the 23sp headline. The two Texts that follow
                // repeat the same size, weight, spacing and line height, so all three pieces
                // match.
                Text(
                    tr("每一次努力，", "Every effort"),
                    fontSize = 23.sp,
                    fontWeight = FontWeight.Bold,
                    color = ink,
                    letterSpacing = (-0.8).sp,
                    lineHeight = 29.sp,
                )
                // The second line is split into two Texts so the closing words can take their own
                // color. Top alignment keeps both parts level because they share the same font
                // metrics.
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // The English connector keeps a trailing space before the highlighted words.
                    Text(
                        tr("都值得", "deserves "),
                        fontSize = 23.sp,
                        fontWeight = FontWeight.Bold,
                        color = ink,
                        letterSpacing = (-0.8).sp,
                        lineHeight = 29.sp,
                    )
                    Text(
                        tr("被看见。", "to be seen."),
                        fontSize = 23.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color(0xFF1B9E58),
                        letterSpacing = (-0.8).sp,
                        lineHeight = 29.sp,
                    )
                }
            }
        }

        // Badge: a tilted "report" card with a shadow, the green disc at its top-right, and
        // a small tilted tag at its bottom-right.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 12.dp, end = 10.dp)
                .size(105.dp, 127.dp),
        ) {
            // The tilted card face (paper, hairline, soft shadow).
            Column(
                modifier = Modifier
                    .offset(0.dp, 35.dp)
                    .size(90.dp, 72.dp)
                    .rotate(-7.0f)
                    .questShadow(
                        11.dp,
                        22.dp,
                        12.dp,
                        Color(0xFF486542).copy(alpha = 0.137f),
                        sheetSurface,
                    )
                    .clip(RoundedCornerShape(11.dp))
                    .background(sheetSurface)
                    .border(1.dp, Color(0xFFD9E6D6), RoundedCornerShape(11.dp))
                    .padding(horizontal = 12.dp, vertical = 9.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                // The card is rotated before its shadow, clip and border, so all of them tilt
                // together by 7 degrees counter-clockwise. Its content totals 43dp: four 5dp bars,
                // the track's 2dp pad and three 7dp gaps. That fits within 54dp, which is the 72dp
                // card less 9dp of padding at top and bottom. This first line fills the 66dp inner
                // width, which is 90dp minus 12dp on each side.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(5.dp)
                        .background(Color(0xFFE2ECDF), CircleShape),
                )
                // A fixed 40dp rather than a fraction, so this line does not scale with the card.
                Box(
                    modifier = Modifier
                        .width(40.dp)
                        .height(5.dp)
                        .background(Color(0xFFE2ECDF), CircleShape),
                )
                // At 30dp this is the shortest line, colored apart from the two above it.
                Box(
                    modifier = Modifier
                        .width(30.dp)
                        .height(5.dp)
                        .background(Color(0xFFF8DEA5), CircleShape),
                )
                // The progress bar.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 2.dp)
                        .height(5.dp)
                        .background(Color(0xFFE9F0E7), CircleShape),
                ) {
                    // Fills 65% of the track, about 43dp of 66dp, drawn over the track's own
                    // background. The track's padding comes before its height, so its 2dp gap adds
                    // to the 7dp spacing above it.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(0.65f)
                            .height(5.dp)
                            .background(sheetGreen, CircleShape),
                    )
                }
            }

            // The green disc at the badge's top-right, with its own shadow.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(3.dp, 25.dp)
                    .size(40.dp)
                    .questShadow(
                        20.dp,
                        15.dp,
                        7.dp,
                        Color(0xFF23814B).copy(alpha = 0.19f),
                        Color(0xFFECF7EA),
                    )
                    .background(Color(0xFFECF7EA), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // A 32dp disc inside the 40dp one leaves a 4dp ring of the outer fill. The outer
                // disc sits at TopEnd, offset 3dp right and 25dp down, so it spans 68dp to 108dp
                // across the 105dp badge. It therefore overhangs the badge by 3dp and covers the
                // card's right edge from 68dp to 90dp, because it is a later child.
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .background(sheetGreen, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // A 23dp white icon, centred in the 32dp disc by that Box's contentAlignment.
                    QuestIcon(
                        symbol = "checkmark",
                        size = 23.dp,
                        tint = Color.White,
                    )
                }
            }

            // A small tilted tag with a sparkle, at the badge's bottom-right.
            androidx.compose.foundation.layout.Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .offset(6.dp, (-3).dp)
                    .size(66.dp, 31.dp)
                    .rotate(5.0f)
                    .questShadow(
                        8.dp,
                        18.dp,
                        7.dp,
                        Color(0xFF466F49).copy(alpha = 0.12f),
                        Color(0xFFFFFDF5),
                    )
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFFFFDF5))
                    .border(1.dp, Color(0xFFE6E6D7), RoundedCornerShape(8.dp)),
            ) {
                // The tag sits at BottomEnd, offset 6dp right and 3dp up, so it spans 45dp to
                // 111dp across and 93dp to 124dp down. That overlaps the card's lower edge at
                // 107dp and sticks out 6dp past the badge. The Center arrangement centres the
                // sparkle, gap and bar as one group.
                Text(
                    "✦",
                    fontSize = 13.sp,
                    color = Color(0xFFD9AA42),
                    fontWeight = FontWeight.Bold,
                )
                // The 13sp glyph, this 8dp gap and the 26dp bar together stay narrower than the
                // 66dp tag, leaving margin on both sides.
                Spacer(modifier = Modifier.width(8.dp))
                // A 4dp pill drawn in the same sheetGreen as the progress fill.
                Box(
                    modifier = Modifier
                        .size(26.dp, 4.dp)
                        .background(sheetGreen, CircleShape),
                )
            }
        }
    }
}

/*
 * Renders a styled single-line text field for the login screen with its own placeholder and a
 * border that changes with focus. The caller owns the text through value and change, while focus
 * state lives only inside the composable.
 */
/**
 * The numeric flag only changes the keyboard type, not which characters are accepted.
 */
@Composable
private fun LoginInput(
    value: String,
    change: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    numeric: Boolean = false,
) {
    // Starts false and is kept across recompositions; onFocusChanged below updates it, which
    // recolours the border.
    var focus by remember { mutableStateOf(false) }
    // Numeric fields get a NumberPassword keyboard, others an Email keyboard.
    BasicTextField(
        value = value,
        onValueChange = change,
        singleLine = true,
        textStyle = TextStyle(color = ink, fontSize = 15.sp),
        keyboardOptions = KeyboardOptions(keyboardType = if (numeric) KeyboardType.NumberPassword else KeyboardType.Email),
        decorationBox = { inner ->
            Box {
                // The placeholder shows only while the value is empty, and the Box places it
                // beneath the field.
                if (value.isEmpty()) Text(placeholder, color = Color(0xFFBFC3BE), fontSize = 15.sp)
                // Invoking inner draws the editable text and cursor.
                inner()
            }
        },
        modifier = modifier
            .height(48.dp)
            .onFocusChanged { focus = it.isFocused }
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White)
            .border(1.dp, if (focus) Color(0xFF94CAA5) else border, RoundedCornerShape(14.dp))
            .padding(horizontal = 14.dp, vertical = 14.dp),
    )
}

/*
 * A masked single-line password input in the look of Field, with the label above it. An empty
 * label draws no label line, for places that show their own label.
 */
@Composable
fun PasswordField(value: String, onValueChange: (String) -> Unit, label: String) {
    var focused by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (label.isNotEmpty()) Text(label, color = fieldLabel, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            textStyle = TextStyle(color = ink, fontSize = 15.sp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .onFocusChanged { focused = it.isFocused }
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White)
                .border(1.dp, if (focused) Color(0xFF94CAA5) else border, RoundedCornerShape(14.dp))
                .padding(horizontal = 14.dp, vertical = 14.dp),
        )
    }
}

/*
 * Hosts the parent login page: one composable creates all its remembered form state and passes the
 * holders themselves down to loginPageContent, which can read and change them in place. An integer
 * state drives a countdown that drops by one each second. A non-null requestedSheet string opens
 * AuthDetailsSheet, whose submit callback writes the identifier back into the shared state. The small
 * helpers above it only read or set a state's value.
 */
internal fun readBoolean(state: MutableState<Boolean>): Boolean = state.value

internal fun readAccount(state: MutableState<String>): String = state.value

private fun readCount(state: MutableIntState): Int = state.intValue

private fun readRequestedSheet(state: MutableState<String?>): String? = state.value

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
    val passwordMode = remember { mutableStateOf(false) }
    val account = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val challenge = remember { mutableStateOf<String?>(null) }
    val resendCountdown = remember { mutableIntStateOf(0) }
    val requestedSheet = remember { mutableStateOf<String?>(null) }
    // Reading the counter during composition makes this composable recompose on each change, and
    // the value keys the effect below.
    val countdown = readCount(resendCountdown)
    // Handle cooldown countdown
    LaunchedEffect(countdown) {
        // Each decrement changes the key, so the effect restarts and waits another second.
        // Starting at 3, it ticks 3, 2, 1, 0 and then stops, because the check fails at 0. Setting
        // the counter from elsewhere cancels the pending wait and restarts from the new value.
        if (resendCountdown.intValue > 0) {
            delay(1000)
            resendCountdown.intValue -= 1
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
            passwordMode = passwordMode,
            account = account,
            challenge = challenge,
            code = code,
            requestedSheet = requestedSheet,
            password = password,
            resendCountdown = resendCountdown,
            scope = this
        )
    }

    // The sheet is shown only while requestedSheet is non-null. Dismissing or submitting clears it, so
    // the sheet leaves on the next recomposition.
    readRequestedSheet(requestedSheet)?.let { kind ->
        val authHint = readAccount(account)
        AuthDetailsSheet(
            kind = kind,
            initialIdentifier = authHint,
            busy = busy,
            repository = repository,
            action = action,
            dismiss = { requestedSheet.value = null },
            completed = { identifier ->
                account.value = identifier
                writeBoolean(passwordMode, true)
                requestedSheet.value = null
            }
        )
    }
}

/*
 * Renders the parent app's sign-in card, which has an account field, a switch between code and
 * password sign-in, and either a password field or a six-digit code field with a send button. The
 * card owns no state: every input, the mode, the pending challenge and the resend countdown live
 * in MutableState holders supplied by the caller, and it reads and writes them directly. Sending a
 * code goes through sendVerificationCode, and submitting goes through submitSignIn. Each receives
 * the holders themselves, so it can update them. Two links ask for other screens by writing
 * "reset" or "register" into requestedScreen.
 */
// Scrollable login card shown inside the login page's BoxWithConstraints; shrinks the
// top spacing and banner when the available height is small.
@Composable
private fun BoxWithConstraintsScope.LoginBoxContent(
    isBusy: Boolean,
    launch: (suspend () -> Unit) -> Unit,
    repository: ParentRepository,
    hasInvite: Boolean,
    passwordMode: MutableState<Boolean>,
    accountInput: MutableState<String>,
    pendingChallenge: MutableState<String?>,
    codeInput: MutableState<String>,
    requestedScreen: MutableState<String?>,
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
                        .questShadow(corner = 24.dp, radius = 16.dp, y = 6.dp, surface = sheetSurface)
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
                        options = listOf(tr("验证码登录", "Verification code"), tr("密码登录", "Password")),
                        selected = if (passwordMode.value) 1 else 0,
                        select = { index ->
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
                                            sendVerificationCode(launch, repository, accountInput, pendingChallenge, resendCountdown)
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
                        onClick = { submitSignIn(launch, repository, passwordMode, accountInput, passwordInput, pendingChallenge, codeInput) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(52.dp)
                            .questShadow(corner = 14.dp, radius = 12.dp, y = 5.dp, color = sheetGreen.copy(alpha = 0.17f), surface = sheetGreen),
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

@Composable
private fun loginPageContent(
    busy: Boolean,
    action: (suspend () -> Unit) -> Unit,
    repository: ParentRepository,
    hasInvite: Boolean,
    passwordMode: MutableState<Boolean>,
    account: MutableState<String>,
    challenge: MutableState<String?>,
    code: MutableState<String>,
    requestedSheet: MutableState<String?>,
    password: MutableState<String>,
    resendCountdown: MutableIntState,
    scope: BoxWithConstraintsScope,
) {
    scope.LoginBoxContent(
        isBusy = busy,
        launch = action,
        repository = repository,
        hasInvite = hasInvite,
        passwordMode = passwordMode,
        accountInput = account,
        pendingChallenge = challenge,
        codeInput = code,
        requestedScreen = requestedSheet,
        passwordInput = password,
        resendCountdown = resendCountdown,
    )
}

// Launches the code request; loginPageRequestCode sets the challenge and starts the cooldown.
private fun sendVerificationCode(
    launch: (suspend () -> Unit) -> Unit,
    repository: ParentRepository,
    account: MutableState<String>,
    challenge: MutableState<String?>,
    countdown: MutableIntState,
) {
    launch { loginPageRequestCode(repository, account, challenge, countdown) }
}

// Launches the password or code sign-in through loginPageSubmit.
private fun submitSignIn(
    launch: (suspend () -> Unit) -> Unit,
    repository: ParentRepository,
    passwordMode: MutableState<Boolean>,
    account: MutableState<String>,
    password: MutableState<String>,
    challenge: MutableState<String?>,
    code: MutableState<String>,
) {
    launch { loginPageSubmit(repository, passwordMode, account, password, challenge, code) }
}

/*
 * Shows one sheet for both password reset and registration, chosen by kind being "reset". The
 * identifier goes to requestAuthCode, and the challenge id it returns is kept in state. Submitting
 * passes that id, the six-digit code and the password to completeAuth, then reports the identifier
 * and closes. The small read and set helpers wrap access to each MutableState.
 */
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
