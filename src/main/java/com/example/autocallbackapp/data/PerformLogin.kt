/*
 * Signs a user in by posting a form to the auth server and turning the JSON reply into an
 * AuthResult. The checks run in order: blank input, an HTTP or parse failure, the server's success
 * flag and code, then role and status. Only when all of them pass are the credentials written to
 * authDataStore and Success returned. execute() runs synchronously, and any exception becomes
 * AuthResult.Error.
 */
package com.example.autocallbackapp.data

import android.os.Build
import androidx.datastore.preferences.core.edit
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

internal suspend fun AuthRepository.performLogin(usernameInput: String, passwordInput: String): AuthResult {
    // Only the username is trimmed, so a password keeps any spaces exactly as typed.
    val username = usernameInput.trim()
    val password = passwordInput
    val deviceId = this.deviceId
    val deviceModel = Build.MODEL ?: "Android"
    
    // This runs after the trim, so a username of only spaces is rejected before any network call.
    if (username.isBlank() || password.isBlank()) {
        return AuthResult.Error("아이디와 비밀번호를 모두 입력해주세요.")
    }
    
    return try {
        val serverUrl = authServerUrl(context) + AuthRepository.NAS_AUTH_PATH
        val formBody = FormBody.Builder()
            .add("action", "login")
            .add("username", username)
            .add("password", password)
            .add("deviceId", deviceId)
            .add("deviceModel", deviceModel)
            .build()
            
        val request = Request.Builder()
            .url(serverUrl)
            .post(formBody)
            .build()
            
        // use closes the response, and each return@use value becomes the result of the surrounding
        // try.
        client.newCall(request).execute().use { response ->
            val bodyString = response.body?.string() ?: ""
            
            // A non-2xx reply that has a body still goes on to be parsed, so the server's JSON
            // error code is still honoured.
            if (!response.isSuccessful && bodyString.isBlank()) {
                return@use AuthResult.Error("서버 응답 오류 (HTTP ${response.code})")
            }
            
            val json = try {
                JSONObject(bodyString)
            } catch (e: Exception) {
                // A body that is not a JSON object, such as an HTML error page, ends here with the
                // raw text shown.
                return@use AuthResult.Error("서버 응답 형식 오류: $bodyString")
            }
            
            // A missing success field counts as failure, and a missing status defaults to
            // "active", so it passes.
            val success = json.optBoolean("success", false)
            val code = json.optString("code", "")
            val message = json.optString("message", "")
            // Lowercasing lets "User" match, while "Admin" becomes "admin" and is rejected below.
            val role = json.optString("role", "").lowercase()
            val status = json.optString("status", "active").lowercase()
            
            if (!success) {
                return@use when (code) {
                    "DUPLICATE_LOGIN", "DEVICE_BOUND" -> AuthResult.DuplicateLogin(message.ifBlank { "중복 사용입니다." })
                    "INVALID_CREDENTIALS" -> AuthResult.InvalidCredentials(message.ifBlank { "아이디 또는 비밀번호가 올바르지 않습니다." })
                    "INVALID_ROLE" -> AuthResult.InvalidRole(message.ifBlank { "user 레벨 계정만 이용할 수 있습니다." })
                    "ACCOUNT_DISABLED", "SUSPENDED", "DELETED" -> AuthResult.AccountDisabled(message.ifBlank { "사용할 수 없는 아이디 입니다." })
                    else -> AuthResult.Error(message.ifBlank { "로그인에 실패했습니다." })
                }
            }
            
            // 2. role (권한 레벨) 검증 (user만 허용)
            if (role.isNotEmpty() && role != "user" && role != "users") {
                // An empty role passes this check and reaches Success as an empty string.
                return@use AuthResult.InvalidRole("user 레벨 계정만 이용할 수 있습니다. (현재 권한: $role)")
            }
            
            // 3. status(계정 상태) 검증 (active만 허용)
            if (status == "suspended" || status == "disabled" || status == "deleted") {
                return@use AuthResult.AccountDisabled("사용할 수 없는 아이디 입니다.")
            }
            
            // 통과 시 저장 및 로그인 성공 반환
            context.authDataStore.edit(loginEdit(serverUrl, username, password, deviceId))
            
            AuthResult.Success(username, role)
        }
    } catch (e: Exception) {
        // This also catches exceptions thrown inside use, including one from the DataStore edit.
        AuthResult.Error("서버 접속 실패: ${e.localizedMessage ?: "네트워크 연결을 확인하세요."}")
    }
}
