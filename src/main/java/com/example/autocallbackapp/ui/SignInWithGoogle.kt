/*
 * Runs one Google sign-in attempt, shows progress and errors through two Compose states, and
 * passes a successful ID token to the view model's login.
 */
package com.example.autocallbackapp.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.autocallbackapp.data.GoogleSignInHelper
import com.example.autocallbackapp.data.GoogleSignInResult

internal suspend fun signInWithGoogle(
  viewModel: MainViewModel,
  context: Context,
  onLoginSuccess: () -> Unit,
  googleLoading: MutableState<Boolean>,
  googleError: MutableState<String?>,
) {
  // Turn loading on and clear earlier errors from both sources first.
  googleLoading.value = true
  googleError.value = null
  viewModel.clearAuthError()

  try {
    when (val result = GoogleSignInHelper.signIn(context)) {
      is GoogleSignInResult.Success -> {
        viewModel.loginWithGoogle(
          result.idToken,
          onLoginSuccess
        )
      }
      is GoogleSignInResult.Cancelled -> {
        // User cancelled, no need to show error
      }
      is GoogleSignInResult.Error -> {
        googleError.value = result.message
      }
    }
  } finally {
    // Runs even on an exception or cancellation, so loading is always reset.
    googleLoading.value = false
  }
}
