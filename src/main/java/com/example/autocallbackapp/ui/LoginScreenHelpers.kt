/*
 * Login-screen helpers that drive Google sign-in and draw small visual pieces of the screen. A
 * login runs as a coroutine started in a caller-supplied scope: it turns the loading flag on,
 * clears the error text, gets an ID token and passes it to MainViewModel.loginWithGoogle, whose
 * success callback ends loading and calls onSuccess. Loading, error text and a
 * dialog-style flag live in MutableState objects owned by the caller and shared by these helpers.
 * The flag is raised only after both the local and the view-model errors are cleared, and lowered
 * before the continue callback runs.
 */
package com.example.autocallbackapp.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.autocallbackapp.data.GoogleSignInHelper
import com.example.autocallbackapp.data.GoogleSignInResult
import com.example.autocallbackapp.ui.theme.HubOem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The read and write wrappers touch only a MutableState's value, so writes here recompose whatever
 * composable reads that state.
 */
private fun readLoading(state: MutableState<Boolean>): Boolean = state.value

private fun writeLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText(state: MutableState<String?>): String? = state.value

private fun writeText(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun launchLogin(
    scope: CoroutineScope,
    model: MainViewModel,
    context: Context,
    onSuccess: () -> Unit,
    errorState: MutableState<String?>,
    loadingState: MutableState<Boolean>,
) {
    // The coroutine belongs to the given scope, so cancelling that scope stops a login still in
    // progress.
    scope.launch {
        loginCoroutine(model, context, onSuccess, errorState, loadingState)
    }
}

private suspend fun loginCoroutine(
    model: MainViewModel,
    context: Context,
    onSuccess: () -> Unit,
    errorState: MutableState<String?>,
    loadingState: MutableState<Boolean>,
) {
    // Loading goes on and the old error is cleared before any network work, so a retry never shows
    // a stale message.
    writeLoading(loadingState, true)
    writeText(errorState, null)
    try {
        val idToken = (GoogleSignInHelper.signIn(context) as? GoogleSignInResult.Success)?.idToken
        // A null token ends the attempt quietly, with loading reset and no error text shown.
        if (idToken == null) {
            writeLoading(loadingState, false)
            return
        }
        // Loading is reset inside the callback rather than after this call, so it stays on until
        // loginWithGoogle succeeds; a failure is reported through the model's authError.
        model.loginWithGoogle(idToken) {
            writeLoading(loadingState, false)
            onSuccess()
        }
    } catch (e: Exception) {
        // Any exception from getting the token or starting signIn still resets loading, and its
        // message, or a fixed fallback, becomes the error text.
        writeLoading(loadingState, false)
        writeText(errorState, e.message ?: "로그인 중 오류가 발생했습니다")
    }
}

private fun showFlagAfterClearingError(
    model: MainViewModel,
    errorState: MutableState<String?>,
    flagState: MutableState<Boolean>,
) {
    // Both error sources are cleared first, so the flagged view never opens next to an old sign-in
    // error.
    writeText(errorState, null)
    model.clearAuthError()
    writeFlag(flagState, true)
}

// Failures to open the link (e.g. no browser installed) are ignored.
internal fun RowScope.openTerms(context: Context) {
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/terms")))
    }
}

// Failures to open the link (e.g. no browser installed) are ignored.
internal fun RowScope.openPrivacy(context: Context) {
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/privacy")))
    }
}

private fun hideFlagAndContinue(onContinue: () -> Unit, flagState: MutableState<Boolean>) {
    // The flag is lowered before onContinue runs, so the callback already sees it hidden.
    writeFlag(flagState, false)
    onContinue()
}

@Composable
private fun FeatureMiniPill(text: String) {
    // The clip and the border use the same 20.dp shape, so the fill and outline share corners; the
    // padding comes after the border, so it sits inside the outline.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(HubOem.Surface)
            .border(1.dp, HubOem.Border, RoundedCornerShape(20.dp))
            .padding(horizontal = 10.dp, vertical = 5.dp),
    ) {
        Text(
            text = text,
            color = HubOem.TextSecondary,
            fontSize = 11.5.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
private fun GoogleLogoBadge(logoSize: Dp) {
    Canvas(modifier = Modifier.size(logoSize)) {
        // Stroke width is 20% of the smaller side, and the arc box is shrunk by one stroke and
        // offset by half of one so the thick stroke stays inside the canvas; for a 20px badge the
        // stroke is 4px and the arcs use a 16x16 box at (2,2).
        val stroke = size.minDimension * 0.2f
        val arcSize = Size(size.width - stroke, size.height - stroke)
        val arcTopLeft = Offset(stroke / 2f, stroke / 2f)
        // Angles are in degrees clockwise from 3 o'clock, so this arc runs from -145 to -45 across
        // the top, and the next ones cover 145 to 215 on the left, 40 to 145 on the bottom and -10
        // to 45 on the right.
        drawArc(
            color = Color(0xFFEA4335),
            startAngle = -145f,
            sweepAngle = 100f,
            useCenter = false,
            topLeft = arcTopLeft,
            size = arcSize,
            style = Stroke(width = stroke, cap = StrokeCap.Butt),
        )
        drawArc(
            color = Color(0xFFFBBC05),
            startAngle = 145f,
            sweepAngle = 70f,
            useCenter = false,
            topLeft = arcTopLeft,
            size = arcSize,
            style = Stroke(width = stroke, cap = StrokeCap.Butt),
        )
        drawArc(
            color = Color(0xFF34A853),
            startAngle = 40f,
            sweepAngle = 105f,
            useCenter = false,
            topLeft = arcTopLeft,
            size = arcSize,
            style = Stroke(width = stroke, cap = StrokeCap.Butt),
        )
        drawArc(
            color = Color(0xFF4285F4),
            startAngle = -10f,
            sweepAngle = 55f,
            useCenter = false,
            topLeft = arcTopLeft,
            size = arcSize,
            style = Stroke(width = stroke, cap = StrokeCap.Butt),
        )
        // The gap left between -45 and -10 opens the ring at the upper right, and this bar from
        // 52% to 92% of the width at mid-height closes the G shape.
        drawLine(
            color = Color(0xFF4285F4),
            start = Offset(size.width * 0.52f, size.height * 0.5f),
            end = Offset(size.width * 0.92f, size.height * 0.5f),
            strokeWidth = stroke,
        )
    }
}
