/*
 * Empties the given mutable preferences by removing every stored key at once.
 */
package com.example.autocallbackapp.data

import androidx.datastore.preferences.core.MutablePreferences

fun clearAuthPreferences(preferences: MutablePreferences) {
    preferences.clear()
}
