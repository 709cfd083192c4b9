/*
 * Draws the sign-in screen and an account login and sign-up dialog, both driven by a MainViewModel
 * whose flows (auth session, auth check, auth error) are collected as Compose state.
 * LoginScreen shows a centred spinner while an existing session is being re-checked.
 * Otherwise it shows a scrollable page with branding, an error banner, a Google sign-in button and
 * text links. The account link opens IdLoginAndSignUpDialog, which switches between a plain login
 * and a two-step sign-up: first a POST asks the auth server to text a code to the phone, then,
 * once the code is entered, register is called. Every successful path ends in the caller's
 * onLoginSuccess, reached through the view model or through the dialog's onSuccess.
 */
package com.example.autocallbackapp.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.autocallbackapp.R
import com.example.autocallbackapp.ui.theme.HubOem
import com.example.autocallbackapp.data.authServerUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// ==========================================
// 컴포저블: LoginScreen
// ==========================================
@Composable
fun LoginScreen(
    viewModel: MainViewModel,
    onLoginSuccess: () -> Unit
) {
    // The context is captured during composition so the click lambdas below can pass it to the
    // view model and to the terms and privacy link handlers.
    val context = LocalContext.current
    // Coroutines launched from clicks run in this scope, so they are cancelled when LoginScreen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // collectAsState makes each recomposition read the latest value of the view model's flows, so
    // the spinner, the banner and the button react without any manual refresh.
    val authSession by viewModel.authSession.collectAsState()
    val isCheckingAuth by viewModel.isCheckingAuth.collectAsState()
    val authError by viewModel.authError.collectAsState()

    // isSubmitting covers only the Google button's coroutine. It lives in remember, so it survives
    // recomposition but not a configuration change.
    val isSubmittingState = remember { mutableStateOf(false) }
    var isSubmitting by isSubmittingState
    // localError holds signInWithGoogle's error or the message of an exception it throws. It takes
    // priority over the view model's authError in the banner.
    val localErrorState = remember { mutableStateOf<String?>(null) }
    var localError by localErrorState
    // This flag controls IdLoginAndSignUpDialog: the account text link sets it,
    // and dismissing the dialog or succeeding in it clears it.
    var showIdLoginDialog by remember { mutableStateOf(false) }

    // The Box stacks the page and the optional dialog. The status and navigation bar paddings keep
    // the content out from under the system bars while the gradient still fills the whole screen.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(HubOem.CanvasTop, HubOem.CanvasBg, HubOem.CanvasBottom)
                )
            )
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentAlignment = Alignment.TopStart
    ) {
        // The full-screen spinner needs both flags. If isCheckingAuth is true but isLoggedIn is
        // false, the form is shown instead, with its button disabled and showing a small spinner,
        // because canClick is then false.
        if (isCheckingAuth && authSession.isLoggedIn) {
            Column(
                modifier = Modifier.align(Alignment.Center),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator(color = HubOem.Blue, strokeWidth = 2.5.dp)
                Text("로그인 확인 중...", color = HubOem.TextSecondary, fontSize = 13.sp)
            }
        } else {
            // verticalScroll lets the branding and the call-to-action both be reached on short
            // screens or with large font scales.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 28.dp, vertical = 28.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // ── 상단: 로고 + 마케팅 포인트 ──
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 56.dp, bottom = 32.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The 78dp circle is clipped, filled white and bordered. The launcher image
                    // uses the same size, so it fills the circle and the clip trims its corners.
                    Box(
                        modifier = Modifier
                            .size(78.dp)
                            .clip(CircleShape)
                            .background(Color.White)
                            .border(1.5.dp, HubOem.Border, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Image(
                            painter = painterResource(id = R.drawable.ic_launcher_foreground),
                            contentDescription = "내폰S 로고",
                            modifier = Modifier.size(78.dp)
                        )
                    }

                    // The fixed spacers set the vertical rhythm of the header: 22dp below the
                    // logo, 8dp below the title and 18dp above the pills.
                    Spacer(Modifier.height(22.dp))

                    Text(
                        text = "내폰S",
                        color = HubOem.TextPrimary,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 3.sp
                    )
                    Spacer(Modifier.height(8.dp))
                    // The subtitle is centred because it may wrap onto two lines on narrow
                    // screens.
                    Text(
                        text = "내가 편하려고 만든 SMS 콜백 · PC 웹 실시간 연동",
                        color = HubOem.TextSecondary,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center
                    )

                    Spacer(Modifier.height(18.dp))

                    // 로그인 전 설득 핵심 포인트 小 카드
                    Row(
                        modifier = Modifier,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The three pills sit in a plain Row with no wrapping, so they always stay
                        // on one line whatever the width.
                        FeatureMiniPill("무료 20건 지급")
                        FeatureMiniPill("상황별 자동문자")
                        FeatureMiniPill("PC 웹 연동")
                    }
                }

                // ── 하단: 구글 로그인 CTA ──
                Column(
                    modifier = Modifier
                        .widthIn(max = 380.dp)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The local exception message wins over the view model error. For example, if
                    // localError is null and authError is "x", the banner shows "x".
                    val message = localError ?: authError
                    // isNullOrBlank hides the banner for a null or whitespace-only message. An
                    // exception whose message is null sets localError to null, so the banner falls
                    // back to authError.
                    if (!message.isNullOrBlank()) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(HubOem.ButtonShape)
                                .background(HubOem.Red.copy(alpha = 0.14f))
                                .border(1.dp, HubOem.Red.copy(alpha = 0.45f), HubOem.ButtonShape)
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            Text(
                                text = message,
                                modifier = Modifier.fillMaxWidth(),
                                color = HubOem.Red,
                                fontSize = 12.5.sp,
                                textAlign = TextAlign.Center
                            )
                        }
                    }

                    // The button is disabled while its own coroutine runs and while the view model
                    // checks the session, which blocks double taps that would start overlapping
                    // sign-ins.
                    val canClick = !isSubmitting && !isCheckingAuth
                    Button(
                        onClick = {
                            scope.launch {
                                // The flag is set before the suspend call, so the next frame
                                // already shows the disabled button with its spinner.
                                isSubmitting = true
                                // Only the local error is cleared here. A stale authError can stay
                                // visible until the view model replaces or clears it.
                                localError = null
                                try {
                                    // Navigation is left to the view model: it receives
                                    // onLoginSuccess and decides when to call it, so this lambda
                                    // does nothing after the call returns.
                                    signInWithGoogle(viewModel, context, onLoginSuccess, isSubmittingState, localErrorState)
                                } catch (e: Exception) {
                                    // Any exception that escapes signInWithGoogle becomes the
                                    // banner text. A null message leaves the banner showing
                                    // authError, or nothing.
                                    localError = e.message
                                } finally {
                                    // finally resets the flag on success, on failure and on
                                    // cancellation, so the button cannot stay stuck in its loading
                                    // state.
                                    isSubmitting = false
                                }
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(52.dp),
                        enabled = canClick,
                        shape = HubOem.ButtonShape,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.White,
                            contentColor = HubOem.TextPrimary,
                            disabledContainerColor = HubOem.Track,
                            disabledContentColor = HubOem.TextMuted
                        ),
                        border = BorderStroke(1.dp, Color(0xFFCBD5E1))
                    ) {
                        // This repeats the canClick condition, so the content swaps to a spinner
                        // exactly when clicks are blocked.
                        if (!isSubmitting && !isCheckingAuth) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                GoogleLogoBadge(size = 18.dp)
                                Text(
                                    text = "Google 계정으로 시작",
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        } else {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                color = HubOem.Blue,
                                strokeWidth = 2.dp
                            )
                        }
                    }

                    // The hint under the button repeats the free-credit promise shown in the pills
                    // above.
                    Text(
                        text = "처음 가입하면 무료 체험 문자 20건이 즉시 지급됩니다.",
                        color = HubOem.TextSecondary,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center
                    )

                    // The small spacer separates the main button group from the secondary links
                    // below it.
                    Spacer(Modifier.height(6.dp))

                    // 아이디 로그인 / 가입 텍스트 링크
                    Text(
                        text = "아이디로 로그인 / 가입",
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .clickable {
                                // Both error sources are cleared before the dialog opens, so an
                                // old sign-in error does not linger behind it.
                                localError = null
                                viewModel.clearAuthError()
                                showIdLoginDialog = true
                            }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        color = HubOem.TextMuted,
                        fontSize = 12.sp,
                        textDecoration = TextDecoration.Underline
                    )

                    // 약관 및 개인정보처리방침 링크
                    Spacer(Modifier.height(4.dp))
                    // The legal links hand the context to openTerms and openPrivacy. Clipping
                    // before clickable keeps the ripple inside each link's rounded bounds.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "서비스 이용약관",
                            modifier = Modifier
                                .clip(RoundedCornerShape(4.dp))
                                .clickable { openTerms(context) }
                                .padding(horizontal = 4.dp, vertical = 2.dp),
                            color = HubOem.BlueText,
                            fontSize = 11.5.sp,
                            textDecoration = TextDecoration.Underline
                        )
                        Text(
                            text = "·",
                            color = HubOem.TextMuted,
                            fontSize = 11.5.sp
                        )
                        Text(
                            text = "개인정보처리방침",
                            modifier = Modifier
                                .clip(RoundedCornerShape(4.dp))
                                .clickable { openPrivacy(context) }
                                .padding(horizontal = 4.dp, vertical = 2.dp),
                            color = HubOem.BlueText,
                            fontSize = 11.5.sp,
                            textDecoration = TextDecoration.Underline
                        )
                    }

                    // The version label is drawn with a faded muted colour, so it reads as the
                    // least important text on the page.
                    Text(
                        text = "내폰S v2.1.0",
                        color = HubOem.TextMuted.copy(alpha = 0.65f),
                        fontSize = 11.sp
                    )
                }
            }
        }

        // The dialog sits outside the if/else, so it can appear over either branch. Removing it
        // from composition discards all of its remembered input.
        if (showIdLoginDialog) {
            // usernameInitial only seeds the username field. remember keeps the first value, so
            // later session changes do not overwrite what the user typed. onSuccess closes the
            // dialog before calling onLoginSuccess.
            IdLoginAndSignUpDialog(
                viewModel = viewModel,
                usernameInitial = authSession.username,
                onDismiss = { showIdLoginDialog = false },
                onSuccess = {
                    showIdLoginDialog = false
                    onLoginSuccess()
                }
            )
        }
    }
}

// ── 아이디 로그인 / 가입 팝업 (텍스트 링크 클릭 시 호출) ──
@Composable
private fun IdLoginAndSignUpDialog(
    viewModel: MainViewModel,
    usernameInitial: String,
    onDismiss: () -> Unit,
    onSuccess: () -> Unit
) {
    // The dialog's state is created fresh every time it enters composition, so each opening starts
    // in login mode with empty password and phone fields.
    var isLoginMode by remember { mutableStateOf(true) }
    var username by remember { mutableStateOf(usernameInitial) }
    var password by remember { mutableStateOf("") }
    var passwordConfirm by remember { mutableStateOf("") }
    var phoneNumber by remember { mutableStateOf("") }
    var smsCode by remember { mutableStateOf("") }
    // showPw and showPwc toggle masking separately for the password field and the confirmation
    // field.
    var showPw by remember { mutableStateOf(false) }
    var showPwc by remember { mutableStateOf(false) }

    // smsSent moves sign-up from step one (send the code) to step two (register). Only the mode
    // toggle resets it.
    var smsSent by remember { mutableStateOf(false) }
    // smsLoading tracks only the send-sms request. Together with the view model's loginLoading, it
    // disables the confirm button.
    var smsLoading by remember { mutableStateOf(false) }
    // smsError collects client-side validation messages and send-sms failures. Login and
    // registration results are handled by the view model instead.
    var smsError by remember { mutableStateOf<String?>(null) }

    val loginLoading by viewModel.isCheckingAuth.collectAsState()
    // Login and registration failures arrive through the view model's authError.
    val authError by viewModel.authError.collectAsState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // onDismissRequest fires on an outside tap or on back, and both close the dialog through
    // onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = if (isLoginMode) "우리집폰 계정 로그인" else "우리집폰 계정 가입",
                color = HubOem.TextPrimary,
                fontWeight = FontWeight.Bold,
                fontSize = 17.sp
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The helper text changes with the mode and tells a new user that the free credit
                // follows SMS verification.
                Text(
                    text = if (isLoginMode) {
                        "아이디가 있다면 로그인하세요."
                    } else {
                        "신규 가입 준비: 아이디와 비밀번호 설정 후 휴대폰 SMS 인증을 통해\n무료 문자 20건 지급을 시작합니다."
                    },
                    color = HubOem.TextSecondary,
                    fontSize = 13.sp
                )

                // The username is passed on exactly as typed: no trimming or filtering happens
                // here.
                OutlinedTextField(
                    value = username,
                    onValueChange = { username = it },
                    label = { Text("아이디") },
                    singleLine = true,
                    shape = HubOem.ButtonShape,
                    modifier = Modifier.fillMaxWidth(),
                    colors = CampaignTextFieldColors
                )

                // The masking toggle lives in the trailing icon slot and flips showPw.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("비밀번호 (8자 이상)") },
                    singleLine = true,
                    visualTransformation = if (showPw) VisualTransformation.None else PasswordVisualTransformation(),
                    trailingIcon = {
                        TextButton(onClick = { showPw = !showPw }) { Text(if (showPw) "숨김" else "보기", color = HubOem.TextMuted, fontSize = 12.sp) }
                    },
                    shape = HubOem.ButtonShape,
                    modifier = Modifier.fillMaxWidth(),
                    colors = CampaignTextFieldColors
                )

                // The sign-up-only fields are hidden in login mode. Their values stay in state
                // across mode switches, because the toggle does not reset them.
                if (!isLoginMode) {
                    OutlinedTextField(
                        value = passwordConfirm,
                        onValueChange = { passwordConfirm = it },
                        label = { Text("비밀번호 확인") },
                        singleLine = true,
                        visualTransformation = if (showPwc) VisualTransformation.None else PasswordVisualTransformation(),
                        trailingIcon = {
                            TextButton(onClick = { showPwc = !showPwc }) { Text(if (showPwc) "숨김" else "보기", color = HubOem.TextMuted, fontSize = 12.sp) }
                        },
                        shape = HubOem.ButtonShape,
                        modifier = Modifier.fillMaxWidth(),
                        colors = CampaignTextFieldColors
                    )

                    // Input is reduced to digits and capped at 11. For example, typing
                    // 010-1234-5678 gives 01012345678.
                    OutlinedTextField(
                        value = phoneNumber,
                        onValueChange = { phoneNumber = it.filter { ch -> ch.isDigit() }.take(11) },
                        label = { Text("본인 인증할 휴대폰 번호") },
                        singleLine = true,
                        shape = HubOem.ButtonShape,
                        modifier = Modifier.fillMaxWidth(),
                        colors = CampaignTextFieldColors
                    )

                    // The code field appears only after the server has answered ok to the send-sms
                    // request.
                    if (smsSent) {
                        // The code keeps only digits, capped at 6, so pasted text with spaces or
                        // dashes is cleaned.
                        OutlinedTextField(
                            value = smsCode,
                            onValueChange = { smsCode = it.filter { ch -> ch.isDigit() }.take(6) },
                            label = { Text("SMS 인증번호 6자 입력") },
                            singleLine = true,
                            shape = HubOem.ButtonShape,
                            modifier = Modifier.fillMaxWidth(),
                            colors = CampaignTextFieldColors
                        )
                        // The orange notice explains why phone verification is needed before
                        // sign-up can finish.
                        Text(
                            text = "해당 휴대폰으로 발송된 문자 인증번호를 입력해주세요.\n연동된 문자발송 단말기를 폰이 아닌 제웹에서 사용 및 보안을 위해 본인 인증이 필요합니다.",
                            color = HubOem.Amber,
                            fontSize = 11.5.sp
                        )
                    }
                }

                // The value is read through !! after the null check, because a delegated var
                // cannot be smart-cast.
                if (smsError != null) {
                    Text(text = smsError!!, color = HubOem.Red, fontSize = 12.sp)
                } else if (authError != null) {
                    Text(text = authError!!, color = HubOem.Red, fontSize = 12.sp)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    if (isLoginMode) {
                        // Login mode runs no client-side checks. The raw username and password go
                        // to login, and onSuccess is passed as its success callback.
                        viewModel.login(username, password, onSuccess)
                    } else {
                        val ph = phoneNumber.trim()
                        // The pattern requires a leading 01 followed by 8 or 9 digits, 10 or 11 in
                        // total. For example, 01012345678 passes and 0212345678 fails.
                        val isValidPhone = ph.matches(Regex("^01[0-9]{8,9}$"))

                        if (!smsSent) {
                            // Checks run in order, and only the first failure is reported: phone
                            // format first, then password match.
                            if (!isValidPhone) {
                                smsError = "올바른 휴대폰 번호를 입력해주세요."
                            } else if (password != passwordConfirm) {
                                smsError = "비밀번호와 확인이 일치하지 않습니다."
                            } else {
                                smsError = null
                                scope.launch {
                                    // smsLoading is set inside the coroutine, which disables the
                                    // confirm button and shows its spinner until finally runs.
                                    smsLoading = true
                                    smsError = null
                                    try {
                                        // A raw HttpURLConnection POST asks the server to send the
                                        // verification text, off the main thread.
                                        val url = java.net.URL(authServerUrl(context) + "/api/auth/send-sms")
                                        val resp = withContext(Dispatchers.IO) {
                                            val conn = url.openConnection() as java.net.HttpURLConnection
                                            conn.requestMethod = "POST"
                                            conn.setRequestProperty("Content-Type", "application/json")
                                            // The connect and read timeouts are 6 seconds each, so a
                                            // stalled server ends in the catch block instead of
                                            // waiting indefinitely.
                                            conn.connectTimeout = 6000
                                            conn.readTimeout = 6000
                                            // doOutput must be true before outputStream can carry a
                                            // request body.
                                            conn.doOutput = true

                                            // The body is a single JSON field, phoneNumber, encoded as
                                            // UTF-8.
                                            val json = JSONObject()
                                            json.put("phoneNumber", ph)
                                            conn.outputStream.use { it.write(json.toString().toByteArray(Charsets.UTF_8)) }

                                            // Reading inputStream completes the request and waits for
                                            // the reply. For an HTTP error status, HttpURLConnection
                                            // throws an IOException here, which lands in the catch
                                            // block; the connection is closed either way.
                                            try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
                                        }
                                        val root = JSONObject(resp)
                                        // A missing or false ok field counts as failure. The
                                        // server's error string is shown if present, otherwise a
                                        // default message.
                                        if (root.optBoolean("ok", false)) {
                                            smsSent = true
                                        } else {
                                            smsError = root.optString("error", "문자 전송 실패")
                                        }
                                    } catch (e: Exception) {
                                        // Timeouts, I/O errors and JSON parse errors all end here,
                                        // with the exception message appended to the error text.
                                        smsError = "네트워크 오류: ${e.message}"
                                    } finally {
                                        // finally clears the loading flag on every outcome, which
                                        // re-enables the confirm button.
                                        smsLoading = false
                                    }
                                }
                            }
                        } else {
                            // The input filter caps the code at 6 digits, so this check
                            // effectively demands exactly six.
                            if (smsCode.isBlank() || smsCode.length < 6) {
                                smsError = "6자리 인증번호를 정확히 입력해주세요."
                            } else {
                                smsError = null
                                // The account is created without consents and without a name;
                                // ConsentScreen collects the consents right after sign-up.
                                viewModel.register(username, password, "", false, false, false, false, onSuccess, phoneNumber.trim(), smsCode)
                            }
                        }
                    }
                },
                enabled = !loginLoading && !smsLoading,
                shape = HubOem.ButtonShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = HubOem.Blue,
                    contentColor = Color.White,
                    disabledContainerColor = HubOem.Track,
                    disabledContentColor = HubOem.TextMuted
                )
            ) {
                // The spinner replaces the label whenever either loading flag is set, which
                // matches the disabled state.
                if (loginLoading || smsLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                } else {
                    // The label follows the current step: login, send the code, or finish
                    // registration.
                    Text(
                        if (isLoginMode) {
                            "로그인"
                        } else if (!smsSent) {
                            "휴대폰 본인 인증하기"
                        } else {
                            "인증 및 가입 완료"
                        }
                    )
                }
            }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    isLoginMode = !isLoginMode
                    smsSent = false
                    smsError = null
                    smsCode = ""
                }
            ) {
                // The dismiss slot is used as a mode switch. Its click flips isLoginMode and
                // clears smsSent, smsError and smsCode, so sign-up always restarts at step one,
                // while the username, passwords and phone are kept.
                Text(
                    if (isLoginMode) "아직 아이디가 없나요? 가입" else "이미 계정이 있나요? 로그인",
                    color = HubOem.TextSecondary,
                    fontSize = 12.5.sp
                )
            }
        },
        containerColor = Color.White,
        shape = RoundedCornerShape(12.dp)
    )
}

/**
 * FeatureMiniPill draws one short label in a bordered, tinted capsule for the header's feature
 * row.
 */
@Composable
private fun FeatureMiniPill(text: String) {
    // A 999dp corner radius exceeds half of any pill height, so the shape turns into full
    // semicircular ends. The same shape is used for the clip, the background and the border.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(HubOem.Track, RoundedCornerShape(999.dp))
            .border(1.dp, HubOem.Border, RoundedCornerShape(999.dp))
            .padding(horizontal = 10.dp, vertical = 5.dp)
    ) {
        Text(text, color = HubOem.TextSecondary, fontSize = 10.5.sp)
    }
}

/** Google 로고 대체용 간단 배지 */
@Composable
private fun GoogleLogoBadge(size: androidx.compose.ui.unit.Dp) {
    // The circle's diameter comes from the size parameter, but the letter stays at 9sp, so larger
    // sizes leave more empty space around it.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(Color(0xFF185FA5))
            .border(1.dp, Color(0xFFC0DD97), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Text("G", color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold)
    }
}

/** Outlined text field colours of the login dialog, in HubOem colours. */
internal val CampaignTextFieldColors: TextFieldColors
    @Composable get() = OutlinedTextFieldDefaults.colors(
        focusedTextColor = HubOem.TextPrimary,
        unfocusedTextColor = HubOem.TextPrimary,
        focusedBorderColor = HubOem.Blue,
        unfocusedBorderColor = HubOem.Border,
        focusedLabelColor = HubOem.Blue,
        unfocusedLabelColor = HubOem.TextMuted,
        cursorColor = HubOem.Blue
    )
