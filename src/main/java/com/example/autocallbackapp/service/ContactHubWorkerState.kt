package com.example.autocallbackapp.service

/** State of ContactHubQueueWorker shown to the UI; lastSyncTime is "HH:mm:ss". */
data class ContactHubWorkerState(
    val isPolling: Boolean = false,
    val isProcessing: Boolean = false,
    val statusMessage: String = "",
    val lastSyncTime: String = "",
    val totalProcessed: Int = 0,
    val totalFailed: Int = 0
)
