/*
 * Sends a device heartbeat with its ID and name through an authenticated POST, and returns true
 * only on a 2xx response.
 */
package com.example.autocallbackapp.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/** 디바이스 heartbeat ping 전송. */
suspend fun ContactHubClient.sendHeartbeatRequest(
    token: String,
    baseUrl: String,
    deviceId: String,
    deviceName: String,
): Boolean = withContext(Dispatchers.IO) {
    // With no token, no request is made and the result is false.
    if (token.isBlank()) return@withContext false
    val normalized = normalizeBaseUrl(baseUrl)
    try {
        val json = JSONObject()
        json.put("deviceId", deviceId)
        json.put("deviceName", deviceName)
        val request = Request.Builder()
            .url("$normalized/api/devices/heartbeat")
            .header("Authorization", "Bearer $token")
            .post(json.toString().toRequestBody(jsonMediaType))
            .build()
        // The response is closed by use, and its body is never read: only the status decides the
        // result.
        client.newCall(request).execute().use { it.isSuccessful }
    } catch (e: Exception) {
        false
    }
}
