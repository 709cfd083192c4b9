/*
 * Sets an inbound message's read flag on the server with an authenticated PUT to that message's
 * read path, returning true only on 2xx.
 */
package com.example.autocallbackapp.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/** inbound 메시지 읽음 상태 변경. */
suspend fun ContactHubClient.updateInboundReadRequest(
    token: String,
    messageId: String,
    baseUrl: String,
    isRead: Boolean,
): Boolean = withContext(Dispatchers.IO) {
    // A blank messageId is rejected here because it would leave an empty segment in the URL path.
    if (token.isBlank() || messageId.isBlank()) return@withContext false
    val normalized = normalizeBaseUrl(baseUrl)
    try {
        val json = JSONObject()
        json.put("isRead", isRead)
        val request = Request.Builder()
            .url("$normalized/api/inbound/$messageId/read")
            .header("Authorization", "Bearer $token")
            .put(json.toString().toRequestBody(jsonMediaType))
            .build()
        client.newCall(request).execute().use { it.isSuccessful }
    } catch (e: Exception) {
        // Exceptions return false, the same result as a non-2xx reply.
        false
    }
}
