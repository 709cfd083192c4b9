/*
 * Saves a title and body as a template on the server through an authenticated POST, and returns
 * whether it succeeded along with a message that can be shown to the user.
 */
package com.example.autocallbackapp.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/** 템플릿을 서버의 "내 문자" 에 저장. */
suspend fun ContactHubClient.saveMyTemplateRequest(
    token: String,
    baseUrl: String,
    title: String,
    body: String,
): Pair<Boolean, String> = withContext(Dispatchers.IO) {
    // Without a token, this fails locally with a login-required message and sends nothing.
    if (token.isBlank()) return@withContext false to "로그인이 필요합니다."
    try {
        val normalized = normalizeBaseUrl(baseUrl)
        val payload = JSONObject().apply {
            put("title", title)
            put("body", body)
        }
        val request = Request.Builder()
            .url("$normalized/api/my-templates")
            .header("Authorization", "Bearer $token")
            .post(payload.toString().toRequestBody(jsonMediaType))
            .build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            // An empty or non-JSON body yields null here instead of throwing, so the fallback
            // messages below apply.
            val json = runCatching { JSONObject(raw) }.getOrNull()
            // Success needs both a 2xx status and a JSON success flag of true, so a 200 reply
            // carrying success false still counts as failure.
            val success = response.isSuccessful && (json?.optBoolean("success", false) == true)
            val msg = json?.optString("message").orEmpty().ifBlank {
                if (success) "내 문자에 저장되었습니다." else "저장 실패"
            }
            success to msg
        }
    } catch (e: Exception) {
        false to ("네트워크 오류: " + (e.localizedMessage ?: "저장 실패"))
    }
}
