/*
 * Sends a OneStore purchase to the hub for checking (POST /api/billing/onestore/verify with the
 * bearer token) and returns the updated credit status. Every failure is a Result.failure.
 */
package com.example.autocallbackapp.service

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal fun ContactHubClient.verifyOneStorePurchaseRequest(
    token: String, baseUrl: String, productId: String, purchaseToken: String, orderId: String, isSandbox: Boolean
): Result<HubCreditStatus> {
    if (token.isBlank()) return Result.failure(Exception("토큰 없음"))
    return try {
        val payload = JSONObject()
            .put("productId", productId)
            .put("purchaseToken", purchaseToken)
            .put("orderId", orderId)
            .put("isSandbox", isSandbox)
        val request = Request.Builder()
            .url("${normalizeBaseUrl(baseUrl)}/api/billing/onestore/verify")
            .header("Authorization", "Bearer $token")
            .post(payload.toString().toRequestBody(jsonMediaType))
            .build()
        client.newCall(request).execute().use { response ->
            val json = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrNull() ?: JSONObject()
            if (response.isSuccessful && json.optBoolean("success", false)) {
                Result.success(parseCreditStatus(json, json.optString("message", "")))
            } else {
                Result.failure(Exception(json.optString("message").ifBlank { "결제 검증 실패 (HTTP ${response.code})" }))
            }
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
