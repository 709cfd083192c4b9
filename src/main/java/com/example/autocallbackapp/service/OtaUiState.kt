/*
 * Read-only snapshot of the update modal's state; change it with copy(), since every field is a
 * val.
 */
package com.example.autocallbackapp.service

/**
 * The defaults describe a closed, idle modal with zero progress and no info or messages.
 */
data class OtaUiState(
    val isModalOpen: Boolean = false,
    val isChecking: Boolean = false,
    val isUpdateAvailable: Boolean = false,
    val isDownloading: Boolean = false,
    val downloadProgress: Int = 0,
    val info: AppVersionInfo? = null,
    val statusText: String? = null,
    val errorMessage: String? = null
)
