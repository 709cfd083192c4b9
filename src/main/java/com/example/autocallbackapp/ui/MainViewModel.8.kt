/*
 * Loads inbound messages from a contact hub into an observable UI state. refreshInboundMessages
 * reads the settings once, resolves credentials and a hub session, then fetches messages using the
 * current search, device and unread filters. On a 401 it logs in again, saves the new token and
 * retries once. Dashboard metrics are fetched only after a successful message fetch, and every
 * exit path clears isLoading.
 */
package com.example.autocallbackapp.ui

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.autocallbackapp.data.SettingsRepository
import com.example.autocallbackapp.service.ContactHubClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val settingsRepo = SettingsRepository(application)

    private val hubClient = ContactHubClient()

    /**
     * Single state holder. Every update copies the current value, so fields a step does not touch
     * keep their earlier values.
     */
    private val _inboundState = MutableStateFlow(InboundMessagesUiState())
    fun refreshInboundMessages() {
        viewModelScope.launch {
            // Shows progress and clears the old error before any network work. Previously loaded
            // items stay visible until they are replaced.
            _inboundState.value = _inboundState.value.copy(
                isLoading = true,
                errorMessage = null
            )

            // first() takes one snapshot of the settings, so later changes to the settings do not
            // restart this refresh.
            val settings = settingsRepo.settingsFlow.first()
            val (username, password, loginAttempted) = resolveHubCredentials(settings)
            // A stored token or a complete username/password pair counts as usable hub access.
            val canRetryWithLogin = settings.hubAuthToken.isNotBlank() ||
                (username.isNotBlank() && password.isNotBlank())

            val (baseUrl, sessionToken, sessionError) = resolveHubSession()
            // A blank token stops the refresh even when no error was reported; in that case the
            // fixed login-required message is shown.
            if (sessionError != null || sessionToken.isBlank()) {

                val current = _inboundState.value
                _inboundState.value = current.copy(
                    isLoading = false,
                    canRetryLogin = canRetryWithLogin,
                    hubLoginAttempted = loginAttempted,
                    errorMessage = sessionError
                        ?: "허브 로그인 정보가 필요합니다."
                )
                return@launch
            }

            // The filters are read once and reused for the retry, so both requests send the same
            // query even if the user changes the filters in between.
            val snapshot = _inboundState.value
            var effectiveToken = sessionToken
            var fetch = hubClient.fetchInboundMessages(
                baseUrl = baseUrl,
                authToken = effectiveToken,
                query = snapshot.searchQuery,
                sourceDeviceId = snapshot.selectedDeviceId,
                unreadOnly = snapshot.unreadOnly
            )

            // Expired session: log in again with the stored credentials and retry once.
            if (!fetch.success && fetch.httpCode == 401 && username.isNotBlank() && password.isNotBlank()) {
                val deviceId = authRepo.deviceId
                // trim drops the joining space when either build field is empty.
                val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
                val login = hubClient.login(baseUrl, username, password, deviceId, deviceName)
                if (login.success && login.token.isNotBlank()) {
                    effectiveToken = login.token
                    // Saves the new token before the retry, so it stays stored even if the retried
                    // fetch fails.
                    settingsRepo.updateHubAuthToken(effectiveToken)
                    fetch = hubClient.fetchInboundMessages(
                        baseUrl = baseUrl,
                        authToken = effectiveToken,
                        query = snapshot.searchQuery,
                        sourceDeviceId = snapshot.selectedDeviceId,
                        unreadOnly = snapshot.unreadOnly
                    )
                }
            }

            // A null metrics response keeps the previous metrics, and a failed fetch never asks
            // for metrics at all.
            val refreshedMetrics = if (fetch.success) {
                hubClient.fetchDashboardMetrics(baseUrl, effectiveToken)
                    ?: _inboundState.value.metrics
            } else {
                _inboundState.value.metrics
            }

            if (fetch.success) {
                // Stamps the refresh time in the default locale, for example 14:05:09.
                val formatter = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                val current = _inboundState.value
                _inboundState.value = current.copy(
                    isLoading = false,
                    items = fetch.items,
                    sourceDevices = fetch.devices,
                    metrics = refreshedMetrics,
                    totalCount = fetch.totalCount,
                    unreadCount = fetch.unreadCount,
                    canRetryLogin = true,
                    hubLoginAttempted = loginAttempted,
                    errorMessage = null,
                    lastRefreshedAtText = formatter.format(Date())
                )
            } else {
                val current = _inboundState.value
                // On failure, the items, devices and counts from the last successful load remain;
                // only the error and login flags change.
                _inboundState.value = current.copy(
                    isLoading = false,
                    errorMessage = fetch.errorMessage ?: "수신 문자 조회 실패",
                    canRetryLogin = canRetryWithLogin,
                    hubLoginAttempted = loginAttempted
                )
            }
        }
    }
}
