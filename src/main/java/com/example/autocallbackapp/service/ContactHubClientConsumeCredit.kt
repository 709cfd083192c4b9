/*
 * Spends `count` credits on the hub by POSTing them with the bearer token, and returns the updated
 * credit status. A blank token fails at once with "NO_TOKEN". A lack of credits is reported with a
 * fixed "INSUFFICIENT_CREDITS" message, so callers can tell it apart from other errors.
 */
package com.example.autocallbackapp.service

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun ContactHubClient.consumeCreditRequest(token: String, baseUrl: String, count: Int): Result<HubCreditStatus> {
    if (token.isBlank()) return Result.failure(Exception("NO_TOKEN"))
    return try {
        val hubUrl = normalizeBaseUrl(baseUrl)
        val body = JSONObject().put("count", count).toString()
            .toRequestBody(jsonMediaType)
        val req = Request.Builder()
            .url("$hubUrl/api/credits/consume")
            .header("Authorization", "Bearer $token")
            .post(body)
            .build()
        client.newCall(req).execute().use { response ->
            val responseText = response.body?.string().orEmpty()
            // A body that cannot be parsed becomes an empty object, so the status checks below
            // still run instead of jumping to the outer catch.
            val json = try {
                JSONObject(responseText)
            } catch (e: Exception) {
                JSONObject()
            }
            // This is checked before the success test. Either HTTP 402 or a "code" field of
            // INSUFFICIENT_CREDITS is enough. The return leaves the whole function, and `use`
            // still closes the response.
            if (response.code == 402 || json.optString("code") == "INSUFFICIENT_CREDITS") {
                return Result.failure(Exception("INSUFFICIENT_CREDITS"))
            }
            if (response.isSuccessful && json.optBoolean("success", false)) {
                Result.success(parseCreditStatus(json))
            } else {
                // A missing "message" field falls back to the fixed default text.
                Result.failure(Exception(json.optString("message", "크레딧 차감 오류")))
            }
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
