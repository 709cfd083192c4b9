/*
 * Performs one hub worker sync pass with argument false off the main thread.
 */
package com.example.autocallbackapp.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loginWithGoogleSync(model: MainViewModel) {
    withContext(Dispatchers.IO) {
        model.hubWorker.syncOnce(false)
    }
}
