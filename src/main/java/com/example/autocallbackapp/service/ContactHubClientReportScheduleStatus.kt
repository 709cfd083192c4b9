/*
 * Reports a scheduled send's outcome to the server with an authenticated PUT and collapses every
 * result into one Boolean, true only for a 2xx reply.
 */
package com.example.autocallbackapp.service

import java.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/** 예약 발송 결과 보고. */
suspend fun ContactHubClient.reportScheduleStatusRequest(
    token: String,
    scheduleId: String,
    baseUrl: String,
    status: String,
    errorMsg: String?,
): Boolean = withContext(Dispatchers.IO) {
    // A blank token or schedule ID returns false before any request is built.
    if (token.isBlank() || scheduleId.isBlank()) return@withContext false
    val normalized = normalizeBaseUrl(baseUrl)
    try {
        val bodyJson = JSONObject()
        bodyJson.put("status", status)
        bodyJson.put("sentAt", Instant.now().toString())
        // A null or blank errorMsg leaves the key out entirely rather than sending an empty value.
        if (!errorMsg.isNullOrBlank()) bodyJson.put("errorMsg", errorMsg)
        val request = Request.Builder()
            .url("$normalized/api/schedules/$scheduleId/status")
            .header("Authorization", "Bearer $token")
            .put(bodyJson.toString().toRequestBody(jsonMediaType))
            .build()
        client.newCall(request).execute().use { it.isSuccessful }
    } catch (e: Exception) {
        // Any exception gives false as well, so callers cannot tell a network failure from a
        // rejected report.
        false
    }
}
