/*
 * Suspends until one hub worker sync pass, called with false, completes on IO.
 */
package com.example.autocallbackapp.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun registerSync(model: MainViewModel) {
    withContext(Dispatchers.IO) {
        model.hubWorker.syncOnce(false)
    }
}
