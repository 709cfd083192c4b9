/*
 * Posts the consent flags as JSON to the backend and, once the server accepts or no token is
 * given, marks consent completed locally, returning a Result.
 */
package com.example.autocallbackapp.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Runs on the IO dispatcher because execute() blocks; thrown exceptions, such as network errors,
 * become Result.failure.
 */
suspend fun AuthRepository.submitConsent(token: String, marketing: Boolean): Result<String> = withContext(Dispatchers.IO) {
    try {
        // A blank token skips the server call and only records consent locally.
        if (token.isNotBlank()) {
            // Terms, privacy and age flags are always sent as true; only marketing follows the
            // argument.
            val payload = JSONObject().apply {
                put("agreedTerms", true)
                put("agreedPrivacy", true)
                put("agreedAge14", true)
                put("agreedMarketing", marketing)
            }
            val requestBody = payload.toString()
                .toRequestBody("application/json; charset=utf-8".toMediaType())
            val request = Request.Builder()
                .url("$BACKEND_URL/api/auth/consent")
                .header("Authorization", "Bearer $token")
                .post(requestBody)
                .build()
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) {
                    // On a non-2xx reply the body's message field is used; a missing or unparsable
                    // body falls back to text with the status code.
                    val msg = resp.body?.string()
                        ?.let { runCatching { JSONObject(it).optString("message") }.getOrDefault("") }
                        .orEmpty()
                    return@withContext Result.failure(Exception(msg.ifBlank { "동의 저장 실패 (HTTP ${resp.code})" }))
                }
            }
        }
        // Reached only after success or a blank token, so a rejected request never records
        // consent.
        setConsentCompleted(true)
        Result.success("동의가 완료되었습니다.")
    } catch (e: Exception) {
        Result.failure(e)
    }
}
