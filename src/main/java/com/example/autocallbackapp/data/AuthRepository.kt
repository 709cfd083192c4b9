package com.example.autocallbackapp.data

import android.content.Context
import android.os.Build
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class AuthRepository(
    private val context: Context,
    private val client: OkHttpClient
) {
    val authSession: Flow<AuthSession> = context.authDataStore.data.map { preferences ->
        AuthSession(
            baseUrl = preferences[KEY_SERVER_URL] ?: "https://auth.example/api/nas-auth",
            username = preferences[KEY_USERNAME].orEmpty(),
            isLoggedIn = preferences[KEY_IS_LOGGED_IN] ?: false,
            deviceId = preferences[KEY_DEVICE_ID].orEmpty(),
            consentCompleted = preferences[KEY_CONSENT_COMPLETED] ?: true,
            onboardingCompleted = preferences[KEY_ONBOARDING_COMPLETED] ?: true
        )
    }

    suspend fun setConsentCompleted(completed: Boolean) {
        context.authDataStore.edit { it[KEY_CONSENT_COMPLETED] = completed }
    }

    suspend fun setOnboardingCompleted(completed: Boolean) {
        context.authDataStore.edit { it[KEY_ONBOARDING_COMPLETED] = completed }
    }

    suspend fun register(
        usernameInput: String,
        passwordInput: String,
        nameInput: String,
        agreedTerms: Boolean,
        agreedPrivacy: Boolean,
        agreedAge14: Boolean,
        agreedMarketing: Boolean
    ): AuthResult = withContext(Dispatchers.IO) {
        val loginName = usernameInput.trim()
        val loginPassword = passwordInput
        val realName = nameInput.trim()
        val deviceKey = getDeviceId()
        val deviceName = Build.MODEL ?: "Android"

        if (!Regex("^[a-zA-Z0-9_-]{3,24}$").matches(loginName)) {
            return@withContext AuthResult.Error("아이디는 영문, 숫자, 밑줄(_), 하이픈(-) 3~24자로 입력해 주세요.")
        }
        if (loginPassword.length < 8) {
            return@withContext AuthResult.Error("비밀번호는 8자 이상 입력해 주세요.")
        }
        if (!(agreedTerms && agreedPrivacy && agreedAge14)) {
            return@withContext AuthResult.Error("필수 약관 및 만 14세 이상 확인에 동의해 주세요.")
        }

        try {
            val json = JSONObject().apply {
                put("username", loginName)
                put("password", loginPassword)
                put("name", realName.ifBlank { loginName })
                put("deviceId", deviceKey)
                put("deviceName", deviceName)
                put("agreedTerms", agreedTerms)
                put("agreedPrivacy", agreedPrivacy)
                put("agreedAge14", agreedAge14)
                put("agreedMarketing", agreedMarketing)
            }

            val serverUrl = "https://auth.example/api/auth/register"

            val request = Request.Builder()
                .url(serverUrl)
                .post(json.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()

            client.newCall(request).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                val responseJson = try {
                    JSONObject(responseBody)
                } catch (_: Exception) {
                    return@withContext AuthResult.Error("서버 응답 형식 오류 (HTTP ${response.code})")
                }
                if (response.isSuccessful && responseJson.optBoolean("success", false)) {
                    val token = responseJson.optString("token", "")
                    val user = responseJson.optJSONObject("user")
                    val role = user?.optString("role", "user") ?: "user"
                    val credits = user?.optInt("credits", 20) ?: 20

                    context.authDataStore.edit { preferences ->
                        preferences[KEY_SERVER_URL] = "https://auth.example/api/nas-auth"
                        preferences[KEY_USERNAME] = loginName
                        preferences[KEY_REFRESH_TOKEN] = loginPassword
                        preferences[KEY_DEVICE_ID] = deviceKey
                        preferences.remove(KEY_ACCESS_TOKEN)
                        preferences.remove(KEY_NAS_USERNAME)
                        preferences.remove(KEY_NAS_PASSWORD)
                        preferences[KEY_IS_LOGGED_IN] = false
                    }

                    AuthResult.RegisterSuccess(loginName, role, token, credits)
                } else {
                    val message = responseJson.optString("message", "회원가입에 실패했습니다.")
                    AuthResult.Error(message)
                }
            }
        } catch (e: Exception) {
            AuthResult.Error("회원가입 서버 접속 실패: ${e.localizedMessage ?: "네트워크를 확인해 주세요."}")
        }
    }

}
