/*
 * Keeps the app's sign-in state in a preferences DataStore and talks to the auth server through
 * OkHttp for password login, Google login, registration, consent, account deletion and session
 * checks. Each network method runs on Dispatchers.IO, sends JSON or form data, parses the reply
 * with JSONObject and maps it to an AuthResult or a Result. On success the sign-in methods write
 * the username, device ID and logged-in flag to the store, and sessionFlow emits the change to
 * observers. The Settings.Secure device ID goes with every sign-in call, and checkSession compares
 * it with the server's active device, logging out on a mismatch.
 */
package com.example.autocallbackapp.data

import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Uses the Context only for the DataStore, the content resolver and the device model; each
 * instance owns one OkHttpClient, so all its calls share that client's connection pool and
 * timeouts.
 */
class AuthRepository(internal val context: Context) {

    /**
     * A connect, read or write that stalls past 5 seconds throws; each method's catch block turns
     * that exception into an error result instead of letting it escape.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.SECONDS)
        .build()

    /**
     * Read fresh on every access rather than cached; when the platform returns null, the literal
     * fallback is used, so login and checkSession both compare that same value.
     */
    val deviceId: String
        get() = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown_device"

    /**
     * Emits a new AuthSession whenever the store changes; missing keys map to an empty username
     * and false flags, so an empty store reads as logged out with no steps completed.
     */
    val sessionFlow: Flow<AuthSession> = context.authDataStore.data.map { prefs ->
        AuthSession(
            username = prefs[KEY_USERNAME] ?: "",
            isLoggedIn = prefs[KEY_IS_LOGGED_IN] ?: false,
            consentCompleted = prefs[KEY_CONSENT_COMPLETED] ?: false,
            onboardingCompleted = prefs[KEY_ONBOARDING_COMPLETED] ?: false
        )
    }

    /**
     * Takes one snapshot of the store and returns the nas-auth address under authServerUrl when
     * the key is absent; ID login writes KEY_SERVER_URL.
     */
    suspend fun getSavedServerUrl(): String {
        val prefs = context.authDataStore.data.first()
        return prefs[KEY_SERVER_URL] ?: (authServerUrl(context) + NAS_AUTH_PATH)
    }

    suspend fun isUserLoggedIn(): Boolean {
        val prefs = context.authDataStore.data.first()
        return prefs[KEY_IS_LOGGED_IN] ?: false
    }

    /**
     * ID login and registration store the password encrypted; Google login and logout remove it,
     * and after that the second value of the pair is an empty string.
     */
    suspend fun getSavedCredentials(): Pair<String, String> {
        val prefs = context.authDataStore.data.first()
        val savedUsername = prefs[KEY_USERNAME] ?: ""
        val rawPassword = prefs[KEY_PASSWORD] ?: ""
        // Decryption runs before the migration check, so the plaintext is already at hand to
        // re-encrypt.
        val savedPassword = SecureCrypto.decrypt(rawPassword)

        // A non-blank stored value that SecureCrypto does not report as encrypted is rewritten in
        // encrypted form, so the next read finds it encrypted; a blank value is left alone.
        if (rawPassword.isNotBlank() && !SecureCrypto.isEncrypted(rawPassword)) {
            try {
                context.authDataStore.edit { mutablePrefs ->
                    mutablePrefs[KEY_PASSWORD] = SecureCrypto.encrypt(savedPassword)
                }
            } catch (e: Exception) {
                // Ignored: the credentials are still returned.
            }
        }

        return savedUsername to savedPassword
    }

    // 필수 동의 완료 여부 저장
    suspend fun setConsentCompleted(completed: Boolean) {
        // Touches only this flag; logout removes it, and registration and Google login may set or
        // remove it depending on the server reply.
        context.authDataStore.edit { it[KEY_CONSENT_COMPLETED] = completed }
    }

    suspend fun setOnboardingCompleted(completed: Boolean) {
        context.authDataStore.edit { it[KEY_ONBOARDING_COMPLETED] = completed }
    }

    // 신규 회원 가입
    suspend fun register(
        usernameInput: String,
        passwordInput: String,
        nameInput: String,
        agreedTerms: Boolean,
        agreedPrivacy: Boolean,
        agreedAge14: Boolean,
        agreedMarketing: Boolean,
        phoneNumber: String = "",
        smsCode: String = ""
    ): AuthResult = withContext(Dispatchers.IO) {
        // Same lookup and fallback as deviceId; the value is both sent to the server and stored
        // under KEY_DEVICE_ID on success.
        val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown_device"
        val deviceName = Build.MODEL ?: "Android"
        val loginName = usernameInput.trim()

        if (!Regex("^[a-zA-Z0-9_-]{3,24}$").matches(loginName)) {
            return@withContext AuthResult.Error("아이디는 영문, 숫자, 밑줄(_), 하이픈(-) 3~24자로 입력해 주세요.")
        }
        if (passwordInput.length < 8) {
            return@withContext AuthResult.Error("비밀번호는 8자 이상 입력해 주세요.")
        }

        try {
            val jsonBody = JSONObject().apply {
                put("username", loginName)
                put("password", passwordInput)
                put("confirmName", nameInput)
                put("agreedTerms", agreedTerms)
                put("agreedPrivacy", agreedPrivacy)
                put("agreedAge14", agreedAge14)
                put("agreedMarketing", agreedMarketing)
                if (phoneNumber.isNotBlank()) put("phoneNumber", phoneNumber)
                if (smsCode.isNotBlank()) put("smsCode", smsCode)
                put("deviceId", deviceId)
                put("deviceName", deviceName)
            }
            val body = jsonBody.toString()
                .toRequestBody("application/json; charset=utf-8".toMediaType())
            val request = Request.Builder()
                .url(authServerUrl(context) + REGISTER_ENDPOINT)
                .post(body)
                .build()

            // execute blocks the calling thread, which is why the whole body runs inside
            // withContext(Dispatchers.IO); use closes the response on every return path, including
            // the early returns.
            client.newCall(request).execute().use { resp ->
                val respStr = resp.body?.string() ?: ""
                // A body that is not a JSON object, such as an HTML error page, returns at once
                // with the HTTP code in the message and skips the success and error-code checks.
                val respJson = try { JSONObject(respStr) } catch (_: Exception) {
                    return@withContext AuthResult.Error("서버 응답 형식 오류 (HTTP ${resp.code})")
                }
                // Needs both an HTTP 2xx status and success=true; for example, a 200 with success
                // false falls through to the error mapping below.
                if (resp.isSuccessful && respJson.optBoolean("success", false)) {
                    // 회원가입 완료즉시 로그인 상태 저장
                    val accessToken = respJson.optString("token", "")
                    val respUser = respJson.optJSONObject("user")
                    // Missing user data falls back field by field: username to the typed input,
                    // role to user, credits to 20.
                    val respUsername = respUser?.optString("username", loginName) ?: loginName
                    val respRole = respUser?.optString("role", "user") ?: "user"
                    val respCredits = respUser?.optInt("credits", 20) ?: 20
                    val consentRequired = respJson.optBoolean("consentRequired", false)
                    context.authDataStore.edit { prefs ->
                        prefs[KEY_USERNAME] = respUsername
                        prefs[KEY_PASSWORD] = SecureCrypto.encrypt(passwordInput) // 허브 재로그인용 (암호화 저장)
                        prefs[KEY_DEVICE_ID] = deviceId
                        prefs[KEY_IS_LOGGED_IN] = true
                        // When the server reports that consent is still required, the flag is
                        // removed so sessionFlow reads false; otherwise it is set to true.
                        if (consentRequired) prefs.remove(KEY_CONSENT_COMPLETED)
                        else prefs[KEY_CONSENT_COMPLETED] = true
                    }
                    return@withContext AuthResult.RegisterSuccess(respUsername, respRole, accessToken, respCredits, consentRequired)
                }
                // Only the code ACCOUNT_DISABLED gets its own result type; every other failure,
                // including non-2xx replies, becomes Error with the server's message or the
                // default text.
                val errCode = respJson.optString("code", "")
                val errMsg = respJson.optString("message", "회원가입에 실패했습니다.")
                if (errCode == "ACCOUNT_DISABLED") AuthResult.AccountDisabled(errMsg) else AuthResult.Error(errMsg)
            }
        } catch (e: Exception) {
            // Network failures and timeouts from execute end up here; when localizedMessage is
            // null, the fallback hint is shown instead.
            AuthResult.Error("서버 접속 실패: ${e.localizedMessage ?: "네트워크 확인"}")
        }
    }

    /**
     * Sends the three required agreements as true and only the marketing choice as given, with the
     * bearer token for authentication. Once the server accepts, or no token is given, it marks
     * consent completed locally; thrown exceptions, such as network errors, become Result.failure.
     */
    suspend fun submitConsent(token: String, marketing: Boolean): Result<String> = withContext(Dispatchers.IO) {
        try {
            // A blank token skips the server call and only records consent locally.
            if (token.isNotBlank()) {
                val jsonBody = JSONObject()
                    .put("agreedTerms", true)
                    .put("agreedPrivacy", true)
                    .put("agreedAge14", true)
                    .put("agreedMarketing", marketing)
                    .put("marketingPopup", false)
                    .toString()
                val body = jsonBody.toRequestBody("application/json; charset=utf-8".toMediaType())
                val request = Request.Builder()
                    .url(authServerUrl(context) + CONSENT_ENDPOINT)
                    .post(body)
                    .addHeader("Authorization", "Bearer $token")
                    .build()
                client.newCall(request).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        // On a non-2xx reply the body's message field is used; a missing or
                        // unparsable body falls back to text with the status code.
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

    /**
     * Deletes the account on the server, then wipes the local auth store and signs out of Google
     * (deleteAccountRequest). With the defaults, both reason fields are sent as empty strings.
     */
    suspend fun deleteAccount(token: String, reason: String = "", reasonDetail: String = ""): Result<String> =
        deleteAccountRequest(token, this, reason, reasonDetail)

    // Google 계정 로그인
    suspend fun loginWithGoogle(idToken: String): AuthResult = withContext(Dispatchers.IO) {
        val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown_device"
        val deviceName = Build.MODEL ?: "Android"

        try {
            val jsonBody = JSONObject().apply {
                put("idToken", idToken)
                put("deviceId", deviceId)
                put("deviceName", deviceName)
            }
            val body = jsonBody.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            val request = Request.Builder().url(authServerUrl(context) + GOOGLE_LOGIN_ENDPOINT).post(body).build()
            client.newCall(request).execute().use { resp ->
                val respStr = resp.body?.string() ?: ""
                val respJson = try {
                    JSONObject(respStr)
                } catch (_: Exception) {
                    return@withContext AuthResult.Error("서버 응답 형식 오류 (HTTP ${resp.code})")
                }
                if (resp.isSuccessful && respJson.optBoolean("success", false)) {
                    val accessToken = respJson.optString("token", "")
                    val respUser = respJson.optJSONObject("user")
                    // There is no typed username to fall back on here, so a reply without a user
                    // object stores an empty username, which checkSession treats as not logged in.
                    val resolvedUsername = respUser?.optString("username", "") ?: ""
                    val serverRole = respUser?.optString("role", "user") ?: "user"
                    val credits = respUser?.optInt("credits", 20) ?: 20
                    val isNewUser = respJson.optBoolean("isNewUser", false)
                    val consentRequired = respJson.optBoolean("consentRequired", false)
                    context.authDataStore.edit { prefs ->
                        prefs[KEY_USERNAME] = resolvedUsername
                        prefs.remove(KEY_PASSWORD)
                        prefs[KEY_DEVICE_ID] = deviceId
                        prefs[KEY_IS_LOGGED_IN] = true
                        // New users and users who still need consent lose the consent flag;
                        // otherwise the flag keeps its previous value rather than being set to
                        // true as register does.
                        if (isNewUser || consentRequired) prefs.remove(KEY_CONSENT_COMPLETED)
                    }
                    // Returns RegisterSuccess, as register does, with isNewUser added as an extra
                    // argument.
                    return@withContext AuthResult.RegisterSuccess(resolvedUsername, serverRole, accessToken, credits, consentRequired, isNewUser)
                }
                val errCode = respJson.optString("code", "")
                val errMsg = respJson.optString("message", "Google 로그인에 실패했습니다.")
                if (errCode == "ACCOUNT_DISABLED") AuthResult.AccountDisabled(errMsg) else AuthResult.Error(errMsg)
            }
        } catch (e: Exception) {
            AuthResult.Error("Google 로그인 서버 접속 실패: ${e.localizedMessage ?: "네트워크 확인"}")
        }
    }

    // 로그인 시도 (performLogin: 입력 검증, 오류 코드 매핑, 암호화된 비밀번호 저장)
    suspend fun login(usernameInput: String, passwordInput: String): AuthResult = withContext(Dispatchers.IO) {
        performLogin(usernameInput, passwordInput)
    }

    // 세션 상태 체크 (백엔드 action=check-session 호출)
    suspend fun checkSession(): AuthResult = withContext(Dispatchers.IO) {
        // One snapshot supplies every value, so a concurrent edit made during the network call is
        // not seen here.
        val prefs = context.authDataStore.data.first()
        val baseUsername = prefs[KEY_USERNAME]?.takeIf { it.isNotBlank() } ?: prefs[KEY_USERNAME] ?: ""
        val storedPassword = prefs[KEY_PASSWORD] ?: ""
        val currentDeviceId = deviceId
        val isLoggedIn = prefs[KEY_IS_LOGGED_IN] ?: false

        // 로그인 상태 및 사용자명 확인
        if (!isLoggedIn || baseUsername.isBlank()) {
            // Returns without any network call when the flag is false or the username is blank.
            return@withContext AuthResult.Error("로그인 정보가 없습니다.")
        }

        try {
            val formBody = FormBody.Builder()
                .add("action", "check-session")
                .add("username", baseUsername)
                .add("deviceId", currentDeviceId)
                .build()

            val request = Request.Builder()
                .url(authServerUrl(context) + NAS_AUTH_PATH)
                .post(formBody)
                .build()

            client.newCall(request).execute().use { response ->
                val bodyString = response.body?.string() ?: ""
                // The HTTP status is not checked here; any JSON body is judged only by its fields.
                val json = try { JSONObject(bodyString) } catch (_: Exception) { return@withContext AuthResult.Error("서버 검증 응답 오류") }
                
                val valid = json.optBoolean("valid", false)
                val code = json.optString("code", "")
                val message = json.optString("message", "")
                val role = json.optString("role", "").lowercase()
                val status = json.optString("status", "active").lowercase()
                // A missing activeDeviceId defaults to this device, so the mismatch check fires
                // only when the server names a different one; an empty value also passes because
                // of the isNotBlank test.
                val activeDeviceId = json.optString("activeDeviceId", currentDeviceId)

                // 동시 기기 사용(중복 로그인) 적접 감지 시
                if (activeDeviceId.isNotBlank() && activeDeviceId != currentDeviceId) {
                    // logout runs before the return, so sessionFlow reports logged out even if the
                    // caller ignores the result.
                    logout() // 즉시 로그아웃 조치
                    return@withContext AuthResult.DuplicateLogin("중복 사용입니다.")
                }

                // Checked after the device test, so a mismatch wins over a disabled account; a
                // missing valid field counts as invalid, and a missing status counts as active.
                if (!valid || status == "disabled" || status == "suspended" || status == "deleted" || code == "ACCOUNT_DISABLED") {
                    logout() // 보안 상 삭제/정지 시 즉시 앱 로컬 권한 박탈
                    return@withContext AuthResult.AccountDisabled("사용할 수 없는 아이디 입니다.")
                }

                // Same role rule as login, but here the user is also logged out locally, because a
                // session was already stored.
                if (role.isNotEmpty() && role != "user" && role != "users") {
                    logout()
                    return@withContext AuthResult.InvalidRole("user 레벨 계정만 사용할 수 있습니다.")
                }

                // Returns the stored username; the role may be empty when the reply has none.
                return@withContext AuthResult.Success(baseUsername, role)
            }
        } catch (e: Exception) {
            AuthResult.Error("인증 서버 연결 불가: ${e.localizedMessage}")
        }
    }

    /**
     * Keeps the username and device ID, so sessionFlow still shows the last username after logout;
     * consent and onboarding are removed, so both read as false again.
     */
    suspend fun logout() {
        context.authDataStore.edit { prefs ->
            prefs[KEY_IS_LOGGED_IN] = false
            prefs.remove(KEY_PASSWORD)
            prefs.remove(KEY_CONSENT_COMPLETED)
            prefs.remove(KEY_ONBOARDING_COMPLETED)
        }
    }

    companion object {
        // Paths under authServerUrl(context).
        const val NAS_AUTH_PATH = "/api/nas-auth"
        const val REGISTER_ENDPOINT = "/api/auth/register"
        const val GOOGLE_LOGIN_ENDPOINT = "/api/auth/google"
        const val CONSENT_ENDPOINT = "/api/auth/consent"
        const val DELETE_ACCOUNT_ENDPOINT = "/api/auth/account"
        internal val KEY_SERVER_URL = stringPreferencesKey("auth_server_url")
        internal val KEY_USERNAME = stringPreferencesKey("auth_username")
        /**
         * Internal so that this package's *Edit helpers can write the password entry.
         */
        internal val KEY_PASSWORD = stringPreferencesKey("auth_password")
        internal val KEY_IS_LOGGED_IN = booleanPreferencesKey("auth_is_logged_in")
        internal val KEY_DEVICE_ID = stringPreferencesKey("auth_device_id")
        internal val KEY_CONSENT_COMPLETED = booleanPreferencesKey("auth_consent_completed")
        internal val KEY_ONBOARDING_COMPLETED = booleanPreferencesKey("auth_onboarding_completed")
    }
}
