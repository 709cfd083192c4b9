/*
 * Fetches the caller's credit status from the hub on the IO dispatcher and wraps it in a Result.
 * Callers never receive a thrown exception. A blank token fails before any request is sent.
 */
package com.example.autocallbackapp.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun ContactHubClient.getCreditStatusRequest(token: String, baseUrl: String): Result<HubCreditStatus> =
    withContext(Dispatchers.IO) {
        if (token.isBlank()) return@withContext Result.failure(Exception("토큰 없음"))
        try {
            val base = normalizeBaseUrl(baseUrl)
            val request = Request.Builder()
                .url("$base/api/credits/status")
                .header("Authorization", "Bearer $token")
                .get()
                .build()
            client.newCall(request).execute().use { response ->
                val json = JSONObject(response.body?.string().orEmpty())
                // Both an HTTP error and a successful response whose success flag is false or
                // missing become a failure carrying the server's message.
                if (!response.isSuccessful || !json.optBoolean("success", false)) {
                    return@withContext Result.failure(Exception(json.optString("message", "크레딧 조회 실패")))
                }
                Result.success(parseCreditStatus(json))
            }
        } catch (e: Exception) {
            // This also covers a body that is not valid JSON, since the JSONObject constructor
            // throws on it.
            Result.failure(e)
        }
    }
