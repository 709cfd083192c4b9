/*
 * Holds the main screen's actions and passes each setting change to SettingsRepository inside its
 * own coroutine on viewModelScope, so pending work is cancelled when the view model is cleared.
 * The hub toggle first saves the setting, then either starts real-time sync and runs one sync, or
 * stops sync and sends a disconnect request. Log clearing runs the database delete on the IO
 * dispatcher.
 */
package com.example.autocallbackapp.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.autocallbackapp.data.AppDatabase
import com.example.autocallbackapp.data.SettingsRepository
import com.example.autocallbackapp.service.ContactHubClient
import com.example.autocallbackapp.service.ContactHubQueueWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val db = AppDatabase.getDatabase(application)
    private val settingsRepo = SettingsRepository(application)
    private val hubClient = ContactHubClient()
    private val hubWorker = ContactHubQueueWorker(application)

    // 수동 서버 동기화
    fun syncHubQueueNow(onResult: (String) -> Unit) {

        // viewModelScope runs on the main dispatcher, so onResult receives the syncOnce result
        // string on the main thread, after the sync finishes.
        viewModelScope.launch {
            val result = hubWorker.syncOnce(force = true)
            onResult(result)
        }
    }

    /**
     * Each setter returns the Job from launch, so a caller can wait for the write or cancel it.
     */
    fun updateWeekendBlock(v: Boolean) = viewModelScope.launch { settingsRepo.updateWeekendBlock(v) }

    fun updateMissedCallEnabled(v: Boolean) = viewModelScope.launch { settingsRepo.updateMissedCallEnabled(v) }
    fun updateCallbackEnabled(v: Boolean) = viewModelScope.launch { settingsRepo.updateCallbackEnabled(v) }
    fun clearLogs() = viewModelScope.launch(Dispatchers.IO) { db.callLogDao().clearAllLogs() }



    fun updateHubEnabled(v: Boolean) = viewModelScope.launch {
        settingsRepo.updateHubEnabled(v)

        if (v) {

            startHubRealtimeSync()
            // force = false, unlike the manual sync.
            hubWorker.syncOnce(force = false)

        } else {

            stopHubRealtimeSync()

            // first() reads only the current settings snapshot instead of collecting later
            // updates.
            val settings = settingsRepo.settingsFlow.first()
            val token = settings.hubAuthToken

            // With a blank token, no disconnect request is sent.
            if (token.isNotBlank()) {

                hubClient.disconnectDevice(
                    "https://hub.example",
                    token,
                    authRepo.getDeviceId()
                )
            }
        }
    }

    fun updateHubIncludeImages(v: Boolean) = viewModelScope.launch { settingsRepo.updateHubIncludeImages(v) }

    fun updateHubPollInterval(pollSec: Int) = viewModelScope.launch { settingsRepo.updateHubPollInterval(pollSec) }

    fun updateNotiTargetPackages(packages: Set<String>) = viewModelScope.launch { settingsRepo.updateNotiTargetPackages(packages) }

    fun updateLowCreditAlertEnabled(enabled: Boolean) = viewModelScope.launch { settingsRepo.updateLowCreditAlertEnabled(enabled) }

}
