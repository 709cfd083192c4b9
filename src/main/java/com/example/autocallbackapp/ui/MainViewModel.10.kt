/*
 * Connects UI actions to the hub client and the stored settings. Each action launches a coroutine
 * in viewModelScope, reads the settings once, runs the hub call or the image save, and reports a
 * success flag and a message through the caller's callback. The template calls send the auth token
 * from those settings. Image attachment appends the saved result to the attached image list and
 * writes that list back through the repository.
 */
package com.example.autocallbackapp.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.autocallbackapp.data.SettingsRepository
import com.example.autocallbackapp.service.ContactHubClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val settingsRepo = SettingsRepository(application.applicationContext)

    private val hubClient = ContactHubClient()

    fun saveMyTemplate(
        title: String,
        body: String,
        onResult: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            // first() reads one settings value and stops collecting, so a token change after this
            // point does not affect the running request.
            val settings = settingsRepo.getSettingsFlow().first()
            val (success, message) = hubClient.saveMyTemplate(
                "https://hub.example",
                settings.hubAuthToken,
                title,
                body
            )
            // viewModelScope runs on the main dispatcher, so the callback can update UI directly.
            onResult(success, message)
        }
    }

    fun deleteMyTemplate(
        id: String,
        onResult: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            val settings = settingsRepo.getSettingsFlow().first()
            val (success, message) = hubClient.deleteMyTemplate(
                "https://hub.example",
                settings.hubAuthToken,
                id
            )
            onResult(success, message)
        }
    }

    fun attachTemplateImage(
        imageUrl: String,
        onResult: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            val app = getApplication<Application>()
            // Fetch and store the image card off the main thread; null means it failed.
            val saved = withContext(Dispatchers.IO) {
                saveTemplateImage(app, imageUrl)
            }
            // On failure the settings are left unchanged.
            if (saved == null) {
                onResult(false, "사진 카드를 불러오지 못했습니다. 네트워크를 확인해 주세요.")
                return@launch
            }

            // The current list is copied and extended, so [a, b] becomes [a, b, saved]. Entries
            // are not checked for duplicates.
            val currentList = getSettingsState().value.attachedImagePaths.toMutableList()
            currentList.add(saved)
            settingsRepo.updateImages(currentList)
            onResult(true, "사진(MMS) 카드가 첨부 이미지에 추가되었습니다.")
        }
    }

    override fun onCleared() {
        // Realtime sync is stopped when the model is torn down, and viewModelScope cancels any
        // coroutine still running.
        stopHubRealtimeSync()
        super.onCleared()
    }
}
