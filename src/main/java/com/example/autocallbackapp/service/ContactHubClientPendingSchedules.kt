/*
 * Fetches the schedules waiting for this account with a bearer-token GET and maps them into
 * HubSchedulesResponse. Failures come back as values: httpCode 401 for a missing token (the queue
 * worker re-logs in on 401), the HTTP code for a rejected reply, and 0 for a thrown exception.
 */
package com.example.autocallbackapp.service

import okhttp3.Request
import org.json.JSONObject

internal fun ContactHubClient.fetchPendingSchedulesRequest(token: String, baseUrl: String): HubSchedulesResponse {
    if (token.isBlank()) return HubSchedulesResponse(false, 401, errorMessage = "허브 인증 토큰이 없습니다.")
    return try {
        val request = Request.Builder()
            .url("${normalizeBaseUrl(baseUrl)}/api/schedules/pending")
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        client.newCall(request).execute().use { response ->
            val json = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrNull()
            if (!response.isSuccessful || json == null || !json.optBoolean("success", false)) {
                return@use HubSchedulesResponse(
                    false, response.code,
                    errorMessage = json?.optString("message").orEmpty().ifBlank { "대기열 조회 실패 (HTTP ${response.code})" }
                )
            }
            val arr = json.optJSONArray("items")
            val items = (0 until (arr?.length() ?: 0)).mapNotNull { i ->
                val o = arr!!.optJSONObject(i) ?: return@mapNotNull null
                val id = o.optString("id", "")
                if (id.isBlank()) null else HubScheduleItem(
                    id = id,
                    recipientPhone = o.optString("recipientPhone", ""),
                    recipientName = o.optString("recipientName", ""),
                    renderedMessage = o.optString("renderedMessage", ""),
                    imageUrl = o.optString("imageUrl", ""),
                    scheduledAt = o.optString("scheduledAt", ""),
                    sendMode = o.optString("sendMode", "IMMEDIATE"),
                    intervalSec = o.optInt("intervalSec", 3),
                    status = o.optString("status", "PENDING"),
                    lineId = o.optString("lineId", "")
                )
            }
            HubSchedulesResponse(true, response.code, items)
        }
    } catch (e: Exception) {
        HubSchedulesResponse(false, 0, errorMessage = "대기열 조회 오류: ${e.localizedMessage ?: "네트워크 오류"}")
    }
}
