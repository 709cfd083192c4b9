/*
 * Runs one shared worker per process that pulls pending message schedules from a hub server, sends
 * each through MmsEngine and reports every outcome back to the hub. startPolling launches a loop
 * that rereads settings, calls syncOnce when the hub queue is enabled, then sleeps. syncOnce wraps
 * runQueue in a non-blocking mutex so polled and manual runs never overlap. runQueue checks
 * settings and the account session, gets or refreshes a hub token, sends a heartbeat, fetches and
 * filters due items, then dispatches them one at a time with pauses. Every path writes to one
 * StateFlow that the UI observes for status text, last sync time and running totals.
 */
package com.example.autocallbackapp.service

import android.content.Context
import android.os.Build
import android.util.Log
import com.example.autocallbackapp.data.AuthRepository
import com.example.autocallbackapp.data.AuthResult
import com.example.autocallbackapp.data.CallbackSettings
import com.example.autocallbackapp.data.SettingsRepository
import java.io.File
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex

/**
 * ContactHubQueueWorker: Background worker to synchronize and dispatch MMS/SMS queue from the hub server.
 * Bridges PC Web's scheduled manual-messages with Android physical relay.
 */
class ContactHubQueueWorker private constructor(private val appContext: Context) {

    companion object {
        private const val TAG = "ContactHubQueueWorker"

        // Singleton instance
        @Volatile
        private var INSTANCE: ContactHubQueueWorker? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second check inside synchronized stops two threads from both constructing one. Only
         * the application context is kept, and the context passed on later calls is ignored.
         */
        fun getInstance(context: Context): ContactHubQueueWorker {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: ContactHubQueueWorker(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    /**
     * These collaborators are created once per instance and shared by every run and by
     * loginAndSaveToken.
     */
    private val settingsRepo = SettingsRepository(appContext)
    private val authRepo = AuthRepository(appContext)
    private val mmsEngine = MmsEngine(appContext)
    private val hubClient = ContactHubClient()

    /**
     * Taken only with tryLock in syncOnce, so a second caller never waits; it gets a busy message
     * back at once.
     */
    private val syncMutex = Mutex()

    // Exposed UI states
    private val _state = MutableStateFlow(ContactHubWorkerState())
    val state: StateFlow<ContactHubWorkerState> = _state.asStateFlow()

    /**
     * Holds the single polling loop; startPolling and stopPolling read and replace it without any
     * lock.
     */
    private var pollingJob: Job? = null

    /**
     * Starts automatic polling with interval specified in the settings.
     */
    fun startPolling(scope: CoroutineScope) {
        // A second startPolling call while the loop is alive does nothing, so only one loop runs.
        // A cancelled or finished job allows a restart.
        if (pollingJob?.isActive == true) return
        _state.value = _state.value.copy(isPolling = true)

        pollingJob = scope.launch(Dispatchers.IO) {
            while (isActive) {
                // Settings are reread on every pass, so changes to the enable flag or the interval
                // apply from the next cycle. A failed read falls back to default CallbackSettings.
                val settings = try {
                    settingsRepo.settingsFlow.first()
                } catch (e: Exception) {
                    CallbackSettings()
                }

                if (settings.hubQueueEnabled) {
                    // syncOnce turns exceptions into a message, so a failed run does not end the
                    // loop. If a manual run holds the mutex, this cycle is skipped.
                    syncOnce(false)
                }

                // interval delay
                val intervalSec = settings.hubPollIntervalSec.coerceIn(5, 300)
                // The interval is clamped, so 2 becomes 5 seconds and 600 becomes 300. The delay
                // starts after the run ends, so the real period is run time plus interval.
                delay(intervalSec * 1000L)
            }
        }
    }

    /**
     * Terminates the automatic polling cycle.
     */
    fun stopPolling() {
        // A run in progress is cancelled at its next suspension point. syncOnce's finally block
        // still clears isProcessing and unlocks the mutex.
        pollingJob?.cancel()
        pollingJob = null
        _state.value = _state.value.copy(isPolling = false)
    }

    /**
     * Logs in to the hub and saves the returned auth token.
     */
    suspend fun loginAndSaveToken(username: String, password: String): HubLoginResult {
        val deviceId = authRepo.deviceId
        val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

        val result = hubClient.login(
            baseUrl = settingsRepo.settingsFlow.first().hubServerUrl,
            username = username,
            password = password,
            deviceId = deviceId,
            deviceName = deviceName
        )

        // The token is stored only when login succeeded and returned a non-blank token. The result
        // is returned either way so the caller can show its message.
        if (result.success && result.token.isNotBlank()) {
            settingsRepo.updateHubAuthToken(result.token)
            _state.value = _state.value.copy(
                statusMessage = "허브 자동 연결 완료 (${username.trim()})",
                lastSyncTime = formatNow()
            )
        } else {
            _state.value = _state.value.copy(
                statusMessage = result.message,
                lastSyncTime = formatNow()
            )
        }

        return result
    }

    /**
     * Synchronizes and processes the queue once. Protected from concurrent executions.
     */
    suspend fun syncOnce(manual: Boolean = false): String {
        if (!syncMutex.tryLock()) {
            return "이미 발송 큐를 처리 중입니다."
        }

        return try {
            runQueue(manual)
        } catch (e: CancellationException) {
            // Stopping the polling or its scope cancels the run; that is not a queue error.
            throw e
        } catch (e: Throwable) {
            // Any other Throwable from runQueue becomes the returned error string and the status
            // message instead of propagating.
            Log.e(TAG, "syncOnce error", e)
            val errMsg = "큐 처리 오류: ${e.localizedMessage ?: "알 수 없는 오류"}"
            updateStatus(errMsg)
            errMsg
        } finally {
            // This runs on every exit, including early returns made before isProcessing was set.
            // It releases the lock taken by tryLock above.
            _state.value = _state.value.copy(isProcessing = false)
            syncMutex.unlock()
        }
    }

    private suspend fun runQueue(isManual: Boolean): String {
        // This snapshot covers the whole run. Only the enable flag is checked again later, once
        // per item.
        val settings = settingsRepo.settingsFlow.first()
        if (!settings.hubQueueEnabled) {
            val msg = "문자 수발신 연동이 꺼져 있습니다."
            // Automatic runs return this message without changing the shown status.
            if (isManual) updateStatus(msg)
            return msg
        }

        // Verify login & session status
        if (!authRepo.isUserLoggedIn()) {
            val msg = "NAS 미로그인 상태 — 큐 발송 보류"
            updateStatus(msg)
            return msg
        }

        // Any session result other than Success blocks dispatch. Each known failure kind gets its
        // own message.
        val statusCheck = authRepo.checkSession()
        if (statusCheck !is AuthResult.Success) {
            val msg = when (statusCheck) {
                is AuthResult.DuplicateLogin -> "중복 로그인 감지 — 큐 발송 차단"
                is AuthResult.AccountDisabled -> "계정 정지/삭제됨 — 큐 발송 차단"
                else -> "NAS 세션 검증 실패 — 큐 발송 보류"
            }
            updateStatus(msg)
            return msg
        }
        // isProcessing is raised only after the settings, login and session checks have passed.
        _state.value = _state.value.copy(isProcessing = true)

        // 1. Login credentials & Token
        val serverUrl = settings.hubServerUrl
        val deviceId = authRepo.deviceId
        val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        val (savedUsername, savedPassword) = authRepo.getSavedCredentials()
        var activeToken = settings.hubAuthToken
        // With no stored token, one login with the saved credentials is attempted. If it fails, or
        // the credentials are missing, the run ends with a status message.
        if (activeToken.isBlank()) {
            if (savedUsername.isNotBlank() && savedPassword.isNotBlank()) {
                val loginRes = hubClient.login(serverUrl, savedUsername, savedPassword, deviceId, deviceName)
                if (loginRes.success && loginRes.token.isNotBlank()) {
                    activeToken = loginRes.token
                    settingsRepo.updateHubAuthToken(activeToken)
                } else {
                    val msg = loginRes.message
                    updateStatus(msg)
                    return msg
                }
            } else {
                val msg = "로그인 계정 정보를 확인할 수 없습니다. 다시 로그인해 주세요."
                updateStatus(msg)
                return msg
            }
        }

        // 2. Send heartbeat
        hubClient.sendHeartbeat(serverUrl, activeToken, deviceId, deviceName)

        // 3. Fetch pending schedules from server
        var fetchResponse = hubClient.fetchPendingSchedules(serverUrl, activeToken)

        // Auto-retry login if token is invalid / expired (HTTP 401)
        if (!fetchResponse.success && fetchResponse.httpCode == 401) {
            // A 401 triggers one re-login and one refetch. If the re-login fails, fetchResponse
            // stays the failed 401 response and is reported just below.
            if (savedUsername.isNotBlank() && savedPassword.isNotBlank()) {
                val loginRes = hubClient.login(serverUrl, savedUsername, savedPassword, deviceId, deviceName)
                if (loginRes.success && loginRes.token.isNotBlank()) {
                    activeToken = loginRes.token
                    settingsRepo.updateHubAuthToken(activeToken)
                    fetchResponse = hubClient.fetchPendingSchedules(serverUrl, activeToken)
                }
            }
        }

        if (!fetchResponse.success) {
            val msg = fetchResponse.errorMessage ?: "대기열 조회 실패"
            updateStatus(msg)
            return msg
        }

        // 4. Schedule Queue Processing
        val nowInstant = Instant.now()
        // Every item is compared to one instant taken before the loop. Items not yet due stay on
        // the server and are fetched again on a later poll.
        val pendingForRun = fetchResponse.items.filter { item ->
            isDueToSend(item, nowInstant)
        }

        if (pendingForRun.isEmpty()) {
            // The message tells an empty queue apart from a queue whose items are all scheduled
            // later.
            val msg = if (fetchResponse.items.isEmpty()) "대기 중인 발송 항목 없음" else "예약 대기 ${fetchResponse.items.size}건 (발송 시각 미도래)"
            updateStatus(msg)
            return msg
        }

        var successCount = 0
        var failCount = 0

        // Attached images from the settings, if enabled for hub messages
        val attachImagePaths = if (settings.hubIncludeImages) settings.attachedImagePaths else emptyList()
        val templateImageCacheDir = File(appContext.cacheDir, "template_imgs")

        for ((index, item) in pendingForRun.withIndex()) {
            // Automatic runs stop once the hub queue has been disabled
            if (!isManual && !(settingsRepo.settingsFlow.first().hubQueueEnabled)) {
                break
            }

            // Use the item's template image (cached locally) if it has one
            val dispatchImagePaths = if (item.imageUrl.isNotBlank()) {
                // The last URL segment is kept, with every character outside letters, digits, dot,
                // underscore and hyphen turned into an underscore. For example "card 1.png"
                // becomes "card_1.png". A blank result uses a fixed name.
                val safeFileName = item.imageUrl.substringAfterLast('/').replace(Regex("[^a-zA-Z0-9._-]"), "_").ifBlank { "tpl_card.png" }
                val cacheFile = File(templateImageCacheDir, safeFileName)

                // Only download if doesn't exist yet or is empty
                if (!cacheFile.exists() || cacheFile.length() <= 0L) {
                    val downloaded = hubClient.downloadTemplateImage(serverUrl, item.imageUrl, cacheFile)
                    if (downloaded) {
                        listOf(cacheFile.absolutePath)
                    } else {
                        attachImagePaths
                    }
                } else {
                    listOf(cacheFile.absolutePath)
                }
            } else {
                attachImagePaths
            }

            // 5. Dispatch message via MmsEngine
            val dispatchRes = mmsEngine.dispatchMessage(
                recipientNumber = item.recipientPhone,
                messageText = item.renderedMessage,
                imagePaths = dispatchImagePaths,
                callContext = "PC 웹 발송"
            )

            // 6. Report success or failure
            val statusText = if (dispatchRes.success) "COMPLETED" else "FAILED"
            val errorMessage = dispatchRes.errorMessage

            // A failed report is only logged. The item is still counted by its dispatch result and
            // is not reported again in this run.
            val isReported = hubClient.reportScheduleStatus(serverUrl, activeToken, item.id, statusText, errorMessage)
            if (!isReported) {
                Log.w(TAG, "Failed to report status ($statusText) for schedule ${item.id}")
            }

            if (dispatchRes.success) {
                successCount += 1
            } else {
                failCount += 1
            }

            // 7. Wait between messages
            // Do NOT pause after the final message
            if (index < pendingForRun.size - 1) {
                // Each item sets its own pause, clamped to 3–60 seconds, so 1 becomes 3. The index
                // check skips the pause after the last item.
                val intervalSec = item.intervalSec.coerceIn(3, 60)
                delay(intervalSec * 1000L)
            }
        }

        val summaryMsg = "큐 발송 완료: 성공 ${successCount}건 / 실패 ${failCount}건"
        // The totals add up across runs for the life of the singleton; only the status and time
        // are replaced.
        _state.value = _state.value.copy(
            statusMessage = summaryMsg,
            lastSyncTime = formatNow(),
            totalProcessed = _state.value.totalProcessed + successCount,
            totalFailed = _state.value.totalFailed + failCount
        )
        return summaryMsg
    }

    /**
     * An item is due when its mode is IMMEDIATE, its time is blank or unparseable, or its parsed
     * instant is not after now.
     */
    private fun isDueToSend(item: HubScheduleItem, now: Instant): Boolean {
        if (item.sendMode.equals("IMMEDIATE", ignoreCase = true)) {
            return true
        }

        // If scheduledAt is empty or invalid, treat as immediate
        if (item.scheduledAt.isBlank()) return true

        return try {
            val dtOffset = OffsetDateTime.parse(item.scheduledAt)
            // An item scheduled for exactly now counts as due, because only a strictly later
            // instant is held back.
            !dtOffset.toInstant().isAfter(now) // Is now >= scheduledAt? (i.e. is scheduled-at <= now)
        } catch (e: Exception) {
            // If the offset-form parse fails, a second parse tries the plain ISO instant form
            // before giving up.
            try {
                // Try parsing as regular ISO instant
                val instant = Instant.parse(item.scheduledAt)
                !instant.isAfter(now)
            } catch (e2: Exception) {
                // A time that neither parser accepts makes the item due, so it is sent now rather
                // than held forever.
                true // fallback to active immediate send
            }
        }
    }

    private fun updateStatus(msg: String) {
        _state.value = _state.value.copy(
            statusMessage = msg,
            lastSyncTime = formatNow()
        )
    }

    private fun formatNow(): String {
        // A new SimpleDateFormat is built on each call because that class is not thread-safe, and
        // this is called from IO threads. Only 24-hour time is shown, with no date.
        val formatter = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        return formatter.format(Date())
    }
}
