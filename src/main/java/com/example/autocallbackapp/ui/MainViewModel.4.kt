/*
 * Relays UI actions to a settings store and an over-the-air update manager, running each call in
 * the view model's coroutine scope, so pending work is cancelled when the view model is cleared.
 * Each setter returns its launched Job without waiting on it.
 */
package com.example.autocallbackapp.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.autocallbackapp.data.SettingsRepository
import com.example.autocallbackapp.service.OtaUpdateManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val settingsRepo = SettingsRepository(application)
    private val otaManager = OtaUpdateManager(application)

    fun downloadAndInstallOta() {
        viewModelScope.launch {
            // first() reads one current snapshot of the settings and then stops collecting, so
            // later edits do not start another download.
            val s = settingsRepo.settingsFlow.first()
            // A blank or whitespace-only server URL falls back to the default hub address.
            val base = s.hubServerUrl.ifBlank { "https://hub.example" }
            otaManager.downloadAndInstall(base)
        }
    }

    fun dismissOtaModal() {
        otaManager.dismissModal()
    }

    /**
     * Callers may keep the returned Job to join or cancel the write.
     */
    fun updateMessage(text: String) = viewModelScope.launch { settingsRepo.updateMessageText(text) }
    fun updateSituationMessages(incoming: String, outgoing: String, missed: String) = 
        viewModelScope.launch { settingsRepo.updateSituationMessages(incoming, outgoing, missed) }

    fun updateOutgoingCallEnabled(v: Boolean) = viewModelScope.launch { settingsRepo.updateOutgoingCallEnabled(v) }
    fun addExcludedNumber(phone: String) = viewModelScope.launch { settingsRepo.addExcludedNumber(phone) }
    fun removeExcludedNumber(phone: String) = viewModelScope.launch { settingsRepo.removeExcludedNumber(phone) }
    fun updateExcludeContacts(v: Boolean) = viewModelScope.launch { settingsRepo.updateExcludeContacts(v) }
    fun updateExcludeRep(v: Boolean) = viewModelScope.launch { settingsRepo.updateExcludeRepresentative(v) }
    fun updateCooldown(enabled: Boolean, hours: Int) = viewModelScope.launch { settingsRepo.updateCooldown(enabled, hours) }
    /**
     * Start and end hours and minutes are passed on as given.
     */
    fun updateNightBlock(enabled: Boolean, sH: Int, sM: Int, eH: Int, eM: Int) =
        viewModelScope.launch { settingsRepo.updateNightBlock(enabled, sH, sM, eH, eM) }

}
