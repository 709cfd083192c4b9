package com.example.autocallbackapp.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.autocallbackapp.data.SettingsRepository
import com.example.autocallbackapp.service.ContactHubClient
import com.example.autocallbackapp.service.HubTemplateListResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Connects UI actions to the hub client and the settings repository. Every action runs in
 * viewModelScope, so work still pending is cancelled when the view model is cleared.
 */
class MainViewModel(
    application: Application,
    private val settingsRepo: SettingsRepository,
    private val hubClient: ContactHubClient
) : AndroidViewModel(application) {

    // ── Inbound read-status ───────────────────────────────────────────────────

    fun toggleInboundRead(messageId: String, isRead: Boolean) {
        viewModelScope.launch {
            // The session is resolved on each call. A blank token ends the coroutine silently,
            // with no request and no refresh.
            val (url, token) = resolveHubSession()
            if (token.isBlank()) return@launch
            val ok = hubClient.updateInboundRead(url, token, messageId, isRead)
            // The inbound list is reloaded only when the hub reports success, so a failed update
            // leaves the shown read state as it was.
            if (ok) refreshInboundMessages()
        }
    }

    fun markAllInboundRead() {
        viewModelScope.launch {
            val (url, token) = resolveHubSession()
            if (token.isBlank()) return@launch
            val ok = hubClient.markAllInboundRead(url, token)
            if (ok) refreshInboundMessages()
        }
    }

    // ── Image management ──────────────────────────────────────────────────────

    fun importImages(uris: List<Uri>) = viewModelScope.launch {
        val context = getApplication<Application>()
        // File copies run on the IO dispatcher, and the settings list is read only after they
        // finish.
        val paths = withContext(Dispatchers.IO) { saveImages(context, uris) }
        val current = settingsState.value.attachedImagePaths.toMutableList()
        // New paths are appended in the order of the given URIs, and duplicates are not filtered.
        current += paths
        settingsRepo.updateImages(current)
    }

    fun removeImage(path: String) = viewModelScope.launch {
        // The file is deleted before its path is removed from settings.
        withContext(Dispatchers.IO) { removeImageFile(path) }
        val current = settingsState.value.attachedImagePaths.toMutableList()
        // remove drops only the first equal entry. An absent path leaves the list unchanged, but
        // the list is still written back.
        current.remove(path)
        settingsRepo.updateImages(current)
    }

    // ── Templates ─────────────────────────────────────────────────────────────

    fun fetchTemplates(type: String, category: String = "", query: String = "", onResult: (HubTemplateListResult) -> Unit) {
        viewModelScope.launch {
            // first() takes a single settings snapshot, so the token used is the one stored at
            // call time.
            val settings = settingsRepo.settingsFlow.first()
            val result = hubClient.fetchTemplates("https://hub.example", settings.hubAuthToken, type = type, category = category, query = query)
            // onResult runs in the launched coroutine on the view model's main dispatcher.
            onResult(result)
        }
    }

    fun fetchMyTemplates(query: String = "", onResult: (HubTemplateListResult) -> Unit) {
        viewModelScope.launch {
            val settings = settingsRepo.settingsFlow.first()
            // Unlike the inbound actions, this call does not check for a blank token, so whatever
            // the hub returns is passed to onResult.
            val result = hubClient.fetchMyTemplates("https://hub.example", settings.hubAuthToken, query = query)
            onResult(result)
        }
    }
}
