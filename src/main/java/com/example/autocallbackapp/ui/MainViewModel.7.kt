/*
 * Holds the inbound-message screen state in a single state flow and resolves a hub session for it.
 * Each filter setter copies the current state with one field changed, then calls
 * refreshInboundMessages, so the refresh runs after the new filter is in place. resolveHubSession
 * reads the settings once, reuses a stored token if there is one, and otherwise logs in and saves
 * the new token.
 */
package com.example.autocallbackapp.ui

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import com.example.autocallbackapp.data.AuthRepository
import com.example.autocallbackapp.data.SettingsRepository
import com.example.autocallbackapp.service.ContactHubClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

class MainViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val settingsRepo = SettingsRepository(application)
    private val authRepo = AuthRepository(application)
    private val hubClient = ContactHubClient()
    /**
     * Changed only through copy, so each update keeps the fields it does not name.
     */
    private val _inboundState = MutableStateFlow(InboundMessagesUiState())

    // Returns (base URL, auth token, error message); the token is empty when an error message is set.
    private suspend fun resolveHubSession(): Triple<String, String, String?> {
        // first() takes a single snapshot of the settings rather than collecting later updates.
        val settings = settingsRepo.getSettingsFlow().first()
        val baseUrl = "https://sms.example"
        val (username, password, usingSavedCredentials) = resolveHubCredentials(settings)

        val token = settings.hubAuthToken
        // A non-blank saved token is returned without checking credentials or contacting the hub.
        val resolvedToken = if (token.isNotBlank()) {
            token
        } else {
            if (username.isBlank() || password.isBlank()) {
                return Triple(baseUrl, "", "로그인 계정 정보를 확인할 수 없습니다. 다시 로그인해 주세요.")
            }
            val result = hubClient.login(
                baseUrl = baseUrl,
                loginId = username,
                password = password,
                deviceId = authRepo.getDeviceId(),
                deviceName = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
            )
            if (!result.success || result.token.isBlank()) {
                return Triple(baseUrl, "", result.message)
            }
            // Saving the token means later calls take the saved-token branch and skip login.
            settingsRepo.updateHubAuthToken(result.token)
            result.token
        }

        // Reached only on success; the error returns leave usingSavedCredentials unchanged.
        _inboundState.value = _inboundState.value.copy(
            usingSavedCredentials = usingSavedCredentials,
        )
        return Triple(baseUrl, resolvedToken, null)
    }

    fun updateInboundSearchQuery(query: String) {
        _inboundState.value = _inboundState.value.copy(
            searchQuery = query,
        )
        refreshInboundMessages()
    }

    fun selectInboundDevice(deviceId: String) {
        _inboundState.value = _inboundState.value.copy(
            deviceFilter = deviceId,
        )
        refreshInboundMessages()
    }

    fun toggleInboundUnreadOnly(unreadOnly: Boolean) {
        _inboundState.value = _inboundState.value.copy(
            unreadOnly = unreadOnly,
        )
        refreshInboundMessages()
    }

    /**
     * Resets all three filters in one copy, so a single refresh follows rather than three.
     */
    fun resetInboundFilters() {
        _inboundState.value = _inboundState.value.copy(
            searchQuery = "",
            deviceFilter = "ALL",
            unreadOnly = false,
        )
        refreshInboundMessages()
    }

}
