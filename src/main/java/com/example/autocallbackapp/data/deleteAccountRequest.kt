/*
 * Deletes the account on the server, then wipes the local auth DataStore and signs out of Google.
 * All blocking network and storage work runs on the IO dispatcher. Local cleanup runs only after
 * the server reports success, or directly when the token is blank. The result is a success message
 * or the failure.
 */
package com.example.autocallbackapp.data

import androidx.datastore.preferences.core.edit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

suspend fun deleteAccountRequest(
    token: String,
    repository: AuthRepository,
    reason: String,
    reasonDetail: String
): Result<String> = withContext(Dispatchers.IO) {
    try {
        // 1. 서버에 자발적 탈퇴 요청
        if (token.isNotBlank()) {
            val json = JSONObject().apply {
                // Both fields are trimmed, then capped at 60 and 200 characters.
                put("reason", reason.trim().take(60))
                put("reasonDetail", reasonDetail.trim().take(200))
            }
            val request = Request.Builder()
                .url(authServerUrl(repository.context) + AuthRepository.DELETE_ACCOUNT_ENDPOINT)
                .header("Authorization", "Bearer $token")
                .delete(json.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            // `use` closes the response even when the failure branch returns early.
            repository.client.newCall(request).execute().use { response ->
                val bodyStr = response.body?.string() ?: ""
                if (!response.isSuccessful) {
                    // A non-JSON error body yields an empty message, so the HTTP-code text is used
                    // instead.
                    val errMsg = try {
                        JSONObject(bodyStr).optString("message")
                    } catch (e: Throwable) { "" }
                    return@withContext Result.failure(Exception(errMsg.ifBlank {
                        "회원 탈퇴 실패 (HTTP ${response.code})"
                    }))
                }
            }
        }
        // 2. 로컬 DataStore 전체 초기화
        repository.context.authDataStore.edit { clearAuthPreferences(it) }
        // 3. 구글 로그인도 해제
        GoogleSignInHelper.signOut(repository.context)
        Result.success("회원 탈퇴가 완료되었습니다.")
    } catch (e: Exception) {
        // Network or storage exceptions become failures, and anything not yet cleared stays
        // stored.
        Result.failure(e)
    }
}
