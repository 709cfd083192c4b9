/*
 * Asks the hub to disconnect a device and reports only whether the HTTP call succeeded.
 */
package com.example.autocallbackapp.service

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun ContactHubClient.disconnectDeviceRequest(token: String, deviceId: String, baseUrl: String): Boolean {
    if (token.isBlank() || deviceId.isBlank()) return false
    // This runs before the try, so anything it throws is not turned into false.
    val hubUrl = normalizeBaseUrl(baseUrl)
    return try {
        val jsonBody = JSONObject().apply { put("deviceId", deviceId) }.toString()
        val req = Request.Builder()
            .url("$hubUrl/api/devices/disconnect")
            .header("Authorization", "Bearer $token")
            .post(jsonBody.toRequestBody(jsonMediaType))
            .build()
        // The response body is never read; only a 2xx status counts as success.
        client.newCall(req).execute().use { resp ->
            resp.isSuccessful
        }
    } catch (e: Exception) {
        false
    }
}
