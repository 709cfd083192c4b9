/*
 * Runs a single hub worker sync pass, with false, on the IO dispatcher.
 */
package com.example.autocallbackapp.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loginSync(model: MainViewModel) {
    withContext(Dispatchers.IO) {
        model.hubWorker.syncOnce(false)
    }
}
