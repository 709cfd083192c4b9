/*
 * Holds the backend base URL for repository requests and a Preferences DataStore named
 * auth_settings, shared through any Context.
 */
package com.example.autocallbackapp.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

internal const val BACKEND_URL = "https://backend.example"

val Context.authDataStore: DataStore<Preferences> by preferencesDataStore(name = "auth_settings")
