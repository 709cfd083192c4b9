/*
 * Shows a full-width modal dialog that switches between login and sign-up and passes the entered
 * credentials to MainViewModel. Every form field, the mode flag, the four consent flags and a
 * local password-mismatch message are remembered state inside IdLoginAndSignUpDialog. They survive
 * recomposition but reset when the dialog leaves composition. The submit button is enabled from
 * canSubmit. onSubmit then either shows a mismatch message locally or calls model.register or
 * model.login, with onDismissRequest as the completion callback. DialogModeTab and
 * DialogAgreementRow keep no state of their own; they render their arguments and report clicks
 * back to the dialog's state.
 */
package com.example.autocallbackapp.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.autocallbackapp.ui.theme.HubOem

/**
 * authError comes from the caller and is only displayed here; the dialog asks the model to clear
 * it when the mode tab changes. onDismissRequest serves three roles: the close icon action, the
 * back-press action and the callback handed to the model calls.
 */
@Composable
fun IdLoginAndSignUpDialog(
    model: MainViewModel,
    authError: String?,
    onDismissRequest: () -> Unit
) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    // isSignUp chooses which fields, consent rows and validation rules apply. Switching it keeps
    // the email and password already typed, because those states are shared by both modes.
    var isSignUp by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    // Holds only the local confirm-mismatch message. Any edit to either password field clears it,
    // and so does a tab switch, so an old mismatch never stays on screen.
    var passwordError by remember { mutableStateOf<String?>(null) }

    // Terms, privacy and age are required by canSubmit, while marketing is optional and is only
    // forwarded to register.
    var termsAccepted by remember { mutableStateOf(false) }
    var privacyAccepted by remember { mutableStateOf(false) }
    var marketingAccepted by remember { mutableStateOf(false) }
    var ageConfirmed by remember { mutableStateOf(false) }

    // In sign-up mode only the digits of the phone are counted. For example, "010-1234-5678" has
    // 11 digits and passes, while "123-456-789" has 9 and keeps the button disabled. Password
    // equality is not checked here but in onSubmit, so the user gets a message instead of a button
    // that silently stays disabled.
    val canSubmit = if (isSignUp) {
        email.isNotBlank() &&
                name.isNotBlank() &&
                phone.filter { it.isDigit() }.length >= 10 &&
                password.isNotBlank() &&
                confirmPassword.isNotBlank() &&
                termsAccepted &&
                privacyAccepted &&
                ageConfirmed
    } else {
        // Login needs only a nonblank email and password; input made only of whitespace counts as
        // blank.
        email.isNotBlank() && password.isNotBlank()
    }

    // Clearing focus first closes the soft keyboard before any request starts.
    val onSubmit: () -> Unit = {
        focusManager.clearFocus()
        if (isSignUp) {
            // On a mismatch nothing is sent to the model, and passwordError makes the message
            // appear under the fields.
            if (password != confirmPassword) {
                passwordError = "비밀번호 확인이 일치하지 않습니다."
            } else {
                // register takes no phone, so the phone is not sent. onSuccess is the dismiss
                // callback, so the model decides when the dialog closes.
                model.register(
                    user = email,
                    pass = password,
                    name = name,
                    agreedTerms = termsAccepted,
                    agreedPrivacy = privacyAccepted,
                    agreedMarketing = marketingAccepted,
                    agreedAge14 = ageConfirmed,
                    onSuccess = onDismissRequest
                )
            }
        } else {
            model.login(email, password, onSuccess = onDismissRequest)
        }
    }

    // dismissOnClickOutside is false so a stray tap beside the form cannot throw away typed input,
    // while back press still dismisses. With usePlatformDefaultWidth off, the Surface's own 96%
    // width takes effect instead of the platform's narrower default dialog width.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        Surface(
            shape = HubOem.CardShape,
            color = HubOem.Surface,
            border = BorderStroke(1.dp, HubOem.Border),
            modifier = Modifier
                .fillMaxWidth(0.96f)
                .padding(vertical = 20.dp)
        ) {
            Column(modifier = Modifier.padding(18.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = if (isSignUp) "회원가입" else "로그인",
                            color = Color.Black,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = "SMS 연동 서비스 전용 계정",
                            color = HubOem.TextSecondary,
                            fontSize = 13.sp
                        )
                    }
                    IconButton(onClick = onDismissRequest) {
                        Icon(
                            imageVector = Icons.Filled.Close,
                            contentDescription = "닫기",
                            tint = HubOem.TextSecondary
                        )
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(6.dp))
                        .background(HubOem.SurfaceElevated)
                        .padding(2.dp)
                ) {
                    // Both tabs reset the local mismatch and the model's auth error, so an error
                    // from one mode is not shown after switching to the other.
                    DialogModeTab(
                        title = "로그인",
                        selected = !isSignUp,
                        modifier = Modifier.weight(1f),
                        onClick = {
                            isSignUp = false
                            passwordError = null
                            model.clearAuthError()
                        }
                    )
                    DialogModeTab(
                        title = "회원가입",
                        selected = isSignUp,
                        modifier = Modifier.weight(1f),
                        onClick = {
                            isSignUp = true
                            passwordError = null
                            model.clearAuthError()
                        }
                    )
                }

                Spacer(modifier = Modifier.height(16.dp))
                AuthTextField(email, { email = it }, "이메일 주소")
                if (isSignUp) {
                    AuthTextField(name, { name = it }, "이름")
                    AuthTextField(phone, { phone = it }, "전화번호 (번호만 입력)")
                }
                // Editing the password also clears passwordError. The IME action is Next in
                // sign-up so the keyboard moves on to the confirm field, and Done in login so
                // onDone below can submit.
                AuthTextField(password, { password = it; passwordError = null }, "비밀번호", secure = true, imeAction = if (isSignUp) ImeAction.Next else ImeAction.Done, keyboardActions = KeyboardActions(onDone = {
                    // Only login mode submits from the keyboard, under the button's canSubmit;
                    // sign-up goes through the button.
                    if (!isSignUp && canSubmit) {
                        focusManager.clearFocus()
                        model.login(email, password, onSuccess = onDismissRequest)
                    }
                }))
                if (isSignUp) {
                    AuthTextField(
                        confirmPassword,
                        { confirmPassword = it; passwordError = null },
                        "비밀번호 확인",
                        secure = true,
                        imeAction = ImeAction.Done
                    )
                }

                // The local mismatch message is drawn above the caller's authError, and both can
                // be visible at once.
                passwordError?.let {
                    Text(text = it, color = HubOem.Red, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
                }
                authError?.let {
                    Text(text = it, color = HubOem.Red, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
                }

                // The consent block exists only in sign-up mode. Its checkboxes keep their values
                // while hidden, because the flags are remembered at dialog level.
                if (isSignUp) {
                    Spacer(modifier = Modifier.height(12.dp))
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(6.dp))
                            .background(HubOem.SurfaceElevated)
                            .padding(12.dp)
                    ) {
                        Text("서비스 이용 동의", color = Color.Black, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                        DialogAgreementRow(termsAccepted, { termsAccepted = it }, "[필수] 이용약관")
                        DialogAgreementRow(privacyAccepted, { privacyAccepted = it }, "[필수] 개인정보 수집 및 이용")
                        DialogAgreementRow(
                            marketingAccepted,
                            { marketingAccepted = it },
                            "[선택] 마케팅 정보 수신",
                            detail = "바로구독권 충전 시 구독권과 함께 지급되는 무료 서비스 이용 구독권 안내 및 홍보입니다.",
                            isOptional = true
                        )
                        DialogAgreementRow(ageConfirmed, { ageConfirmed = it }, "본인은 만 14세 이상입니다.")
                        Row(modifier = Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            Text(
                                text = "전체 약관 전문",
                                color = HubOem.Blue,
                                fontSize = 12.sp,
                                textDecoration = TextDecoration.Underline,
                                modifier = Modifier.clickable {
                                    // runCatching swallows the exception startActivity throws when
                                    // no app can handle the view intent, so the tap does nothing
                                    // instead of crashing the dialog. The privacy link below works
                                    // the same way.
                                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/terms"))) }
                                }
                            )
                            Text(
                                text = "개인정보처리방침",
                                color = HubOem.Blue,
                                fontSize = 12.sp,
                                textDecoration = TextDecoration.Underline,
                                modifier = Modifier.clickable {
                                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/privacy"))) }
                                }
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))
                // Because enabled follows canSubmit, onSubmit runs only once the current mode's
                // required fields and consents are filled.
                OemPrimaryButton(
                    text = if (isSignUp) "회원가입 완료" else "로그인",
                    onClick = onSubmit,
                    enabled = canSubmit,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                )
                Spacer(modifier = Modifier.height(12.dp))
            }
        }
    }
}

/**
 * Draws one segment of the mode switcher. The selected tab gets a blue fill and white bold text.
 * The unselected one is transparent, so the row's SurfaceElevated background shows through.
 */
@Composable
private fun DialogModeTab(
    title: String,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // clip comes before background and clickable so that both the fill and the press ripple follow
    // the rounded corners; padding comes last so the touch area includes it.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(if (selected) HubOem.Blue else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = title,
            color = if (selected) Color.White else HubOem.TextSecondary,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
        )
    }
}

/**
 * Draws one consent line with a checkbox, a label and an optional detail line beneath it.
 */
@Composable
private fun DialogAgreementRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    label: String,
    detail: String? = null,
    isOptional: Boolean = false
) {
    // The whole row is clickable and sends the inverse of checked, so tapping the label toggles
    // the value just like the checkbox does. The checkbox's own callback passes the new value
    // directly.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onCheckedChange(!checked) }
            .padding(vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = CheckboxDefaults.colors(checkedColor = HubOem.Blue)
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = label,
                color = if (isOptional) HubOem.TextSecondary else Color.Black,
                fontWeight = if (isOptional) FontWeight.Normal else FontWeight.Medium,
                fontSize = 12.sp
            )
            // The detail line appears only when a detail is given; in this dialog only the
            // marketing row passes one.
            if (detail != null) {
                Text(text = detail, color = HubOem.TextSecondary, fontSize = 11.sp)
            }
        }
    }
}

/** One full-width outlined field of the dialog; secure masks the text. */
@Composable
private fun AuthTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    secure: Boolean = false,
    imeAction: ImeAction = ImeAction.Next,
    keyboardActions: KeyboardActions = KeyboardActions.Default
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secure) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (secure) KeyboardType.Password else KeyboardType.Text, imeAction = imeAction),
        keyboardActions = keyboardActions,
        colors = CampaignTextFieldColors,
        modifier = Modifier.fillMaxWidth()
    )
}

/** The dialog's filled blue submit button. */
@Composable
private fun OemPrimaryButton(text: String, onClick: () -> Unit, enabled: Boolean, modifier: Modifier = Modifier) {
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = HubOem.ButtonShape,
        colors = ButtonDefaults.buttonColors(containerColor = HubOem.Blue)
    ) { Text(text, fontWeight = FontWeight.Bold) }
}
