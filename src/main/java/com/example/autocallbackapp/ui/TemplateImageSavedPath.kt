/*
 * Downloads one hub template image into a new, uniquely named file under filesDir/images off the
 * main thread, and returns its absolute path or null.
 */
package com.example.autocallbackapp.ui

import android.app.Application

import java.io.File
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/** 허브 템플릿 전체 이미지 URL → 로컬 filesDir/images/... (1건, 실패 시 null) */
internal suspend fun templateImageSavedPath(
    context: Application,
    imageUrl: String,
    model: MainViewModel
): String? = withContext(Dispatchers.IO) {
    val dir = File(context.filesDir, "images").apply { if (!exists()) mkdirs() }
    // The extension is png only when the URL ends in .png in any letter case.
    val ext = when {
        imageUrl.lowercase().endsWith(".png") -> "png"
        else -> "jpg"
    }
    val f = File(dir, "TPL_${UUID.randomUUID()}.$ext")
    val baseUrl = model.settingsRepo.settingsFlow.first().hubServerUrl
    val ok = model.hubClient.downloadTemplateImage(baseUrl, imageUrl, f)
    // Success also requires a non-empty file on disk.
    if (ok && f.exists() && f.length() > 0L) f.absolutePath else null
}
