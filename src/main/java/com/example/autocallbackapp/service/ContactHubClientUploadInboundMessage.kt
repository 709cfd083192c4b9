/*
 * Uploads one received text message to the server's inbound endpoint, and returns whether it
 * succeeded together with the HTTP status code; a code of 0 means no response was obtained.
 */
package com.example.autocallbackapp.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/** 수신 문자를 ContactHub inbound 로 동기화. */
suspend fun ContactHubClient.uploadInboundMessageRequest(
    token: String,
    baseUrl: String,
    senderPhone: String,
    senderName: String,
    body: String,
    deviceId: String,
    deviceName: String,
    category: String,
    receivedAtIso: String,
): Pair<Boolean, Int> = withContext(Dispatchers.IO) {
    // A blank token or message body skips the request and returns (false, 0).
    if (token.isBlank() || body.isBlank()) return@withContext false to 0
    val normalized = normalizeBaseUrl(baseUrl)
    try {
        val bodyJson = JSONObject()
        bodyJson.put("senderPhone", senderPhone)
        // A blank sender name is left out of the payload instead of being sent empty.
        if (senderName.isNotBlank()) bodyJson.put("senderName", senderName)
        bodyJson.put("body", body)
        bodyJson.put("deviceId", deviceId)
        bodyJson.put("deviceName", deviceName)
        // deviceModel is filled with the same deviceName value.
        bodyJson.put("deviceModel", deviceName)
        bodyJson.put("category", category)
        // receivedAtIso is forwarded exactly as given, without parsing or validation.
        bodyJson.put("receivedAt", receivedAtIso)
        val request = Request.Builder()
            .url("$normalized/api/inbound")
            .header("Authorization", "Bearer $token")
            .post(bodyJson.toString().toRequestBody(jsonMediaType))
            .build()
        // The code lets callers tell rejections apart: a 401 gives (false, 401), while a transport
        // exception gives (false, 0).
        client.newCall(request).execute().use { it.isSuccessful to it.code }
    } catch (e: Exception) {
        false to 0
    }
}
