/*
 * Template library queries: the shared templates (GET /api/templates with type, category and q)
 * and the user's own "my" templates (GET /api/my-templates with q). Both send the bearer token and
 * turn every failure into HubTemplateListResult(success = false, message).
 */
package com.example.autocallbackapp.service

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import org.json.JSONObject

internal fun ContactHubClient.fetchTemplatesRequest(
    token: String, baseUrl: String, type: String, category: String, query: String
): HubTemplateListResult = templateListRequest(
    token, "${normalizeBaseUrl(baseUrl)}/api/templates",
    mapOf("type" to type, "category" to category, "q" to query.trim()), type
)

internal fun ContactHubClient.fetchMyTemplatesRequest(token: String, baseUrl: String, query: String): HubTemplateListResult =
    templateListRequest(token, "${normalizeBaseUrl(baseUrl)}/api/my-templates", mapOf("q" to query.trim()), "my")

private fun ContactHubClient.templateListRequest(
    token: String, url: String, params: Map<String, String>, defaultType: String
): HubTemplateListResult {
    if (token.isBlank()) return HubTemplateListResult(false, message = "로그인이 필요합니다.")
    val builder = url.toHttpUrlOrNull()?.newBuilder()
        ?: return HubTemplateListResult(false, message = "올바르지 않은 허브 서버 주소입니다.")
    params.forEach { (k, v) -> if (v.isNotBlank()) builder.addQueryParameter(k, v) }
    return try {
        val request = Request.Builder().url(builder.build()).header("Authorization", "Bearer $token").get().build()
        client.newCall(request).execute().use { response ->
            val json = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrNull()
            if (!response.isSuccessful || json == null || !json.optBoolean("success", false)) {
                return@use HubTemplateListResult(
                    false, message = json?.optString("message").orEmpty().ifBlank { "템플릿 조회 실패 (HTTP ${response.code})" }
                )
            }
            val cats = json.optJSONArray("categories")
            val categories = (0 until (cats?.length() ?: 0)).map { cats!!.optString(it) }.filter { it.isNotBlank() }
            val arr = json.optJSONArray("items")
            val items = (0 until (arr?.length() ?: 0)).mapNotNull { i ->
                val o = arr!!.optJSONObject(i) ?: return@mapNotNull null
                val id = o.optString("id", "")
                if (id.isBlank()) null else HubTemplateItem(
                    id = id,
                    type = o.optString("type", defaultType),
                    category = o.optString("category", ""),
                    title = o.optString("title", ""),
                    body = o.optString("body", ""),
                    imageUrl = o.optString("imageUrl", "")
                )
            }
            HubTemplateListResult(true, categories, items, json.optString("message", ""))
        }
    } catch (e: Exception) {
        HubTemplateListResult(false, message = "네트워크 오류: ${e.localizedMessage ?: "템플릿 조회 실패"}")
    }
}
