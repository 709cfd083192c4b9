/*
 * Sends text and a tone to the hub's refine endpoint and turns the reply into a
 * RefineMessageResult. Every failure path yields success = false with a code and message instead
 * of throwing, so callers branch on the flag. These paths are a missing token, an HTTP or
 * server-reported error, an unparseable body, and a network exception. On success, the variants
 * list keeps only entries with non-blank text.
 */
package com.example.autocallbackapp.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun ContactHubClient.refineMessageRequest(
    token: String,
    baseUrl: String,
    originalText: String,
    tone: String
): ContactHubClient.RefineMessageResult = withContext(Dispatchers.IO) {
    if (token.isBlank()) {
        return@withContext ContactHubClient.RefineMessageResult(
            success = false,
            code = "UNAUTHORIZED",
            message = "로그인이 필요합니다."
        )
    }
    val base = normalizeBaseUrl(baseUrl)
    val payload = JSONObject().apply {
        put("originalText", originalText)
        put("tone", tone)
        // isAd is always sent as false from this function.
        put("isAd", false)
    }
    try {
        val request = Request.Builder()
            .url("$base/api/messages/refine")
            .header("Authorization", "Bearer $token")
            .post(payload.toString().toRequestBody(jsonMediaType))
            .build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            // A non-JSON body becomes null here and lands in the failure branch below. Without
            // this, it would reach the outer catch and be reported as a NETWORK error.
            val json = runCatching { JSONObject(raw) }.getOrNull()
            if (!response.isSuccessful || json == null || !json.optBoolean("success", false)) {
                return@withContext ContactHubClient.RefineMessageResult(
                    success = false,
                    code = json?.optString("code", "").orEmpty(),
                    message = json?.optString("message", "")
                        ?.ifBlank { null }
                        ?: "문구 다듬기 실패 (HTTP ${response.code})"
                )
            }
            val variantsArr = json.optJSONArray("variants")
            val variants = mutableListOf<ContactHubClient.RefineVariant>()
            if (variantsArr != null) {
                for (i in 0 until variantsArr.length()) {
                    // Skipped entries still advance i, so default labels keep original positions.
                    // If item 0 is skipped, item 1's default label ends in #2.
                    val item = variantsArr.optJSONObject(i) ?: continue
                    val refinedText = item.optString("text", "").trim()
                    if (refinedText.isBlank()) continue
                    variants.add(
                        ContactHubClient.RefineVariant(
                            label = item.optString("label", "추천 문구 #${i + 1}"),
                            text = refinedText
                        )
                    )
                }
            }
            ContactHubClient.RefineMessageResult(
                success = true,
                source = json.optString("source", "스마트 AI"),
                variants = variants
            )
        }
    } catch (e: Exception) {
        // Every exception in the request or response handling is labelled NETWORK, with the
        // exception's message when present.
        ContactHubClient.RefineMessageResult(
            success = false,
            code = "NETWORK",
            message = "네트워크 오류: ${e.localizedMessage ?: "연결 실패"}"
        )
    }
}
