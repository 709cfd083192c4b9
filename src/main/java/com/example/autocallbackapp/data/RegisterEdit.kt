/*
 * Builds a DataStore edit for a newly registered account that stores the password through
 * SecureCrypto.encrypt. It also marks the user logged in and resets onboarding to false, while any
 * existing consent value is kept.
 */
package com.example.autocallbackapp.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun registerEdit(
    username: String,
    password: String,
    deviceId: String
): suspend (MutablePreferences) -> Unit = { prefs: MutablePreferences ->
    prefs[AuthRepository.KEY_SERVER_URL] = "https://auth-server.example/api/nas-auth"
    prefs[AuthRepository.KEY_USERNAME] = username
    prefs[AuthRepository.KEY_PASSWORD] = SecureCrypto.encrypt(password)
    prefs[AuthRepository.KEY_IS_LOGGED_IN] = true
    prefs[AuthRepository.KEY_DEVICE_ID] = deviceId
    prefs[AuthRepository.KEY_ONBOARDING_COMPLETED] = false
    // KEY_CONSENT_COMPLETED는 건드리지 않음 (기존 값 유지)
}
