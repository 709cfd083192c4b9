/*
 * Deletes one of the user's templates by id on the hub. It returns a flag for success paired with
 * a message that can be shown to the user. Blank inputs and network errors never throw; they
 * become a false pair.
 */
package com.example.autocallbackapp.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun ContactHubClient.deleteMyTemplateRequest(token: String, id: String, baseUrl: String): Pair<Boolean, String> {
    if (token.isBlank() || id.isBlank()) return false to "삭제할 항목이 없습니다."
    // The blocking `execute` call runs on the IO dispatcher.
    return withContext(Dispatchers.IO) {
        try {
            val hubUrl = normalizeBaseUrl(baseUrl)
            val req = Request.Builder()
                .url("$hubUrl/api/my-templates/$id")
                .header("Authorization", "Bearer $token")
                .delete()
                .build()
            client.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                // A body that fails to parse becomes null, which forces `ok` to false without
                // throwing.
                val json = runCatching { JSONObject(body) }.getOrNull()
                val ok = resp.isSuccessful && json?.optBoolean("success", false) == true
                // A non-blank server message is preferred; otherwise a default message is picked
                // according to `ok`.
                val msg = json?.optString("message").orEmpty().ifBlank {
                    if (ok) {
                        "삭제되었습니다."
                    } else {
                        "삭제 실패"
                    }
                }
                ok to msg
            }
        } catch (e: Exception) {
            // The exception's localized message is used when there is one; otherwise the generic
            // failure text is shown.
            false to ("네트워크 오류: ${e.localizedMessage ?: "삭제 실패"}")
        }
    }
}
