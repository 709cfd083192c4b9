/*
 * Fetches dashboard counters from the hub with a bearer-token GET on the IO dispatcher and maps
 * them into HubDashboardMetrics. Every failure becomes null so callers only tell data from no
 * data: a blank token, an HTTP error, an unparsable body, a success flag that is not true, or a
 * thrown exception.
 */
package com.example.autocallbackapp.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun ContactHubClient.fetchDashboardMetricsRequest(
    token: String,
    baseUrl: String
): HubDashboardMetrics? = withContext(Dispatchers.IO) {
    if (token.isBlank()) return@withContext null
    val normalizedBase = normalizeBaseUrl(baseUrl)
    val url = "$normalizedBase/api/dashboard/summary"
    
    try {
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .get()
            .build()

        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) return@withContext null
            val json = runCatching { JSONObject(body) }.getOrNull() ?: return@withContext null
            // A missing or false success flag counts as failure even when the HTTP status is 2xx.
            if (!json.optBoolean("success", false)) return@withContext null
            
            // A missing metrics object is replaced by an empty one, so each counter defaults to 0
            // instead of the whole call returning null.
            val metricsJson = json.optJSONObject("metrics") ?: JSONObject()
            HubDashboardMetrics(
                activeLineCount = metricsJson.optInt("activeLineCount", 0),
                registeredLineCount = metricsJson.optInt("registeredLineCount", 0),
                dailyProcessingCap = metricsJson.optInt("dailyProcessingCap", 0),
                todayScheduledCount = metricsJson.optInt("todayScheduledCount", 0),
                todayCompletedCount = metricsJson.optInt("todayCompletedCount", 0),
                todayRemainingCap = metricsJson.optInt("todayRemainingCap", 0),
                monthlyUniqueRecipientCount = metricsJson.optInt("monthlyUniqueRecipientCount", 0),
                unreadInboundCount = metricsJson.optInt("unreadInboundCount", 0)
            )
        }
    } catch (_: Exception) {
        // Network errors and any other exception are reported the same way as a rejected reply.
        null
    }
}
