/*
 * Drives an account dialog that lets a user either log in or sign up with an ID and password,
 * switching between the two modes inside one dialog. The main dialog keeps all field, consent and
 * error state in remembered Compose state and reads loading and server-error flows from
 * MainViewModel, which performs the actual login or sign-up. Local validation runs before any
 * model call, and the submit button is enabled only when a lighter set of checks passes.
 * DialogModeTab and SmallConsentRow are stateless pieces that only draw a selection or checkbox
 * state and report clicks back to the dialog.
 */
package com.example.autocallbackapp.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.autocallbackapp.ui.theme.HubOem

/**
 * Shows the login/sign-up dialog, opening in the mode given by initialMode. Field values live only
 * while the dialog stays in composition, so closing and reopening it starts with empty fields and
 * all consents unchecked. onLoggedIn is never called here directly; it is handed to the model's
 * login or sign-up call.
 */
@Composable
private fun IdLoginAndSignUpDialog(
    model: MainViewModel,
    initialMode: IdAuthMode,
    onDismiss: () -> Unit,
    onLoggedIn: () -> Unit,
) {
    val focus = LocalFocusManager.current
    // Both flows come from the model, so a request started from here shows its spinner and any
    // server message without extra wiring.
    val isLoading by model.isCheckingAuth.collectAsState()
    val serverError by model.authError.collectAsState()

    // initialMode is read only on first composition; a later change to it does not switch the mode
    // while the dialog is showing.
    var isSignUp by remember { mutableStateOf(initialMode == IdAuthMode.SIGN_UP) }
    var loginId by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }

    // The three required consents plus the optional event consent; only the required ones are
    // checked in trySubmit.
    var agreeService by remember { mutableStateOf(false) }
    var agreePersonal by remember { mutableStateOf(false) }
    var agreeOver14 by remember { mutableStateOf(false) }
    var agreeEvent by remember { mutableStateOf(false) }
    // Only the required consents gate the sign-up button; the event consent is optional.
    val requiredChecked = agreeService && agreePersonal && agreeOver14
    // Drives the "all agree" row; it is true only when the optional event consent is also checked.
    val allChecked = agreeService && agreePersonal && agreeOver14 && agreeEvent

    // Client-side validation message; it is cleared on every edit to the ID, password or confirm
    // field, but not on email edits.
    var errorText by remember { mutableStateOf<String?>(null) }

    // Does nothing when the tab for the current mode is tapped again, so a stale server error is
    // cleared only on a real switch. Typed ID and password are kept across the switch.
    fun switchMode(toSignUp: Boolean) {
        if (toSignUp == isSignUp) return
        model.clearAuthError()
        isSignUp = toSignUp
        errorText = null
    }

    // Runs the full sign-up checks in order and stops at the first failure, so only one message
    // shows at a time. For example, a valid ID with a 6-character password reports the length
    // error and never compares the confirm field.
    fun trySubmit() {
        errorText = null
        if (isSignUp) {
            // The ID is trimmed before matching, so surrounding spaces do not fail this check.
            if (!ID_REGEX.matches(loginId.trim())) { errorText = "아이디는 영문·숫자 3~24자입니다."; return }
            if (password.length < 8) { errorText = "비밀번호는 8자 이상이어야 합니다."; return }
            if (confirm != password) { errorText = "비밀번호가 일치하지 않습니다."; return }
            // Repeats the required-consent check even though the button is already gated on
            // requiredChecked, so this path rejects missing consents no matter how it is reached.
            if (!(agreeService && agreePersonal && agreeOver14)) { errorText = "필수 약관에 모두 동의해 주세요."; return }
            // The required consent flags are sent as literal true because the checks above have
            // already returned early otherwise. register has no place for the email and no name.
            model.register(loginId, password, "", true, true, true, agreeEvent, onLoggedIn)
        } else {
            // Login mode does no local validation here; the enabled state of the button already
            // requires a non-blank ID and password.
            model.login(loginId, password, onLoggedIn)
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        // Height is capped at 620dp and the inner column scrolls, so the taller sign-up form stays
        // usable on small screens.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 620.dp)
                .clip(RoundedCornerShape(20.dp)),
            color = HubOem.Surface,
            tonalElevation = 4.dp,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Header
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = if (isSignUp) "아이디 무료 회원가입" else "아이디 로그인",
                        color = HubOem.TextPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    IconButton(
                        onClick = onDismiss,
                        modifier = Modifier.size(32.dp),
                    ) { Icon(Icons.Default.Close, null, tint = HubOem.TextSecondary) }
                }

                // Mode tabs
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(HubOem.ButtonShape)
                        .background(HubOem.SurfaceElevated)
                        .padding(3.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Each tab takes equal width through weight(1f), and tapping goes through
                    // switchMode so errors are reset consistently.
                    DialogModeTab("로그인", !isSignUp, Modifier.weight(1f)) { switchMode(false) }
                    DialogModeTab("회원가입", isSignUp, Modifier.weight(1f)) { switchMode(true) }
                }

                // Uses an ASCII keyboard with Next, moving focus to the password field.
                OutlinedTextField(
                    value = loginId,
                    onValueChange = { loginId = it; errorText = null },
                    label = { Text(if (isSignUp) "아이디 (영문·숫자 3~24자)" else "아이디") },
                    leadingIcon = { Icon(Icons.Default.PersonAdd, null) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Next),
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                // In sign-up the IME action is Next so focus moves on to the confirm field; in
                // login it is Done so the keyboard can submit directly.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it; errorText = null },
                    label = { Text(if (isSignUp) "비밀번호 (8자 이상)" else "비밀번호") },
                    leadingIcon = { Icon(Icons.Default.Lock, null) },
                    trailingIcon = {
                        IconButton(onClick = { passwordVisible = !passwordVisible }) {
                            Icon(
                                if (passwordVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                                null,
                            )
                        }
                    },
                    visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                        imeAction = if (isSignUp) ImeAction.Next else ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(onDone = {
                        focus.clearFocus()
                        if (!isSignUp && loginId.isNotBlank() && password.isNotBlank()) {
                            // The keyboard Done path calls the model directly instead of
                            // trySubmit, and only in login mode with both fields non-blank; in
                            // sign-up mode Done just clears focus.
                            model.login(loginId, password, onLoggedIn)
                        }
                    }),
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )

                // Confirm, email and consent sections exist only in sign-up mode; their values
                // stay remembered while hidden, so switching back restores them.
                if (isSignUp) {
                    // Shares passwordVisible with the password field, so the one eye icon reveals
                    // or hides both.
                    OutlinedTextField(
                        value = confirm,
                        onValueChange = { confirm = it; errorText = null },
                        label = { Text("비밀번호 확인") },
                        leadingIcon = { Icon(Icons.Default.Lock, null) },
                        visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Next),
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = email,
                        onValueChange = { email = it },
                        label = { Text("이메일 (선택)") },
                        leadingIcon = { Icon(Icons.Default.Email, null) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )

                    // 통합 동의 섹션
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(HubOem.ButtonShape)
                            .background(HubOem.SurfaceElevated)
                            .border(1.dp, HubOem.Border, HubOem.ButtonShape)
                            .padding(10.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        // Sets all four consents to the opposite of allChecked. With the three
                        // required boxes checked and the event box unchecked, allChecked is false,
                        // so a tap checks all four; a second tap then unchecks all four, including
                        // the required ones.
                        SmallConsentRow("전체 동의", allChecked, true, onToggle = {
                            val v = !allChecked
                            agreeService = v; agreePersonal = v; agreeOver14 = v; agreeEvent = v
                        })
                        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = HubOem.Border)
                        // Read inside the composable scope because the info callbacks below need a
                        // Context to start the viewer activity.
                        val ctx = LocalContext.current
                        // The info button opens the terms link in whatever app handles
                        // ACTION_VIEW, while tapping the row itself only toggles the checkbox.
                        SmallConsentRow("[필수] 서비스 이용약관", agreeService, onInfo = { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(HubLinks.TERMS))) }, onToggle = { agreeService = !agreeService })
                        SmallConsentRow("[필수] 개인정보 수집·이용", agreePersonal, onInfo = { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(HubLinks.PRIVACY))) }, onToggle = { agreePersonal = !agreePersonal })
                        SmallConsentRow("[필수] 만 14세 이상입니다", agreeOver14, onToggle = { agreeOver14 = !agreeOver14 })
                        SmallConsentRow("[선택] 이벤트·혜택 안내 수신", agreeEvent, onToggle = { agreeEvent = !agreeEvent })
                    }
                }

                // A local validation message takes precedence over the server error, so only one
                // message is shown at a time.
                val msg = errorText ?: serverError
                if (!msg.isNullOrBlank()) {
                    Text(msg, color = HubOem.Red, fontSize = 12.sp)
                }

                // The sign-up gate checks only password length and required consents; the ID
                // pattern and the password match are left to trySubmit, which reports them as
                // messages instead of silently disabling the button. Any in-flight request
                // disables the button in both modes, which blocks duplicate taps.
                val ready = if (isSignUp) {
                    !isLoading && loginId.isNotBlank() && password.length >= 8 && requiredChecked
                } else {
                    !isLoading && loginId.isNotBlank() && password.isNotBlank()
                }
                // Focus is cleared first so the keyboard closes before validation messages or the
                // spinner appear.
                Button(
                    onClick = {
                        focus.clearFocus()
                        trySubmit()
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    enabled = ready,
                    shape = HubOem.ButtonShape,
                    colors = ButtonDefaults.buttonColors(containerColor = HubOem.Blue),
                ) {
                    // The spinner replaces the label while loading; together with the disabled
                    // state this shows that a request is in progress.
                    if (isLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = Color.White,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Text(
                            if (isSignUp) "무료 가입하고 20건 받기" else "로그인",
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }
}

/**
 * One half of the segmented mode switch; the caller supplies the width through modifier and
 * decides what a click does.
 */
@Composable
private fun DialogModeTab(
    label: String,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The clip comes before background and clickable so both the fill and the ripple follow the
    // rounded shape.
    Box(
        modifier = modifier
            .clip(HubOem.ButtonShape)
            .background(if (selected) HubOem.Blue else HubOem.SurfaceElevated)
            .clickable(onClick = onClick)
            .padding(vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (selected) Color.White else HubOem.TextSecondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Draws one consent line with a checkbox icon and label; the whole row is clickable and calls
 * onToggle, and an optional view button appears only when onInfo is given.
 */
@Composable
private fun SmallConsentRow(
    label: String,
    checked: Boolean,
    required: Boolean = true,
    onInfo: (() -> Unit)? = null,
    onToggle: () -> Unit,
) {
    // Clickable spans the full width, so tapping the label text toggles the checkbox as well as
    // tapping the icon.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onToggle)
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = if (checked) Icons.Default.CheckBox else Icons.Default.CheckBoxOutlineBlank,
            contentDescription = null,
            tint = if (checked) HubOem.Blue else HubOem.TextMuted,
            modifier = Modifier.size(20.dp),
        )
        Spacer(Modifier.width(8.dp))
        // weight(1f) lets the label fill the space between the icon and the optional button,
        // pushing that button to the end of the row.
        Text(label, color = HubOem.TextSecondary, fontSize = 12.sp, modifier = Modifier.weight(1f))
        // Rows without an info callback, such as the age and event consents, show no view button
        // at all.
        if (onInfo != null) {
            TextButton(onClick = onInfo, contentPadding = PaddingValues(horizontal = 6.dp)) {
                Text("보기", fontSize = 11.sp)
            }
        }
    }
}

/** The mode the ID dialog opens in. */
private enum class IdAuthMode { LOGIN, SIGN_UP }

/** The ID rule of AuthRepository.register: letters, digits, _ and -, 3 to 24 characters. */
internal val ID_REGEX = Regex("^[a-zA-Z0-9_-]{3,24}$")

/** The legal documents the consent rows open. */
private object HubLinks {
    const val TERMS = "https://service.example/terms"
    const val PRIVACY = "https://service.example/privacy"
}
