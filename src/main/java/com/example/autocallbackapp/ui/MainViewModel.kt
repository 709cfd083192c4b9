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
import android.net.Uri
import android.os.Build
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
import com.example.autocallbackapp.service.HubTemplateListResult
import com.example.autocallbackapp.service.OtaUpdateManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private var heartbeatJob: Job? = null
    private var realtimeSyncJob: Job? = null
    internal val db = AppDatabase.getInstance(application)
    internal val settingsRepo = SettingsRepository(application)
    val authRepo = AuthRepository(application)
    internal val hubWorker = ContactHubQueueWorker.getInstance(application)
    internal val hubClient = ContactHubClient()
    private val otaManager = OtaUpdateManager.getInstance(application)
    val hubWorkerState = hubWorker.state
    val otaState = otaManager.uiState
    /**
     * Single state holder. Every update copies the current value, so fields a step does not touch
     * keep their earlier values.
     */
    private val _inboundState = MutableStateFlow(InboundMessagesUiState())
    val inboundState = _inboundState.asStateFlow()
    /**
     * Holds the default status until the first successful credit call; refreshCreditStatus,
     * claimAdReward and verifyOneStorePurchase all write it.
     */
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
     * even run. Login and register set it to true when they start and back to false in every
     * result branch before any token work.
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
    // _authError is cleared at the start of each attempt but _authAlert is not, so an earlier
    // duplicate-login or disabled-account alert stays until another alert replaces it.
    private val _authAlert = MutableStateFlow<String?>(null)
    val authAlert = _authAlert.asStateFlow()

    /**
     * Runs the session check once per view model instance; the UI may call it again later. It stays
     * after every property: the launched check runs at once up to its first suspension.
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
                    viewModelScope.launch { loginWithGoogleSync(this@MainViewModel) }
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

    /*
     * Runs account sign-in, sign-up and deletion as coroutines in viewModelScope that call
     * AuthRepository and report back through callbacks. After a successful login or registration, it
     * stores a Hub token in SettingsRepository (or has ContactHubQueueWorker log in and save one),
     * starts Hub realtime sync, starts a follow-up refresh and then calls onSuccess. Failures become
     * an error message or, for duplicate-login and disabled-account results, an alert.
     */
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
        onSuccess: () -> Unit,
        phoneNumber: String = "",
        smsCode: String = ""
    ) {
        viewModelScope.launch {
            _isCheckingAuth.value = true
            _authError.value = null
            when (val result = authRepo.register(user, pass, name, agreedTerms, agreedPrivacy, agreedAge14, agreedMarketing, phoneNumber, smsCode)) {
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
                    viewModelScope.launch { registerSync(this@MainViewModel) }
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
                    viewModelScope.launch { loginSync(this@MainViewModel) }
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

    // The repository's deleteAccount already clears the auth store and Google sign-in; this clears
    // the call logs and the attached images.
    private suspend fun clearLocalAccount() {
        clearCallLogs(this)
        settingsRepo.settingsFlow.first().attachedImagePaths.forEach { removeImageFile(it) }
        settingsRepo.updateImages(emptyList())
    }

    /*
     * Holds the session-level actions the UI triggers: logout, credit refresh, ad-reward and purchase
     * claims, and update checks. Each action launches in viewModelScope and reads one settings
     * snapshot through settingsFlow.first(). Hub calls are skipped, or reported as failures, when the
     * stored hub auth token is blank. Every successful credit reply overwrites _creditState, so the
     * reply that finishes last wins. User-triggered actions report their outcome through onResult
     * callbacks rather than through exposed state.
     */
    fun logout() {
        // Order matters here: realtime sync stops first, and the server disconnect runs while the
        // token is still stored. Only after that are local auth and the stored token cleared.
        viewModelScope.launch {
            stopHubRealtimeSync()
            val settings = settingsRepo.settingsFlow.first()
            // With a blank token the device is not disconnected on the server, but local logout
            // still runs.
            if (settings.hubAuthToken.isNotBlank()) {
                val deviceId = authRepo.deviceId
                hubClient.disconnectDevice(settings.hubServerUrl, settings.hubAuthToken, deviceId)
            }
            authRepo.logout()
            settingsRepo.updateHubAuthToken("")
        }
    }

    // ── Credit Management ─────────────────────────────────────────────────────

    fun refreshCreditStatus() {
        viewModelScope.launch {
            val settings = settingsRepo.settingsFlow.first()
            val token = settings.hubAuthToken
            if (token.isBlank()) return@launch

            // A failure is ignored, so the previously shown credit state stays in place.
            hubClient.getCreditStatus(settings.hubServerUrl, token)
                .onSuccess { _creditState.value = it }
        }
    }

    fun setAdLoading(loading: Boolean) {
        _isAdLoading.value = loading
    }

    /** 보상형 광고 완료 후 서버에 크레딧 지급 요청 */
    fun claimAdReward(onResult: (success: Boolean, message: String) -> Unit) {
        viewModelScope.launch {
            val settings = settingsRepo.settingsFlow.first()
            val token = settings.hubAuthToken
            // The callback is invoked on both the blank-token path and the server paths, so
            // callers always get exactly one result.
            if (token.isBlank()) {
                onResult(false, "로그인 토큰이 없습니다. 다시 로그인해 주세요.")
                return@launch
            }
            hubClient.claimAdReward(settings.hubServerUrl, token)
                .onSuccess { status ->
                    _creditState.value = status
                    // A non-blank server message takes precedence; otherwise the text is built
                    // from rewardPerAd, so a rewardPerAd of 5 yields a message counting 5.
                    val msg = if (status.message.isBlank()) {
                        "무료 문자 ${status.rewardPerAd}건이 충전되었습니다!"
                    } else status.message
                    onResult(true, msg)
                }
                .onFailure { e ->
                    onResult(false, e.message ?: "광고 충전 처리에 실패했습니다.")
                }
        }
    }

    // ── Subscription ──────────────────────────────────────────────────────────

    /**
     * 원스토어 결제 완료 후 서버에 구매를 검증하고, 결과로 받은 크레딧 상태를 반영합니다.
     */
    fun verifyOneStorePurchase(
        productId: String,
        purchaseToken: String,
        orderId: String,
        onResult: (success: Boolean, message: String) -> Unit
    ) {
        viewModelScope.launch {
            val settings = settingsRepo.settingsFlow.first()
            val token = settings.hubAuthToken
            if (token.isBlank()) {
                onResult(false, "로그인 토큰이 없습니다. 다시 로그인해 주세요.")
                return@launch
            }
            hubClient.verifyOneStorePurchase(
                baseUrl = settings.hubServerUrl,
                token = token,
                productId = productId,
                purchaseToken = purchaseToken,
                orderId = orderId,
                isSandbox = false
            ).onSuccess { status ->
                _creditState.value = status
                // The same fallback rule as the ad reward applies: a non-blank server message wins
                // over the fixed local text.
                val msg = if (status.message.isBlank()) "Pro 요금제가 즉시 적용되었습니다!" else status.message
                onResult(true, msg)
            }.onFailure { e ->
                onResult(false, e.message ?: "결제 검증에 실패했습니다.")
            }
        }
    }

    // ── OTA Update ────────────────────────────────────────────────────────────

    fun checkForOtaUpdate(manual: Boolean = false) {
        viewModelScope.launch {
            val settings = settingsRepo.settingsFlow.first()
            otaManager.checkForUpdate(settings.hubServerUrl, manual = manual)
        }
    }

    /*
     * Relays UI actions to a settings store and an over-the-air update manager, running each call in
     * the view model's coroutine scope, so pending work is cancelled when the view model is cleared.
     * Each setter returns its launched Job without waiting on it.
     */
    fun downloadAndInstallOta() {
        viewModelScope.launch {
            // first() reads one current snapshot of the settings and then stops collecting, so
            // later edits do not start another download.
            val s = settingsRepo.settingsFlow.first()
            otaManager.downloadAndInstall(s.hubServerUrl)
        }
    }

    fun dismissOtaModal() {
        otaManager.dismissModal()
    }

    /**
     * Callers may keep the returned Job to join or cancel the write.
     */
    fun updateMessage(text: String) = viewModelScope.launch { settingsRepo.updateMessageText(text) }
    fun updateSituationMessages(incoming: String, outgoing: String, missed: String) = 
        viewModelScope.launch { settingsRepo.updateSituationMessages(incoming, outgoing, missed) }

    fun updateOutgoingCallEnabled(v: Boolean) = viewModelScope.launch { settingsRepo.updateOutgoingCallEnabled(v) }
    fun addExcludedNumber(phone: String) = viewModelScope.launch { settingsRepo.addExcludedNumber(phone) }
    fun removeExcludedNumber(phone: String) = viewModelScope.launch { settingsRepo.removeExcludedNumber(phone) }
    fun updateExcludeContacts(v: Boolean) = viewModelScope.launch { settingsRepo.updateExcludeContacts(v) }
    fun updateExcludeRep(v: Boolean) = viewModelScope.launch { settingsRepo.updateExcludeRepresentative(v) }
    fun updateCooldown(enabled: Boolean, hours: Int) = viewModelScope.launch { settingsRepo.updateCooldown(enabled, hours) }
    /**
     * Start and end hours and minutes are passed on as given.
     */
    fun updateNightBlock(enabled: Boolean, sH: Int, sM: Int, eH: Int, eM: Int) =
        viewModelScope.launch { settingsRepo.updateNightBlock(enabled, sH, sM, eH, eM) }

    /*
     * Holds the main screen's actions and passes each setting change to SettingsRepository inside its
     * own coroutine on viewModelScope, so pending work is cancelled when the view model is cleared.
     * The hub toggle first saves the setting, then either starts real-time sync and runs one sync, or
     * stops sync and sends a disconnect request. Log clearing runs the database delete on the IO
     * dispatcher.
     */
    // 수동 서버 동기화
    fun syncHubQueueNow(onResult: (String) -> Unit) {

        // viewModelScope runs on the main dispatcher, so onResult receives the syncOnce result
        // string on the main thread, after the sync finishes.
        viewModelScope.launch {
            val result = hubWorker.syncOnce(manual = true)
            onResult(result)
        }
    }

    /**
     * Each setter returns the Job from launch, so a caller can wait for the write or cancel it.
     */
    fun updateWeekendBlock(v: Boolean) = viewModelScope.launch { settingsRepo.updateWeekendBlock(v) }

    fun updateMissedCallEnabled(v: Boolean) = viewModelScope.launch { settingsRepo.updateMissedCallEnabled(v) }
    fun updateCallbackEnabled(v: Boolean) = viewModelScope.launch { settingsRepo.updateCallbackEnabled(v) }
    fun clearLogs() = viewModelScope.launch(Dispatchers.IO) { db.callLogDao().clearAllLogs() }



    fun updateHubEnabled(v: Boolean) = viewModelScope.launch {
        settingsRepo.updateHubEnabled(v)

        if (v) {

            startHubRealtimeSync()
            // manual = false, unlike the manual sync.
            hubWorker.syncOnce(manual = false)

        } else {

            stopHubRealtimeSync()

            // first() reads only the current settings snapshot instead of collecting later
            // updates.
            val settings = settingsRepo.settingsFlow.first()
            val token = settings.hubAuthToken

            // With a blank token, no disconnect request is sent.
            if (token.isNotBlank()) {

                hubClient.disconnectDevice(
                    settings.hubServerUrl,
                    token,
                    authRepo.deviceId
                )
            }
        }
    }

    fun updateHubIncludeImages(v: Boolean) = viewModelScope.launch { settingsRepo.updateHubIncludeImages(v) }

    fun updateHubPollInterval(pollSec: Int) = viewModelScope.launch { settingsRepo.updateHubPollInterval(pollSec) }

    fun updateNotiTargetPackages(packages: Set<String>) = viewModelScope.launch { settingsRepo.updateNotiTargetPackages(packages) }

    fun updateLowCreditAlertEnabled(enabled: Boolean) = viewModelScope.launch { settingsRepo.updateLowCreditAlertEnabled(enabled) }

    /*
     * Keeps the main screen's hub link alive and forwards message-refinement requests to the hub
     * client. startHubRealtimeSync starts two loops on the IO dispatcher, each gated on authRepo's
     * login state: one listens for inbound events, the other sends heartbeats. stopHubRealtimeSync
     * cancels both. The loops share _inboundState, whose sseConnected flag goes true on connect
     * and back to false when the stream ends, the user is logged out, or sync stops.
     */
    /**
     * Yields the trimmed username, the password and true only when both are non-blank; for
     * example, " x " with password "t" gives ("x", "t", true), while a blank password gives two
     * empty strings and false.
     */
    private suspend fun resolveHubCredentials(settings: CallbackSettings): Triple<String, String, Boolean> {
        val (username, password) = authRepo.getSavedCredentials()
        val trimmedUsername = username.trim()
        return if (trimmedUsername.isNotBlank() && password.isNotBlank()) {
            Triple(trimmedUsername, password, true)
        } else Triple("", "", false)
    }

    fun refineCallbackMessage(
        originalText: String,
        tone: String,
        onResult: (ContactHubClient.RefineMessageResult) -> Unit,
    ) {
        viewModelScope.launch {
            // first() reads one settings snapshot instead of observing changes, and the token
            // comes from settings, not authRepo.
            val settings = settingsRepo.settingsFlow.first()
            val result = hubClient.refineMessage(
                baseUrl = settings.hubServerUrl,
                token = settings.hubAuthToken,
                originalText = originalText,
                tone = tone,
            )
            // No dispatcher is given, so onResult runs on viewModelScope's default main
            // dispatcher.
            onResult(result)
        }
    }

    fun startHubRealtimeSync() {
        // A repeat call while the listener is active launches nothing; the heartbeat has its own
        // guard below, so either loop restarts alone if it has ended.
        if (realtimeSyncJob?.isActive != true) {
            realtimeSyncJob = viewModelScope.launch(Dispatchers.IO) {
                while (isActive) {
                    // While logged out, the flag stays false and login is rechecked every 5
                    // seconds.
                    if (!authRepo.isUserLoggedIn()) {
                        _inboundState.value = _inboundState.value.copy(sseConnected = false)
                        delay(5000)
                        continue
                    }

                    val (url, token, _) = resolveHubSession()

                    if (token.isNotBlank()) {
                        try {
                            // This call returns only when the stream ends; each inbound event
                            // calls refreshInboundMessages.
                            hubClient.listenInboundSse(
                                baseUrl = url,
                                token = token,
                                onConnected = {
                                    _inboundState.value = _inboundState.value.copy(sseConnected = true)
                                },
                                onEvent = {
                                    refreshInboundMessages()
                                }
                            )
                        } catch (e: Exception) {
                            // 연결 끊김 또는 에러 시 5초 후 재시도
                        } finally {
                            // Clears the flag whether the stream returned, threw or was cancelled.
                            _inboundState.value = _inboundState.value.copy(sseConnected = false)
                        }
                    }
                    // The same 5-second pause applies before reconnecting and when the token is
                    // blank.
                    delay(5000)
                }
            }
        }

        if (heartbeatJob?.isActive == true) return
        heartbeatJob = viewModelScope.launch(Dispatchers.IO) {
            while (isActive) {
                if (authRepo.isUserLoggedIn()) {
                    val (url, token, _) = resolveHubSession()
                    if (token.isNotBlank()) {
                        val deviceId = authRepo.deviceId
                        // trim drops the edge space when either Build field is empty.
                        val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
                        hubClient.sendHeartbeat(url, token, deviceId, deviceName)
                    }
                }
                // Runs every 30 seconds, sending only while logged in with a non-blank token.
                delay(30000)
            }
        }
    }

    fun stopHubRealtimeSync() {
        realtimeSyncJob?.cancel()
        realtimeSyncJob = null
        heartbeatJob?.cancel()
        heartbeatJob = null
        _inboundState.value = _inboundState.value.copy(sseConnected = false)
    }

    /*
     * Holds the inbound-message screen state in a single state flow and resolves a hub session for it.
     * Each filter setter copies the current state with one field changed, then calls
     * refreshInboundMessages, so the refresh runs after the new filter is in place. resolveHubSession
     * reads the settings once, reuses a stored token if there is one, and otherwise logs in and saves
     * the new token.
     */
    // Returns (base URL, auth token, error message); the token is empty when an error message is set.
    private suspend fun resolveHubSession(): Triple<String, String, String?> {
        // first() takes a single snapshot of the settings rather than collecting later updates.
        val settings = settingsRepo.settingsFlow.first()
        val baseUrl = settings.hubServerUrl
        val (username, password, usingSavedCredentials) = resolveHubCredentials(settings)

        val token = settings.hubAuthToken
        // A non-blank saved token is returned without checking credentials or contacting the hub.
        val resolvedToken = if (token.isNotBlank()) {
            token
        } else {
            if (username.isBlank() || password.isBlank()) {
                return Triple(baseUrl, "", "로그인 계정 정보를 확인할 수 없습니다. 다시 로그인해 주세요.")
            }
            val result = hubClient.login(
                baseUrl = baseUrl,
                username = username,
                password = password,
                deviceId = authRepo.deviceId,
                deviceName = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
            )
            if (!result.success || result.token.isBlank()) {
                return Triple(baseUrl, "", result.message)
            }
            // Saving the token means later calls take the saved-token branch and skip login.
            settingsRepo.updateHubAuthToken(result.token)
            result.token
        }

        // Reached only on success; the error returns leave usingInheritedAccount unchanged.
        _inboundState.value = _inboundState.value.copy(
            usingInheritedAccount = usingSavedCredentials,
        )
        return Triple(baseUrl, resolvedToken, null)
    }

    fun updateInboundSearchQuery(query: String) {
        _inboundState.value = _inboundState.value.copy(
            searchQuery = query,
        )
        refreshInboundMessages()
    }

    fun selectInboundDevice(deviceId: String) {
        _inboundState.value = _inboundState.value.copy(
            selectedDeviceId = deviceId,
        )
        refreshInboundMessages()
    }

    fun toggleInboundUnreadOnly(unreadOnly: Boolean) {
        _inboundState.value = _inboundState.value.copy(
            unreadOnly = unreadOnly,
        )
        refreshInboundMessages()
    }

    /**
     * Resets all three filters in one copy, so a single refresh follows rather than three.
     */
    fun resetInboundFilters() {
        _inboundState.value = _inboundState.value.copy(
            searchQuery = "",
            selectedDeviceId = "ALL",
            unreadOnly = false,
        )
        refreshInboundMessages()
    }

    /*
     * Loads inbound messages from a contact hub into an observable UI state. refreshInboundMessages
     * reads the settings once, resolves credentials and a hub session, then fetches messages using the
     * current search, device and unread filters. On a 401 it logs in again, saves the new token and
     * retries once. Dashboard metrics are fetched only after a successful message fetch, and every
     * exit path clears isLoading.
     */
    fun refreshInboundMessages() {
        viewModelScope.launch {
            // Shows progress and clears the old error before any network work. Previously loaded
            // items stay visible until they are replaced.
            _inboundState.value = _inboundState.value.copy(
                isLoading = true,
                errorMessage = null
            )

            // first() takes one snapshot of the settings, so later changes to the settings do not
            // restart this refresh.
            val settings = settingsRepo.settingsFlow.first()
            val (username, password, usingSavedCredentials) = resolveHubCredentials(settings)
            // A stored token or a complete username/password pair counts as usable hub access.
            val canRetryWithLogin = settings.hubAuthToken.isNotBlank() ||
                (username.isNotBlank() && password.isNotBlank())

            val (baseUrl, sessionToken, sessionError) = resolveHubSession()
            // A blank token stops the refresh even when no error was reported; in that case the
            // fixed login-required message is shown.
            if (sessionError != null || sessionToken.isBlank()) {

                _inboundState.value = _inboundState.value.copy(
                    isLoading = false,
                    isHubConfigured = canRetryWithLogin,
                    usingInheritedAccount = usingSavedCredentials,
                    errorMessage = sessionError
                        ?: "허브 로그인 정보가 필요합니다."
                )
                return@launch
            }

            // The filters are read once and reused for the retry, so both requests send the same
            // query even if the user changes the filters in between.
            val snapshot = _inboundState.value
            var effectiveToken = sessionToken
            var fetch = hubClient.fetchInboundMessages(
                baseUrl = baseUrl,
                token = effectiveToken,
                query = snapshot.searchQuery,
                lineId = snapshot.selectedDeviceId,
                unreadOnly = snapshot.unreadOnly
            )

            // Expired session: log in again with the stored credentials and retry once.
            if (!fetch.success && fetch.httpCode == 401 && username.isNotBlank() && password.isNotBlank()) {
                val deviceId = authRepo.deviceId
                // trim drops the joining space when either build field is empty.
                val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
                val login = hubClient.login(baseUrl, username, password, deviceId, deviceName)
                if (login.success && login.token.isNotBlank()) {
                    effectiveToken = login.token
                    // Saves the new token before the retry, so it stays stored even if the retried
                    // fetch fails.
                    settingsRepo.updateHubAuthToken(effectiveToken)
                    fetch = hubClient.fetchInboundMessages(
                        baseUrl = baseUrl,
                        token = effectiveToken,
                        query = snapshot.searchQuery,
                        lineId = snapshot.selectedDeviceId,
                        unreadOnly = snapshot.unreadOnly
                    )
                }
            }

            // A null metrics response keeps the previous metrics, and a failed fetch never asks
            // for metrics at all.
            val refreshedMetrics = if (fetch.success) {
                hubClient.fetchDashboardMetrics(baseUrl, effectiveToken)
                    ?: _inboundState.value.metrics
            } else {
                _inboundState.value.metrics
            }

            if (fetch.success) {
                // Stamps the refresh time in the default locale, for example 14:05:09.
                val formatter = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                _inboundState.value = _inboundState.value.copy(
                    isLoading = false,
                    items = fetch.items,
                    devices = fetch.devices,
                    metrics = refreshedMetrics,
                    totalCount = fetch.totalCount,
                    unreadCount = fetch.unreadCount,
                    isHubConfigured = true,
                    usingInheritedAccount = usingSavedCredentials,
                    errorMessage = null,
                    lastUpdated = formatter.format(Date())
                )
            } else {
                // On failure, the items, devices and counts from the last successful load remain;
                // only the error and login flags change.
                _inboundState.value = _inboundState.value.copy(
                    isLoading = false,
                    errorMessage = fetch.errorMessage ?: "수신 문자 조회 실패",
                    isHubConfigured = canRetryWithLogin,
                    usingInheritedAccount = usingSavedCredentials
                )
            }
        }
    }

    /*
     * Connects UI actions to the hub client and the settings repository. Every action runs in
     * viewModelScope, so work still pending is cancelled when the view model is cleared.
     */
    // ── Inbound read-status ───────────────────────────────────────────────────

    fun toggleInboundRead(messageId: String, isRead: Boolean) {
        viewModelScope.launch {
            // The session is resolved on each call. A blank token ends the coroutine silently,
            // with no request and no refresh.
            val (url, token) = resolveHubSession()
            if (token.isBlank()) return@launch
            val ok = hubClient.updateInboundRead(url, token, messageId, isRead)
            // The inbound list is reloaded only when the hub reports success, so a failed update
            // leaves the shown read state as it was.
            if (ok) refreshInboundMessages()
        }
    }

    fun markAllInboundRead() {
        viewModelScope.launch {
            val (url, token) = resolveHubSession()
            if (token.isBlank()) return@launch
            val ok = hubClient.markAllInboundRead(url, token)
            if (ok) refreshInboundMessages()
        }
    }

    // ── Image management ──────────────────────────────────────────────────────

    fun importImages(uris: List<Uri>) = viewModelScope.launch {
        val context = getApplication<Application>()
        // File copies run on the IO dispatcher, and the settings list is read only after they
        // finish.
        val paths = withContext(Dispatchers.IO) { importImagesSavedPaths(context, uris) }
        val current = settingsRepo.settingsFlow.first().attachedImagePaths.toMutableList()
        // New paths are appended in the order of the given URIs, and duplicates are not filtered.
        current += paths
        settingsRepo.updateImages(current)
    }

    fun removeImage(path: String) = viewModelScope.launch {
        // The file is deleted before its path is removed from settings.
        withContext(Dispatchers.IO) { removeImageFile(path) }
        val current = settingsRepo.settingsFlow.first().attachedImagePaths.toMutableList()
        // remove drops only the first equal entry. An absent path leaves the list unchanged, but
        // the list is still written back.
        current.remove(path)
        settingsRepo.updateImages(current)
    }

    // ── Templates ─────────────────────────────────────────────────────────────

    fun fetchTemplates(type: String, category: String = "", query: String = "", onResult: (HubTemplateListResult) -> Unit) {
        viewModelScope.launch {
            // first() takes a single settings snapshot, so the token used is the one stored at
            // call time.
            val settings = settingsRepo.settingsFlow.first()
            val result = hubClient.fetchTemplates(settings.hubServerUrl, settings.hubAuthToken, type = type, category = category, query = query)
            // onResult runs in the launched coroutine on the view model's main dispatcher.
            onResult(result)
        }
    }

    fun fetchMyTemplates(query: String = "", onResult: (HubTemplateListResult) -> Unit) {
        viewModelScope.launch {
            val settings = settingsRepo.settingsFlow.first()
            // Unlike the inbound actions, this call does not check for a blank token, so whatever
            // the hub returns is passed to onResult.
            val result = hubClient.fetchMyTemplates(settings.hubServerUrl, settings.hubAuthToken, query = query)
            onResult(result)
        }
    }

    /*
     * Connects UI actions to the hub client and the stored settings. Each action launches a coroutine
     * in viewModelScope, reads the settings once, runs the hub call or the image save, and reports a
     * success flag and a message through the caller's callback. The template calls send the auth token
     * from those settings. Image attachment appends the saved result to the attached image list and
     * writes that list back through the repository.
     */
    fun saveMyTemplate(
        title: String,
        body: String,
        onResult: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            // first() reads one settings value and stops collecting, so a token change after this
            // point does not affect the running request.
            val settings = settingsRepo.settingsFlow.first()
            val (success, message) = hubClient.saveMyTemplate(
                settings.hubServerUrl,
                settings.hubAuthToken,
                title,
                body
            )
            // viewModelScope runs on the main dispatcher, so the callback can update UI directly.
            onResult(success, message)
        }
    }

    fun deleteMyTemplate(
        id: String,
        onResult: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            val settings = settingsRepo.settingsFlow.first()
            val (success, message) = hubClient.deleteMyTemplate(
                settings.hubServerUrl,
                settings.hubAuthToken,
                id
            )
            onResult(success, message)
        }
    }

    fun attachTemplateImage(
        imageUrl: String,
        onResult: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            val app = getApplication<Application>()
            // Fetch and store the image card off the main thread; null means it failed.
            val saved = withContext(Dispatchers.IO) {
                templateImageSavedPath(app, imageUrl, this@MainViewModel)
            }
            // On failure the settings are left unchanged.
            if (saved == null) {
                onResult(false, "사진 카드를 불러오지 못했습니다. 네트워크를 확인해 주세요.")
                return@launch
            }

            // The current list is copied and extended, so [a, b] becomes [a, b, saved]. Entries
            // are not checked for duplicates.
            val currentList = settingsRepo.settingsFlow.first().attachedImagePaths.toMutableList()
            currentList.add(saved)
            settingsRepo.updateImages(currentList)
            onResult(true, "사진(MMS) 카드가 첨부 이미지에 추가되었습니다.")
        }
    }

    override fun onCleared() {
        // Realtime sync is stopped when the model is torn down, and viewModelScope cancels any
        // coroutine still running.
        stopHubRealtimeSync()
        super.onCleared()
    }
}
