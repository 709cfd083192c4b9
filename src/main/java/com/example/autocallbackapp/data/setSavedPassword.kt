/*
 * Stores the password encrypted with SecureCrypto under the password key.
 */
package com.example.autocallbackapp.data

import androidx.datastore.preferences.core.MutablePreferences

fun setSavedPassword(preferences: MutablePreferences, pass: String) {
    preferences[AuthRepository.KEY_PASSWORD] = SecureCrypto.encrypt(pass)
}
