/*
 * Holds the main screen's state for the callback app. It exposes settings, call logs, the auth
 * session, and hub worker and OTA state as StateFlows, and runs the login and session-check flows
 * in viewModelScope. On creation it checks the stored session. A successful check or Google login
 * starts hub realtime sync, while a duplicate login, disabled account or invalid role stops sync
 * and raises an alert message. Each auth flow sets _isCheckingAuth to true when it starts and back
 * to false on every exit path.
 */
package com.example.autocallbackapp.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.asFlow
import androidx.lifecycle.viewModelScope
import com.example.autocallbackapp.data.AppDatabase
import com.example.autocallbackapp.data.AuthRepository
import com.example.autocallbackapp.data.AuthResult
import com.example.autocallbackapp.data.AuthSession
import com.example.autocallbackapp.data.CallLogEntity
import com.example.autocallbackapp.data.CallbackSettings
import com.example.autocallbackapp.data.SettingsRepository
import com.example.autocallbackapp.service.ContactHubClient
import com.example.autocallbackapp.service.ContactHubQueueWorker
import com.example.autocallbackapp.service.HubCreditStatus
import com.example.autocallbackapp.service.OtaUpdateManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private var heartbeatJob: Job? = null
    private var realtimeSyncJob: Job? = null
    private val db = AppDatabase.getInstance(application)
    private val settingsRepo = SettingsRepository(application)
    val authRepo = AuthRepository(application)
    private val hubWorker = ContactHubQueueWorker.getInstance(application)
    private val hubClient = ContactHubClient()
    private val otaManager = OtaUpdateManager.getInstance(application)
    val hubWorkerState = hubWorker.state
    val otaState = otaManager.uiState
    private val _inboundState = MutableStateFlow(InboundMessagesUiState())
    val inboundState = _inboundState.asStateFlow()
    private val _creditState = MutableStateFlow(HubCreditStatus())
    val creditState = _creditState.asStateFlow()
    private val _isAdLoading = MutableStateFlow(false)
    val isAdLoading = _isAdLoading.asStateFlow()

    /**
     * Settings upstream is collected only while someone subscribes, and stays alive 5000 ms after
     * the last subscriber leaves so a brief configuration change doesn't restart it; until the
     * first emission readers see default CallbackSettings.
     */
    val settingsState = settingsRepo.settingsFlow.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        CallbackSettings()
    )

    /**
     * If getting or converting the DAO's LiveData throws during construction, the view model still
     * starts, with a log list that stays empty for its lifetime.
     */
    val logsState = try {
        db.callLogDao().getAllLogs().asFlow().stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000),
            emptyList()
        )
    } catch (e: Exception) {
        MutableStateFlow<List<CallLogEntity>>(emptyList())
    }

    // ─── 인증 상태 StateFlow ──────────────────────────────────────────────────
    val authSession = authRepo.sessionFlow.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        AuthSession()
    )

    /**
     * Starts true so the UI treats auth as pending before checkSessionOnStartup's coroutine has
     * even run.
     */
    private val _isCheckingAuth = MutableStateFlow(true)
    val isCheckingAuth = _isCheckingAuth.asStateFlow()

    /**
     * Holds inline login failure text, kept apart from authAlert, which is used for the blocking
     * conditions.
     */
    private val _authError = MutableStateFlow<String?>(null)
    val authError = _authError.asStateFlow()

    // ─── 다중접속/차단 알림 Alert ──────────────────────────────────────────────
    // 중복 로그인, 계정 비활성, 권한 오류 시 null이 아닌 메시지가 설정됨.
    // dismissAlert()가 null로 리셋.
    private val _authAlert = MutableStateFlow<String?>(null)
    val authAlert = _authAlert.asStateFlow()

    /**
     * Runs the session check once per view model instance; the UI may call it again later.
     */
    init {
        checkSessionOnStartup()
    }

    /**
     * 인증 Alert를 닫습니다.
     */
    fun dismissAlert() {
        _authAlert.value = null
    }

    /**
     * 앱 시작 시 저장된 세션의 유효성을 확인합니다.
     */
    fun checkSessionOnStartup() {
        viewModelScope.launch {
            _isCheckingAuth.value = true
            _authError.value = null

            // With no stored token there is nothing to validate, so checking ends at once and sync
            // is not started.
            val hasToken = authRepo.isUserLoggedIn()
            if (!hasToken) {
                _isCheckingAuth.value = false
                return@launch
            }

            val result = authRepo.checkSession()
            // The three blocking results share one handling: stop realtime sync for the rejected
            // session, then surface the server's message as an alert.
            when (result) {
                is AuthResult.Success -> {
                    startHubRealtimeSync()
                }
                is AuthResult.DuplicateLogin -> {
                    // 다른 기기에서 로그인되어 차단됨: UI에 Alert 노출.
                    stopHubRealtimeSync()
                    _authAlert.value = result.message
                }
                is AuthResult.AccountDisabled -> {
                    stopHubRealtimeSync()
                    _authAlert.value = result.message
                }
                is AuthResult.InvalidRole -> {
                    stopHubRealtimeSync()
                    _authAlert.value = result.message
                }
                is AuthResult.Error -> {
                    // 기타 오류는 세션은 유지하고 무음 처리.
                }
                else -> {}
            }
            // Reached for every result, including Error and unlisted ones, so the loading flag
            // always clears once a token existed.
            _isCheckingAuth.value = false
        }
    }

    fun clearAuthError() { _authError.value = null }

    // ─── 인증 액션 ──────────────────────────────────────────────────────────

    fun completeOnboarding() {
        viewModelScope.launch {
            authRepo.setOnboardingCompleted(true)
        }
    }

    fun openOnboardingGuide() {
        viewModelScope.launch {
            authRepo.setOnboardingCompleted(false)
        }
    }

    /**
     * Only RegisterSuccess counts as success here; every other result just clears the loading
     * flag, with AccountDisabled shown as an alert and Error as inline text. On success the token
     * is saved before sync and the credit refresh start, and onSuccess runs last, inside the
     * coroutine.
     */
    fun loginWithGoogle(idToken: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _isCheckingAuth.value = true
            _authError.value = null

            when (val result = authRepo.loginWithGoogle(idToken)) {
                is AuthResult.RegisterSuccess -> {
                    _isCheckingAuth.value = false
                    // A blank token leaves whatever token is already stored in settings.
                    if (result.token.isNotBlank()) {
                        settingsRepo.updateHubAuthToken(result.token)
                    }
                    startHubRealtimeSync()
                    refreshCreditStatus()
                    viewModelScope.launch {
                    }
                    onSuccess()
                }

                is AuthResult.AccountDisabled -> {
                    _isCheckingAuth.value = false
                    _authAlert.value = result.message
                }
                is AuthResult.Error -> {
                    _isCheckingAuth.value = false
                    _authError.value = result.message
                }
                else -> {
                    _isCheckingAuth.value = false
                }
            }
        }
    }

    /**
     * Reads one settings snapshot with first(), so it uses the token saved at call time. The
     * outcome goes to onResult as true with the server message, or as false with the error message
     * or a fallback text when the error has none.
     */
    fun submitConsent(marketing: Boolean, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            val token = settingsRepo.settingsFlow.first().hubAuthToken
            authRepo.submitConsent(token, marketing).fold(
                onSuccess = { message -> onResult(true, message) },
                onFailure = { error -> onResult(false, error.message ?: "동의 저장에 실패했습니다.") }
            )
        }
    }
}
