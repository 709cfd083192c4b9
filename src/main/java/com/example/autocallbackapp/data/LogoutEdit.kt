/*
 * Marks the user logged out and blanks the password, leaving the other stored keys as they were.
 */
package com.example.autocallbackapp.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun logoutEdit(): suspend (MutablePreferences) -> Unit = { prefs: MutablePreferences ->
    prefs[AuthRepository.KEY_IS_LOGGED_IN] = false
    prefs[AuthRepository.KEY_PASSWORD] = ""
}
