/*
 * Builds a DataStore edit for a Google sign-in that stores the URL, username, device ID and a
 * logged-in flag with an empty password. Consent counts as completed when it is not required, and
 * onboarding is reset only for new users.
 */
package com.example.autocallbackapp.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun loginWithGoogleEdit(
    username: String,
    deviceId: String,
    consentRequired: Boolean,
    isNewUser: Boolean
): suspend (MutablePreferences) -> Unit = { prefs: MutablePreferences ->
    prefs[AuthRepository.KEY_SERVER_URL] = "https://auth-server.example/api/nas-auth"
    prefs[AuthRepository.KEY_USERNAME] = username
    prefs[AuthRepository.KEY_PASSWORD] = "" // 구글 로그인은 패스워드 없음
    prefs[AuthRepository.KEY_IS_LOGGED_IN] = true
    prefs[AuthRepository.KEY_DEVICE_ID] = deviceId
    prefs[AuthRepository.KEY_CONSENT_COMPLETED] = !consentRequired
    if (isNewUser) {
        prefs[AuthRepository.KEY_ONBOARDING_COMPLETED] = false
    }
}
