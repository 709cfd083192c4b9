/*
 * Deletes the file at the path on IO; missing files are skipped and delete failures are ignored.
 */
package com.example.autocallbackapp.ui

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun removeImageFile(path: String) {
    withContext(Dispatchers.IO) {
        val f = File(path)
        if (f.exists()) f.delete()
    }
}
