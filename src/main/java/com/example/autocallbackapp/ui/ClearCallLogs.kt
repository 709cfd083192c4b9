/*
 * Deletes every call log row through the DAO on the IO dispatcher.
 */
package com.example.autocallbackapp.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun clearCallLogs(model: MainViewModel) {
    withContext(Dispatchers.IO) {
        model.db.callLogDao().clearAllLogs()
    }
}
