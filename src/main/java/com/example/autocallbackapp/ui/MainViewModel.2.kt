/*
 * Runs account sign-in, sign-up and deletion as coroutines in viewModelScope that call
 * AuthRepository and report back through callbacks. After a successful login or registration, it
 * stores a Hub token in SettingsRepository (or has ContactHubQueueWorker log in and save one),
 * starts Hub realtime sync, starts a follow-up refresh and then calls onSuccess. Failures become
 * an error message or, for duplicate-login and disabled-account results, an alert.
 */
package com.example.autocallbackapp.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.autocallbackapp.data.AuthRepository
import com.example.autocallbackapp.data.AuthResult
import com.example.autocallbackapp.data.SettingsRepository
import com.example.autocallbackapp.service.ContactHubQueueWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val settingsRepo = SettingsRepository(application)
    val authRepo = AuthRepository()
    private val hubWorker = ContactHubQueueWorker(application)

    /**
     * Set to true when a login or register attempt starts and set back to false in every result
     * branch before any token work, so it never stays true after the repository returns.
     */
    private val _isCheckingAuth = MutableStateFlow(false)
    private val _authError = MutableStateFlow<String?>(null)
    /**
     * _authError is cleared at the start of each attempt but _authAlert is not, so an earlier
     * duplicate-login or disabled-account alert stays until another alert replaces it.
     */
    private val _authAlert = MutableStateFlow<String?>(null)

    fun deleteAccount(
        reason: String = "",
        reasonDetail: String = "",
        onResult: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            // Sync is stopped before the token is read, so it stays stopped even when the deletion
            // request fails.
            stopHubRealtimeSync()
            // first() reads one snapshot of the current settings rather than collecting the flow.
            val token = settingsRepo.settingsFlow.first().hubAuthToken
            val result = authRepo.deleteAccount(token, reason, reasonDetail)
            if (result.isSuccess) {
                val message = result.getOrThrow()
                // The stored token is blanked only after the server reports success, and local
                // data is then cleared on the IO dispatcher; on failure both are left as they
                // were.
                settingsRepo.updateHubAuthToken("")
                withContext(Dispatchers.IO) { clearLocalAccount() }
                onResult(true, message)
            } else {
                // A fixed fallback message is used when the failure carries no exception message.
                onResult(false, result.exceptionOrNull()?.message ?: "회원 탈퇴 처리에 실패했습니다.")
            }
        }
    }

    fun register(
        user: String,
        pass: String,
        name: String,
        agreedTerms: Boolean,
        agreedPrivacy: Boolean,
        agreedAge14: Boolean,
        agreedMarketing: Boolean,
        onSuccess: () -> Unit
    ) {
        viewModelScope.launch {
            _isCheckingAuth.value = true
            _authError.value = null
            when (val result = authRepo.register(user, pass, name, agreedTerms, agreedPrivacy, agreedAge14, agreedMarketing)) {
                is AuthResult.RegisterSuccess -> {
                    _isCheckingAuth.value = false
                    // A blank token in the response triggers a separate Hub login using the
                    // trimmed user name and the untrimmed password.
                    if (result.token.isNotBlank()) {
                        settingsRepo.updateHubAuthToken(result.token)
                    } else {
                        hubWorker.loginAndSaveToken(user.trim(), pass)
                    }
                    startHubRealtimeSync()
                    // Launched as its own coroutine, so onSuccess runs without waiting for the
                    // refresh to finish.
                    viewModelScope.launch { refreshAfterRegister() }
                    onSuccess()
                }
                is AuthResult.Error -> {
                    _isCheckingAuth.value = false
                    _authError.value = result.message
                }
                else -> {
                    _isCheckingAuth.value = false
                    _authError.value = "회원가입 처리 중 오류가 발생했습니다."
                }
            }
        }
    }

    fun login(user: String, pass: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _isCheckingAuth.value = true
            _authError.value = null
            when (val result = authRepo.login(user, pass)) {
                is AuthResult.Success -> {
                    _isCheckingAuth.value = false
                    // 이전 계정의 Hub 토큰 초기화
                    settingsRepo.updateHubAuthToken("")
                    // Hub 재로그인 및 토큰 저장
                    hubWorker.loginAndSaveToken(user.trim(), pass)
                    // Hub 실시간 동기화 시작
                    startHubRealtimeSync()
                    viewModelScope.launch { refreshAfterLogin() }
                    onSuccess()
                }
                is AuthResult.InvalidCredentials -> {
                    _isCheckingAuth.value = false
                    _authError.value = result.message
                }
                is AuthResult.InvalidRole -> {
                    _isCheckingAuth.value = false
                    _authError.value = result.message
                }
                is AuthResult.Error -> {
                    _isCheckingAuth.value = false
                    _authError.value = result.message
                }
                is AuthResult.DuplicateLogin -> {
                    // Duplicate login and disabled account go to _authAlert rather than
                    // _authError, keeping them apart from credential and server errors.
                    _isCheckingAuth.value = false
                    _authAlert.value = result.message
                }
                is AuthResult.AccountDisabled -> {
                    _isCheckingAuth.value = false
                    _authAlert.value = result.message
                }
                else -> {
                    // Any other result only clears the checking flag and leaves both messages
                    // unchanged.
                    _isCheckingAuth.value = false
                }
            }
        }
    }

}
