/*
 * Writes a login's server URL, username, device id and SecureCrypto-encrypted password into the
 * given preferences, and sets the logged-in flag to true.
 */
package com.example.autocallbackapp.data

import androidx.datastore.preferences.core.MutablePreferences

fun saveLoginPreferences(
    preferences: MutablePreferences,
    serverUrl: String,
    username: String,
    password: String,
    deviceId: String
) {
    preferences[AuthRepository.KEY_SERVER_URL] = serverUrl
    preferences[AuthRepository.KEY_USERNAME] = username
    preferences[AuthRepository.KEY_PASSWORD] = SecureCrypto.encrypt(password)
    preferences[AuthRepository.KEY_IS_LOGGED_IN] = true
    preferences[AuthRepository.KEY_DEVICE_ID] = deviceId
}

/** DataStore edit for an ID login, in the registerEdit/logoutEdit factory form. */
internal fun loginEdit(
    serverUrl: String,
    username: String,
    password: String,
    deviceId: String
): suspend (MutablePreferences) -> Unit = { prefs -> saveLoginPreferences(prefs, serverUrl, username, password, deviceId) }
