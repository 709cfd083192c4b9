/*
 * Asks the hub to grant credit for a watched ad by POSTing an empty JSON object with the bearer
 * token, and returns the resulting credit status. A blank token fails at once, before any request
 * is built. Any exception, including a response body that is not valid JSON, ends as
 * Result.failure.
 */
package com.example.autocallbackapp.service

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun ContactHubClient.claimAdRewardRequest(token: String, baseUrl: String): Result<HubCreditStatus> {
    if (token.isBlank()) return Result.failure(Exception("토큰 없음"))
    return try {
        val hubUrl = normalizeBaseUrl(baseUrl)
        val emptyBody = "{}".toRequestBody(jsonMediaType)
        val req = Request.Builder()
            .url("$hubUrl/api/credits/reward-ad")
            .header("Authorization", "Bearer $token")
            .post(emptyBody)
            .build()
        client.newCall(req).execute().use { response ->
            val body = response.body?.string().orEmpty()
            // An empty or non-JSON body makes the JSONObject constructor throw, and the outer
            // catch turns that into a failure.
            val json = JSONObject(body)
            // Success needs both a 2xx status and a true "success" field. The server's message, or
            // an empty string, is passed on with the parsed status.
            if (response.isSuccessful && json.optBoolean("success", false)) {
                Result.success(parseCreditStatus(json, json.optString("message", "")))
            } else {
                Result.failure(Exception(json.optString("message", "광고 충전 실패")))
            }
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
