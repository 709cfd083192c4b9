/*
 * Keeps the main screen's hub link alive and forwards message-refinement requests to the hub
 * client. startHubRealtimeSync starts two loops on the IO dispatcher, each gated on authRepo's
 * login state: one listens for inbound events, the other sends heartbeats. stopHubRealtimeSync
 * cancels both. The loops share _inboundState, whose isRealtimeConnected flag goes true on connect
 * and back to false when the stream ends, the user is logged out, or sync stops.
 */
package com.example.autocallbackapp.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.autocallbackapp.data.AuthRepository
import com.example.autocallbackapp.data.CallbackSettings
import com.example.autocallbackapp.data.SettingsRepository
import com.example.autocallbackapp.service.ContactHubClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val settingsRepo = SettingsRepository(application.applicationContext)
    val authRepo = AuthRepository(application.applicationContext)
    private val hubClient = ContactHubClient()
    private val _inboundState = MutableStateFlow(InboundMessagesUiState())

    /**
     * Yields the trimmed URL, the token and true only when both are non-blank; for example, " x "
     * with token "t" gives ("x", "t", true), while a blank token gives two empty strings and
     * false.
     */
    private suspend fun resolveHubCredentials(settings: CallbackSettings): Triple<String, String, Boolean> {
        val (url, token) = authRepo.getSavedCredentials()
        val resolvedUrl = url.trim()
        return if (resolvedUrl.isNotBlank() && token.isNotBlank()) {
            Triple(resolvedUrl, token, true)
        } else Triple("", "", false)
    }

    fun refineCallbackMessage(
        originalText: String,
        tone: String,
        onResult: (ContactHubClient.RefineMessageResult) -> Unit,
    ) {
        val productionUrl = "https://sms.example"
        viewModelScope.launch {
            // first() reads one settings snapshot instead of observing changes, and the token
            // comes from settings, not authRepo.
            val settings = settingsRepo.settingsFlow.first()
            val result = hubClient.refineMessage(
                baseUrl = productionUrl,
                authToken = settings.hubAuthToken,
                originalText = originalText,
                tone = tone,
            )
            // No dispatcher is given, so onResult runs on viewModelScope's default main
            // dispatcher.
            onResult(result)
        }
    }

    private var realtimeSyncJob: Job? = null
    private var heartbeatJob: Job? = null

    fun startHubRealtimeSync() {
        // A repeat call while the listener is active launches nothing; the heartbeat has its own
        // guard below, so either loop restarts alone if it has ended.
        if (realtimeSyncJob?.isActive != true) {
            realtimeSyncJob = viewModelScope.launch(Dispatchers.IO) {
                while (isActive) {
                    // While logged out, the flag stays false and login is rechecked every 5
                    // seconds.
                    if (!authRepo.isUserLoggedIn()) {
                        _inboundState.value = _inboundState.value.copy(isRealtimeConnected = false)
                        delay(5000)
                        continue
                    }

                    val (url, token, _) = resolveHubSession()

                    if (token.isNotBlank()) {
                        try {
                            // This call returns only when the stream ends; each inbound event
                            // calls refreshInboundMessages.
                            hubClient.listenInboundSse(
                                baseUrl = url,
                                authToken = token,
                                onConnected = {
                                    _inboundState.value = _inboundState.value.copy(isRealtimeConnected = true)
                                },
                                onInboundMessageReceived = {
                                    refreshInboundMessages()
                                }
                            )
                        } catch (e: Exception) {
                            // 연결 끊김 또는 에러 시 5초 후 재시도
                        } finally {
                            // Clears the flag whether the stream returned, threw or was cancelled.
                            _inboundState.value = _inboundState.value.copy(isRealtimeConnected = false)
                        }
                    }
                    // The same 5-second pause applies before reconnecting and when the token is
                    // blank.
                    delay(5000)
                }
            }
        }

        if (heartbeatJob?.isActive == true) return
        heartbeatJob = viewModelScope.launch(Dispatchers.IO) {
            while (isActive) {
                if (authRepo.isUserLoggedIn()) {
                    val (url, token, _) = resolveHubSession()
                    if (token.isNotBlank()) {
                        val deviceId = authRepo.getDeviceId()
                        // trim drops the edge space when either Build field is empty.
                        val deviceName = "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}".trim()
                        hubClient.sendHeartbeat(url, token, deviceId, deviceName)
                    }
                }
                // Runs every 30 seconds, sending only while logged in with a non-blank token.
                delay(30000)
            }
        }
    }

    fun stopHubRealtimeSync() {
        realtimeSyncJob?.cancel()
        realtimeSyncJob = null
        heartbeatJob?.cancel()
        heartbeatJob = null
        _inboundState.value = _inboundState.value.copy(isRealtimeConnected = false)
    }

}
