/*
 * Asks the hub to mark every inbound item as read by posting an empty JSON object. The outcome is
 * reduced to a Boolean.
 */
package com.example.autocallbackapp.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun ContactHubClient.markAllInboundReadRequest(token: String, baseUrl: String): Boolean =
    withContext(Dispatchers.IO) {
        if (token.isBlank()) return@withContext false
        val base = normalizeBaseUrl(baseUrl)
        try {
            val request = Request.Builder()
                .url("$base/api/inbound/mark-all-read")
                .header("Authorization", "Bearer $token")
                .post("{}".toRequestBody(jsonMediaType))
                .build()
            // Returns true only on a 2xx status; the body is never read.
            client.newCall(request).execute().use { response -> response.isSuccessful }
        } catch (e: Exception) {
            // Any network or request-building exception is reported as false.
            false
        }
    }
