/*
 * Holds the session-level actions the UI triggers: logout, credit refresh, ad-reward and purchase
 * claims, and update checks. Each action launches in viewModelScope and reads one settings
 * snapshot through settingsFlow.first(). Hub calls are skipped, or reported as failures, when the
 * stored hub auth token is blank. Every successful credit reply overwrites _creditState, so the
 * reply that finishes last wins. User-triggered actions report their outcome through onResult
 * callbacks rather than through exposed state.
 */
package com.example.autocallbackapp.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.autocallbackapp.data.AuthRepository
import com.example.autocallbackapp.data.SettingsRepository
import com.example.autocallbackapp.service.ContactHubClient
import com.example.autocallbackapp.service.HubCreditStatus
import com.example.autocallbackapp.service.OtaUpdateManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val context = application.applicationContext
    private val settingsRepo = SettingsRepository(context)
    val authRepo = AuthRepository(context, settingsRepo)
    val hubClient = ContactHubClient(context)
    private val otaManager = OtaUpdateManager(context)

    /**
     * Stays null until the first successful credit call; refreshCreditStatus, claimAdReward and
     * verifyOneStorePurchase all write it.
     */
    private val _creditState = MutableStateFlow<HubCreditStatus?>(null)

    private val _isAdLoading = MutableStateFlow(false)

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
                hubClient.disconnectDevice("https://sms-hub.example", settings.hubAuthToken, deviceId)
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
                isYearly = false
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
            // A blank server URL falls back to the default hub address, so the check still runs
            // when no URL has been saved.
            val baseUrl = settings.hubServerUrl.takeIf { it.isNotBlank() } ?: "https://sms-hub.example"
            otaManager.checkForUpdate(baseUrl, manualCheck = manual)
        }
    }
}
