/*
 * Shows a consent form in which three required consents and one optional marketing consent are
 * tracked as a set of string keys held in local Compose state. The "all" row, the per-item rows
 * and the submit button all read and rewrite that one set. Submitting passes only the marketing
 * choice to MainViewModel.submitConsent, whose callback ends the loading state and then shows
 * either a toast or an inline error. Declining calls the caller's onDecline and sends nothing.
 */
package com.example.autocallbackapp.ui

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.autocallbackapp.ui.theme.HubOem

/**
 * 동의 화면.
 *
 * 약관 3종(서비스이용/개인정보/만14세) + [전체 동의] + 보기 링크, 선택 마케팅 수신 동의.
 * 보기는 외부 동의문서 URL을 연다.
 */
private val HUB_REQUIRED_CONSENTS = listOf(
    HubConsentItem("terms", "[필수] 서비스 이용약관", "https://consent.example/terms"),
    HubConsentItem("privacy", "[필수] 개인정보 수집·이용 동의", "https://consent.example/privacy"),
    HubConsentItem("ageOver14", "[필수] 만 14세 이상입니다", null),
)
/**
 * Holds the three required keys followed by the marketing key, and is used both to test "all
 * checked" and to select everything at once. Reading HUB_MARKETING_KEY here, before its
 * declaration, works because a const val is inlined at compile time.
 */
private val HUB_ALL_CONSENT_KEYS = HUB_REQUIRED_CONSENTS.map { it.key } + HUB_MARKETING_KEY
/**
 * This one key links the optional row, the "all" toggle and the Boolean passed to submitConsent.
 */
private const val HUB_MARKETING_KEY = "marketing"

/**
 * Each recomposition re-derives both checked flags from the selected set, so the set is the only
 * state the checkboxes depend on.
 */
@Composable
fun ConsentScreen(viewModel: MainViewModel, onDecline: () -> Unit) {
    val context = LocalContext.current
    // Holds the keys of the checked items; every toggle assigns a new immutable set, and that
    // assignment is what triggers recomposition.
    var selected by remember { mutableStateOf(setOf<String>()) }
    // Set to true while submitConsent is running; it disables the submit button and swaps its
    // label for a spinner.
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Gates the submit button; marketing is ignored here, so the button enables once terms,
    // privacy and ageOver14 are all in the set.
    val allRequiredChecked = HUB_REQUIRED_CONSENTS.all { it.key in selected }
    // Requires all four keys, marketing included, so the "all" row can look unchecked even when
    // submission is already possible.
    val allChecked = HUB_ALL_CONSENT_KEYS.all { it in selected }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(HubOem.CanvasBg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(22.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The width is capped at 520dp so the form stays narrow on wide screens, and vertical
        // scrolling keeps it reachable on short ones.
        Column(
            modifier = Modifier
                .widthIn(max = 520.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                "서비스 이용 동의",
                color = HubOem.TextPrimary,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "내폰S를 시작하려면 아래 약관에 동의해 주세요. 동의 후 무료 체험 20건과 사용 가이드가 바로 열립니다.",
                color = HubOem.TextSecondary,
                fontSize = 13.5.sp,
                lineHeight = 20.sp,
            )
            Spacer(Modifier.height(6.dp))

            // Toggling this row is all-or-nothing. With the three required keys checked and
            // marketing unchecked, allChecked is false, so a tap selects all four. A second tap
            // then clears the set completely, including any required items.
            HubConsentRow(
                label = "전체 동의",
                bold = true,
                checked = allChecked,
                onToggle = {
                    selected = if (allChecked) emptySet() else HUB_ALL_CONSENT_KEYS.toSet()
                },
                highlighted = true,
                onView = null,
            )

            // Only items with a url get a view callback; ageOver14 has null, so its row shows no
            // view button.
            HUB_REQUIRED_CONSENTS.forEach { item ->
                HubConsentRow(
                    label = item.label,
                    bold = false,
                    checked = item.key in selected,
                    onToggle = {
                        selected = if (item.key in selected) selected - item.key else selected + item.key
                    },
                    highlighted = false,
                    onView = item.url?.let { url ->
                        {
                            // runCatching discards any exception thrown by startActivity, such as
                            // when no app can open the link, so a tap on view then does nothing
                            // visible.
                            runCatching {
                                context.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                                )
                            }
                        }
                    },
                )
            }

            // This optional row toggles only its own key; it affects allChecked but never
            // allRequiredChecked.
            HubConsentRow(
                label = "[선택] 이벤트·혜택 등 마케팅 정보 수신",
                bold = false,
                checked = HUB_MARKETING_KEY in selected,
                onToggle = { selected = if (HUB_MARKETING_KEY in selected) selected - HUB_MARKETING_KEY else selected + HUB_MARKETING_KEY },
                highlighted = false,
                onView = null,
            )

            Text(
                "선택 항목은 동의하지 않아도 서비스를 이용할 수 있으며, 언제든 설정에서 변경할 수 있습니다.",
                color = HubOem.TextMuted,
                fontSize = 12.sp,
                lineHeight = 17.sp,
            )

            // Renders only while error is non-null; it is cleared each time submission starts.
            error?.let {
                Text(it, color = HubOem.Red, fontSize = 13.sp)
            }

            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Declining only hands control back to the caller; no consent state is sent and
                // selected is left as it is.
                OutlinedButton(
                    onClick = onDecline,
                    modifier = Modifier
                        .weight(1f)
                        .height(50.dp),
                    shape = HubOem.ButtonShape,
                ) { Text("거부") }
                // The 1.3 weight against the decline button's 1 gives this button about 57% of the
                // row width.
                Button(
                    onClick = {
                        loading = true
                        error = null
                        viewModel.submitConsent(HUB_MARKETING_KEY in selected) { success, msg ->
                            loading = false
                            // The callback resets loading before it branches, so the button is
                            // usable again on both success and failure.
                            if (success) {
                                Toast.makeText(
                                    context,
                                    "동의가 완료되었습니다. 무료 20건으로 시작해 보세요!",
                                    Toast.LENGTH_SHORT,
                                ).show()
                            } else {
                                // On failure the message from the view model is shown inline above
                                // the buttons and the current selections are kept.
                                error = msg
                            }
                        }
                    },
                    modifier = Modifier
                        .weight(1.3f)
                        .height(50.dp),
                    enabled = allRequiredChecked && !loading,
                    shape = HubOem.ButtonShape,
                    colors = ButtonDefaults.buttonColors(containerColor = HubOem.Blue),
                ) {
                    // While loading is true the button is also disabled, so a second submit cannot
                    // start until the callback has run.
                    if (loading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = Color.White,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Text("동의하고 시작", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/**
 * key identifies the item in the selected set, label is shown as-is, and url is opened by the view
 * button or is null when there is no document.
 */
private data class HubConsentItem(val key: String, val label: String, val url: String?)

/**
 * Draws one consent row in which tapping anywhere on the row and tapping the checkbox both call
 * the same onToggle, so the caller alone decides the new checked state. highlighted changes only
 * the background and border, and bold changes only the label's size and weight.
 */
@Composable
private fun HubConsentRow(
    label: String,
    bold: Boolean,
    highlighted: Boolean,
    checked: Boolean,
    onToggle: () -> Unit,
    onView: (() -> Unit)?,
) {
    /**
     * clip comes before background and clickable so that the fill and the ripple follow the
     * rounded button shape.
     */
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(HubOem.ButtonShape)
            .background(if (highlighted) HubOem.SurfaceElevated else HubOem.Surface)
            .border(
                1.dp,
                if (highlighted) HubOem.Blue.copy(alpha = 0.5f) else HubOem.Border,
                HubOem.ButtonShape,
            )
            .clickable(onClick = onToggle)
            .padding(horizontal = 10.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange = { onToggle() },
            colors = CheckboxDefaults.colors(checkedColor = HubOem.Blue),
        )
        Spacer(Modifier.width(6.dp))
        // weight(1f) lets the label take all leftover width, which pushes the optional view button
        // to the end of the row.
        Text(
            label,
            color = HubOem.TextPrimary,
            fontSize = if (bold) 15.sp else 13.5.sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            modifier = Modifier.weight(1f),
        )
        // A null onView hides the view button entirely rather than showing a disabled one.
        if (onView != null) {
            TextButton(onClick = onView, contentPadding = PaddingValues(horizontal = 8.dp)) {
                Text("보기", color = HubOem.BlueText, fontSize = 12.sp)
            }
        }
    }
}
