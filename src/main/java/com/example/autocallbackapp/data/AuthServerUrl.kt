/*
 * The auth server's base address: the auth_server_url setting when stored, else BACKEND_URL.
 * Every auth call (nas-auth, register, google, consent, account, send-sms) appends its path to it.
 */
package com.example.autocallbackapp.data

import android.content.Context
import kotlinx.coroutines.flow.first

suspend fun authServerUrl(context: Context): String =
    context.dataStore.data.first()[SettingsRepository.KEY_AUTH_URL]?.takeIf { it.isNotBlank() }?.trimEnd('/') ?: BACKEND_URL
