/*
 * Shows a modal dialog that lets the user either log in or register, switching between the two
 * modes in place. The text of each field lives in remembered Compose state inside the dialog, and
 * the per-field validity flags are derived from it. The checking flag and the auth error are
 * collected from the view model's flows. Every keystroke writes to local state and recomposes the form. Submitting
 * goes through either the keyboard's Done action or the primary button, and both pass the trimmed
 * values to viewModel.login or viewModel.register. The outlined button switches the mode and clears
 * both the local error and the view-model error before it does.
 */
package com.example.autocallbackapp.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.autocallbackapp.R
import com.example.autocallbackapp.ui.theme.HubOem

/**
 * The dialog is dismissed through onDismiss, which Dialog calls on a back press or a tap outside
 * the card. initialUsername only seeds the username field: remember has no key here, so a later
 * change to the argument does not replace text already in the field.
 */
@Composable
private fun IdLoginAndSignUpDialog(
    viewModel: MainViewModel,
    initialUsername: String,
    onDismiss: () -> Unit,
    onSuccess: () -> Unit
) {
    // collectAsState subscribes to the view model's flows, so any new value they emit recomposes
    // the dialog.
    val isCheckingAuth by viewModel.isCheckingAuth.collectAsState()
    val authError      by viewModel.authError.collectAsState()

    // Starts in login mode. Toggling keeps every remembered field value, so text typed in one mode
    // is still there after switching back.
    var isSignUp by remember { mutableStateOf(false) }
    var username by remember { mutableStateOf(initialUsername) }
    var password by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }

    // usernameTouched becomes true on the first edit or on a button submit, and nothing in this
    // dialog ever sets it back to false.
    var usernameTouched by remember { mutableStateOf(false) }
    val usernameValid = ID_REGEX.matches(username)
    val passwordValid = password.length >= 8
    val confirmValid = confirmPassword.isNotEmpty() && confirmPassword == password
    val emailValid = email.isEmpty() || android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()

    // Local message shown under the form in addition to the view model's authError; the mode
    // toggle resets it to null.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Sign-up needs every field valid; login skips the e-mail check.
    val isFormValid = usernameValid && passwordValid && confirmValid && emailValid
    // Login requires the two flags here to be true, and the Button's enabled expression picks
    // between this and isFormValid depending on the mode.
    val isLoginFormValid = usernameValid && passwordValid
    
    // Taken from the composition so the keyboard actions can move focus to the next field or hide
    // the keyboard before submitting.
    val focusManager = LocalFocusManager.current

    // usePlatformDefaultWidth = false stops the platform from imposing its own dialog width, so
    // the Surface modifiers below decide the width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Fills the screen width minus 20 dp margins on each side, but widthIn caps the card at
        // 420 dp, so on a tablet it stays narrow and centred.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .widthIn(max = 420.dp),
            shape  = HubOem.CardShape,
            color  = HubOem.Surface,
            border = androidx.compose.foundation.BorderStroke(1.dp, HubOem.Border),
        ) {

            Column(modifier = Modifier.padding(24.dp)) {
                // The title and hint below both switch text with isSignUp, so toggling the mode
                // changes the heading without rebuilding the fields.
                Text(
                    text = if (isSignUp) Strings.SET_UP_PASSWORD else Strings.LOGIN_TO_HUB,
                    color = HubOem.TextPrimary, fontFamily = FontFamily(
                        Font(resId = R.font.inter, weight = FontWeight.Medium)),
                    fontSize = 18.sp
                )
                Text(
                    text = if (isSignUp) Strings.PC_WEB_LOGIN_HINT else Strings.LOGIN_HINT,
                    color = HubOem.TextSecondary, fontFamily = FontFamily(
                        Font(resId = R.font.inter, weight = FontWeight.Medium)),
                    fontSize = 11.sp,
                    modifier = Modifier.padding(top = 2.dp, bottom = 12.dp)
                )

                // BasicTextField draws no background or padding of its own, so this Box supplies
                // the filled field look that is repeated for every input.
                Box(
                    modifier = Modifier.fillMaxWidth().background(HubOem.SurfaceElevated)
                        .padding(horizontal = 14.dp, vertical = 11.dp)
                ) {
                    // Each edit is trimmed at once, so a trailing space vanishes as soon as it is
                    // typed. For example, typing "ab" then a space gives "ab", and then "c" gives
                    // "abc". A space can only stay if it is inserted between characters that are
                    // already there.
                    BasicTextField(
                        value = username,
                        onValueChange = {
                            username = it.trim()
                            usernameTouched = true
                        },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(
                            onNext = { focusManager.moveFocus(FocusDirection.Down) }
                        ),
                        textStyle = TextStyle(
                            color      = HubOem.TextPrimary,
                            fontFamily = FontFamily(
                                Font(resId = R.font.inter, weight = FontWeight.Medium)),
                            fontSize   = 10.sp
                        ),
                        cursorBrush = SolidColor(HubOem.Blue),
                        decorationBox = { inner ->
                            if (username.isEmpty()) {
                                // The placeholder is drawn under the inner text only while the
                                // value is empty. inner() below is still called every time,
                                // because skipping it would hide the typed text and the cursor.
                                Text(
                                    placeholderLabel(Strings.USERNAME, required = true),
                                    color      = HubOem.TextMuted,
                                    fontSize   = 10.sp,
                                    fontFamily = FontFamily(
                                        Font(
                                            resId  = R.font.inter,
                                            weight = FontWeight.Medium
                                        )
                                    )
                            )
                            }
                            inner()
                        },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                Spacer(Modifier.height(0.dp))

                // The e-mail field is animated in and out with the mode. Its state is held above
                // this block, so hiding the field keeps the address that was entered.
                AnimatedVisibility(visible = isSignUp) {
                    Column {
                        Spacer(Modifier.height(8.dp))
                        // ImeAction.Next with moveFocus(Down) moves from e-mail to the password
                        // field, which comes next in the layout.
                        Box(
                            modifier = Modifier.fillMaxWidth().background(HubOem.SurfaceElevated)
                                .padding(horizontal = 14.dp, vertical = 11.dp)
                        ) {
                            BasicTextField(
                                value = email,
                                onValueChange = { email = it.trim() },
                                singleLine = true,
                                keyboardOptions = KeyboardOptions(
                                    keyboardType = KeyboardType.Email,
                                    imeAction = ImeAction.Next
                                ),
                                keyboardActions = KeyboardActions(
                                    onNext = { focusManager.moveFocus(FocusDirection.Down) }
                                ),
                                textStyle = TextStyle(
                                    color = HubOem.TextPrimary, fontFamily = FontFamily(
                                        Font(
                                            resId = R.font.inter,
                                            weight = FontWeight.Medium
                                        )
                                    ),
                                    fontSize = 10.sp
                                ),
                                cursorBrush = SolidColor(HubOem.Blue),
                                decorationBox = { inner ->

                                    if (email.isEmpty()) {
                                        Text(
                                            placeholderLabel(
                                                Strings.EMAIL_ADDRESS,
                                                required = false
                                            ),
                                            color = HubOem.TextMuted,
                                            fontSize = 10.sp,
                                            fontFamily = FontFamily(
                                                Font(
                                                    resId = R.font.inter,
                                                    weight = FontWeight.Medium
                                                )
                                            )
                                        )
                                    }
                                    inner()
                                },
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                        // The error line appears only once something has been typed, so an empty,
                        // untouched e-mail field shows no red text.
                        if (email.isNotEmpty() && !emailValid) {
                            Text(
                                text = Strings.ERROR_EMAIL_INVALID,
                                color      = HubOem.Red,
                                fontFamily = FontFamily(
                                    Font(resId = R.font.inter, weight = FontWeight.Medium)),
                                fontSize   = 10.sp,
                                modifier   = Modifier.padding(top = 2.dp, start = 4.dp)
                            )
                        }
                    }
                }
                // Fixed 8 dp gap before the password box. The animated blocks bring their own
                // leading spacer, so the gaps stay even in both modes.
                Spacer(Modifier.height(8.dp))

                Box(
                    modifier = Modifier.fillMaxWidth().background(HubOem.SurfaceElevated)
                        .padding(horizontal = 14.dp, vertical = 11.dp)
                ) {
                    // The keyboard action depends on the mode. In sign-up, Next moves focus to the
                    // confirm field below. In login, Done hides the keyboard and submits.
                    BasicTextField(
                        value = password,
                        onValueChange = { password = it.trim() },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Password,
                            imeAction = if (isSignUp) ImeAction.Next else ImeAction.Done
                        ),
                        keyboardActions = KeyboardActions(
                            onNext = { focusManager.moveFocus(FocusDirection.Down) },
                            onDone = {
                                focusManager.clearFocus()
                                if (!isCheckingAuth && (if (isSignUp) emailValid else isLoginFormValid)) {
                                    // Since imeAction is Done only when isSignUp is false, onDone
                                    // fires in login mode, where the guard asks for the login
                                    // form's validity, as the button does, and no request running.
                                    if (isSignUp) viewModel.register(username, password, "", false, false, false, false, onSuccess)
                                            else viewModel.login(username, password, onSuccess)
                                }
                            }
                        ),
                        visualTransformation = PasswordVisualTransformation(),
                        textStyle = TextStyle(
                            color = HubOem.TextPrimary, fontFamily = FontFamily(
                                Font(
                                    resId = R.font.inter,
                                    weight = FontWeight.Medium
                                )
                            ), fontSize = 10.sp
                        ),
                        cursorBrush = SolidColor(HubOem.Blue),
                        decorationBox = { inner ->

                            if (password.isEmpty()) {
                                // Same placeholder pattern as the other fields.
                                // PasswordVisualTransformation masks only what is shown; the
                                // password state keeps the plain trimmed text.
                                Text(
                                    placeholderLabel(Strings.PASSWORD, required = true),
                                    color = HubOem.TextMuted,
                                    fontSize = 10.sp,
                                    fontFamily = FontFamily(
                                        Font(
                                            resId = R.font.inter,
                                            weight = FontWeight.Medium
                                        )
                                    )
                                )
                            }
                            inner()
                        },
                        modifier = Modifier.fillMaxWidth()
                    )
                }


                // The confirm field shows only during sign-up, and its Done action is the last
                // keyboard step of registration.
                AnimatedVisibility(visible = isSignUp) {
                    Column {
                        Spacer(Modifier.height(8.dp))
                        Box(
                            modifier = Modifier.fillMaxWidth().background(HubOem.SurfaceElevated)
                                .padding(horizontal = 14.dp, vertical = 11.dp)
                        ) {
                            // Done hides the keyboard and then calls register only when isFormValid
                            // holds and no request is running, so an incomplete form does nothing
                            // here apart from closing the keyboard.
                            BasicTextField(
                                value = confirmPassword,
                                onValueChange = { confirmPassword = it.trim() },
                                singleLine = true,
                                keyboardOptions = KeyboardOptions(
                                    keyboardType = KeyboardType.Password,
                                    imeAction = ImeAction.Done
                                ),
                                keyboardActions = KeyboardActions(
                                    onDone = {
                                        focusManager.clearFocus()
                                        if (isFormValid && !isCheckingAuth) viewModel.register(
                                                username, password, "", false, false, false, false, onSuccess)
                                    }
                                ),
                                visualTransformation = PasswordVisualTransformation(),
                                textStyle = TextStyle(
                                    color = HubOem.TextPrimary, fontFamily = FontFamily(
                                        Font(
                                            resId = R.font.inter,
                                            weight = FontWeight.Medium
                                        )
                                    ),
                                    fontSize = 10.sp
                                ),
                                cursorBrush = SolidColor(HubOem.Blue),
                                decorationBox = { inner ->

                                    if (confirmPassword.isEmpty()) {
                                        // The placeholder marks this field as required, the same
                                        // as username and password; the e-mail placeholder passes
                                        // required = false.
                                        Text(
                                            placeholderLabel(
                                                Strings.CONFIRM_PASSWORD,
                                                required = true
                                            ),
                                            color = HubOem.TextMuted,
                                            fontSize = 10.sp,
                                            fontFamily = FontFamily(
                                                Font(
                                                    resId = R.font.inter,
                                                    weight = FontWeight.Medium
                                                )
                                            )
                                        )
                                    }
                                    inner()
                                },
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                        // The mismatch line compares the trimmed values on every recomposition.
                        // For example, password "abc" with confirm "ab" shows the error, and
                        // typing the final "c" clears it. While the confirm field is empty, no
                        // error is shown.
                        if (confirmPassword.isNotEmpty() && password != confirmPassword) {
                            Text(
                                Strings.ERROR_PASSWORD_MISMATCH,
                                color = HubOem.Red, fontFamily = FontFamily(
                                    Font(
                                        resId = R.font.inter,
                                        weight = FontWeight.Medium
                                    )
                                ), fontSize = 10.sp,
                                modifier = Modifier.padding(top = 2.dp, start = 4.dp)
                            )
                        }
                    }
                }

                // The local message, else the view model's login or sign-up error.
                val shownError = errorMessage ?: authError
                if (shownError != null) {
                    Text(
                        text       = shownError,
                        color      = HubOem.Red,
                        fontFamily = FontFamily(
                            Font(resId = R.font.inter, weight = FontWeight.Medium)),
                        fontSize   = 10.sp,
                        modifier   = Modifier.padding(top = 6.dp, start = 4.dp)
                    )
                }
                // The 20 dp gap separates the form from the action row whether or not an error
                // line is shown.
                Spacer(modifier = Modifier.height(20.dp))

                // SpaceBetween puts the mode toggle at the left edge and the submit button at the
                // right edge.
                Row(modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween) {

                    // The toggle clears the local and the view-model errors before flipping
                    // isSignUp. An error from one mode therefore never carries into the other, and
                    // the title, fields and button label all recompose for the new mode.
                    OutlinedButton(
                        onClick = { errorMessage = null
                            viewModel.clearAuthError(); isSignUp = !isSignUp },
                        shape = HubOem.CardShape,
                        border = androidx.compose.foundation.BorderStroke(1.dp, HubOem.Border)
                    ) {
                        // The label offers the opposite mode: "have an account" while signing up,
                        // "no account yet" while logging in.
                        Text(if (isSignUp) Strings.HAVE_AN_ACCOUNT else Strings.NO_ACCOUNT_YET,
                            color      = HubOem.TextSecondary,
                            fontFamily = FontFamily(
                                Font(resId = R.font.inter, weight = FontWeight.Medium)),
                            fontSize   = 10.sp)
                    }

                    // Enabled while no request is running, when login mode has isLoginFormValid,
                    // or sign-up mode has isFormValid. For example, with isSignUp = false and
                    // isLoginFormValid = true, the button is enabled and a click calls login. The
                    // early return repeats the login check inside onClick, and usernameTouched is
                    // set before focus is cleared and the request goes to the view model.
                    Button(
                        onClick = {
                            if (!isLoginFormValid && !isSignUp) return@Button
                            usernameTouched = true
                            focusManager.clearFocus()
                            if (isSignUp) viewModel.register(username, password, "", false, false, false, false, onSuccess)
                                    else viewModel.login(username, password, onSuccess)

                        },
                        enabled = !isCheckingAuth && ((!isSignUp && isLoginFormValid) || (isSignUp && isFormValid)),
                        shape = HubOem.CardShape
                    ) {
                        // The label follows the mode, like the rest of the form, and is white
                        // so it stays readable on the filled button colour.
                        Text(
                            text       = if (isSignUp) Strings.COMPLETE_REGISTRATION else Strings.LOGIN_VERB,
                            color      = Color.White,
                            fontFamily = FontFamily(
                                Font(resId = R.font.inter, weight = FontWeight.Medium)),
                            fontSize   = 10.sp
                        )
                    }
                }
            }
        }
    }
}

/** Texts of this dialog. */
private object Strings {
    const val SET_UP_PASSWORD = "아이디·비밀번호 설정"
    const val LOGIN_TO_HUB = "허브 계정 로그인"
    const val PC_WEB_LOGIN_HINT = "가입한 계정으로 PC 웹에서도 로그인할 수 있습니다."
    const val LOGIN_HINT = "가입한 아이디와 비밀번호를 입력하세요."
    const val USERNAME = "아이디"
    const val EMAIL_ADDRESS = "이메일 주소"
    const val ERROR_EMAIL_INVALID = "올바른 이메일 주소를 입력해 주세요."
    const val PASSWORD = "비밀번호 (8자 이상)"
    const val CONFIRM_PASSWORD = "비밀번호 확인"
    const val ERROR_PASSWORD_MISMATCH = "비밀번호가 일치하지 않습니다."
    const val HAVE_AN_ACCOUNT = "이미 계정이 있나요?"
    const val NO_ACCOUNT_YET = "아직 계정이 없나요?"
    const val COMPLETE_REGISTRATION = "가입 완료"
    const val LOGIN_VERB = "로그인"
}

/** A field placeholder marked as required or optional. */
private fun placeholderLabel(label: String, required: Boolean): String =
    if (required) "$label (필수)" else "$label (선택)"
