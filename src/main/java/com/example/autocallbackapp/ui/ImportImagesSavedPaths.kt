/*
 * Copies gallery images chosen by URI into new files under filesDir/images and returns their
 * absolute paths in input order. Each image is decoded, shrunk when either side exceeds 1280
 * pixels, and saved as JPEG at quality 85; streams that cannot be decoded are copied raw.
 */
package com.example.autocallbackapp.ui

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import java.io.File
import java.io.FileOutputStream
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 갤러리 복사: filesDir/images/, 1280px 초과만 리사이징 */
internal suspend fun importImagesSavedPaths(
    context: Application,
    uris: List<Uri>
): List<String> = withContext(Dispatchers.IO) {
    val dir = File(context.filesDir, "images").apply { if (!exists()) mkdirs() }
    val out = mutableListOf<String>()
    for (uri in uris) {
        try {
            val file = File(dir, "IMG_${UUID.randomUUID()}.jpg")
            context.contentResolver.openInputStream(uri)?.use { inp ->
                val bmp = BitmapFactory.decodeStream(inp)
                if (bmp != null) {
                    val w = bmp.width; val h = bmp.height
                    val scaled = if (w <= 1280 && h <= 1280) {
                        bmp
                    } else {
                        // Keeps the aspect ratio so the longer side becomes 1280: 2560x1920 gives
                        // a scale of 0.5 and a size of 1280x960.
                        val scale = 1280f / maxOf(w, h)
                        Bitmap.createScaledBitmap(
                            bmp, (w * scale).toInt(), (h * scale).toInt(), true
                        )
                    }
                    FileOutputStream(file).use { fo ->
                        scaled.compress(Bitmap.CompressFormat.JPEG, 85, fo)
                    }
                    // Recycles the original only when a scaled copy was made, because otherwise it
                    // is the bitmap just written.
                    if (scaled != bmp) bmp.recycle()
                } else {
                    // Not decodable as a bitmap: the decoder has read from this stream, so the file
                    // is copied as-is from a fresh one
                    FileOutputStream(file).use { fo -> context.contentResolver.openInputStream(uri)?.use { it.copyTo(fo) } }
                }
            }
            // A URI that throws, or that gives no stream and so no file, is skipped, so the result
            // can be shorter than the input.
            if (file.exists()) out.add(file.absolutePath)
        } catch (e: Exception) {}
    }
    out
}
