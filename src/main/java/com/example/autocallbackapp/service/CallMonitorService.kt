/*
 * Watches the phone's call state from a foreground service and, after each call ends, decides
 * whether to send an automatic callback message to the other party. Call-state events only set
 * flags. When the call goes idle, those flags are copied and cleared, and a coroutine waits
 * briefly and reads the newest call-log row. It then classifies the call as missed, outgoing or
 * answered incoming, and applies the settings and the shared per-number dispatch lock. The
 * validator then either hands the message to MmsEngine or records a SKIPPED row in the database,
 * while ContactHubQueueWorker polling lives and dies with the same coroutine scope.
 */
package com.example.autocallbackapp.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.provider.CallLog
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.app.NotificationCompat
import com.example.autocallbackapp.data.AppDatabase
import com.example.autocallbackapp.data.CallLogEntity
import com.example.autocallbackapp.data.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class CallMonitorService : Service() {

    private var telephonyManager: TelephonyManager? = null
    /**
     * Together with wasOffhook, accumulates the states seen during one call and is cleared only on
     * IDLE, so the pair describes the whole call rather than the latest event.
     */
    private var wasRinging = false
    private var wasOffhook = false
    /**
     * Only filled on the pre-S listener path, because the TelephonyCallback path always passes a
     * null number.
     */
    private var lastIncomingNumber: String? = null
    /**
     * When the first RINGING or OFFHOOK of the current call was seen; a call-log row that started
     * more than 10 s before it belongs to an earlier call.
     */
    private var callStartedAt = 0L
    /** The registered TelephonyCallback or PhoneStateListener, unregistered in onDestroy. */
    private var callListener: Any? = null

    /**
     * SupervisorJob keeps one failed callback job from cancelling the others or the queue polling;
     * the whole scope is cancelled in onDestroy.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * These four are assigned in onCreate before the listener is registered, because call-state
     * callbacks and their coroutines use them.
     */
    private lateinit var settingsRepo: SettingsRepository
    private lateinit var validator: FilterValidator
    private lateinit var mmsEngine: MmsEngine
    private lateinit var db: AppDatabase

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Any Throwable is logged rather than crashing creation, but a throw skips every later
        // step, including listener registration and polling.
        try {
            telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            settingsRepo = SettingsRepository(this)
            validator = FilterValidator(this)
            mmsEngine = MmsEngine(this)
            db = AppDatabase.getInstance(this)

            startInForeground()
            registerCallListener()

            // 연락처허브 큐 폴링 상시 시작
            ContactHubQueueWorker.getInstance(this).startPolling(serviceScope)
        } catch (e: Throwable) {
            Log.e("CallMonitorService", "onCreate failed", e)
        }
    }

    private fun startInForeground() {
        try {
            val channelId = "call_monitor_channel"
            val channelName = "콜백 자동발송 모니터링"
            val notificationManager = getSystemService(NotificationManager::class.java)
            val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW)
            notificationManager?.createNotificationChannel(channel)

            val notification = NotificationCompat.Builder(this, channelId)
                .setContentTitle("콜백 자동발송 서비스 실행 중")
                .setContentText("통화 종료 및 부재중 전화 시 자동으로 지정된 콜백 문자를 전송합니다.")
                .setSmallIcon(android.R.drawable.ic_menu_call)
                .setOngoing(true)
                .build()

            // The same notification ID is used on every branch; only the declared foreground
            // service type changes with the SDK level (typed startForeground needs API 29).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(1001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(1001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(1001, notification)
            }
        } catch (e: Throwable) {
            Log.e("CallMonitorService", "startForeground error", e)
        }
    }

    private fun registerCallListener() {
        try {
            // With no TelephonyManager, no listener is registered and the service never reacts to
            // calls.
            val manager = telephonyManager ?: return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val callback = object : TelephonyCallback(), TelephonyCallback.CallStateListener {
                    override fun onCallStateChanged(state: Int) {
                        // TelephonyCallback 에서는 incomingNumber 를 직접 획득 불가하므로 null 전달
                        handleCallState(state, null)
                    }
                }
                // The main executor makes every callback run on the main thread, so the state
                // flags are only mutated there; coroutines work from copies.
                manager.registerTelephonyCallback(mainExecutor, callback)
                callListener = callback
            } else {
                @Suppress("DEPRECATION")
                val listener = object : PhoneStateListener() {
                    override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                        handleCallState(state, phoneNumber)
                    }
                }
                @Suppress("DEPRECATION")
                manager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
                callListener = listener
            }
        } catch (e: Throwable) {
            Log.e("CallMonitorService", "registerCallListener error", e)
        }
    }

    /**
     * RINGING and OFFHOOK only record that they happened; all the work is triggered by IDLE.
     */
    private fun handleCallState(state: Int, incomingNumber: String?) {
        if (state != TelephonyManager.CALL_STATE_IDLE && !wasRinging && !wasOffhook) callStartedAt = System.currentTimeMillis()
        when (state) {
            TelephonyManager.CALL_STATE_RINGING -> {
                wasRinging = true
                if (!incomingNumber.isNullOrBlank()) {
                    lastIncomingNumber = incomingNumber
                }
            }
            TelephonyManager.CALL_STATE_OFFHOOK -> {
                wasOffhook = true
            }
            // Classification by flags: RINGING then IDLE is missed, RINGING then OFFHOOK then IDLE
            // is an answered incoming call (neither missed nor outgoing), and OFFHOOK alone is
            // outgoing.
            TelephonyManager.CALL_STATE_IDLE -> {
                val wasActive = wasOffhook || wasRinging
                val wasMissedState = wasRinging && !wasOffhook
                val wasOutgoingState = !wasRinging && wasOffhook
                // The number is copied before the reset so the coroutine keeps it, while the next
                // call starts from clean flags.
                val savedIncomingNumber = lastIncomingNumber
                val savedCallStart = callStartedAt

                // 리셋
                wasOffhook = false
                wasRinging = false
                lastIncomingNumber = null

                // An IDLE with no preceding RINGING or OFFHOOK launches nothing.
                if (wasActive) {
                    serviceScope.launch {
                        try {
                            delay(1500L) // CallLog 기록 반영 대기

                            // A row that started well before this call is an earlier call's, not
                            // this one's.
                            val lastRecord = fetchLastCallRecord()?.takeIf { it.date >= savedCallStart - 10_000L }
                            // A call-log number always wins; the number seen while ringing is used
                            // only when no usable log row was found.
                            val number = lastRecord?.number ?: savedIncomingNumber
                            if (number.isNullOrBlank()) return@launch

                            // Either source can mark a call missed: for example, a log type of
                            // REJECTED counts as missed even if OFFHOOK was seen, and isOutgoing
                            // is then forced false.
                            val isMissed = wasMissedState || lastRecord?.type == CallLog.Calls.MISSED_TYPE || lastRecord?.type == CallLog.Calls.REJECTED_TYPE
                            val isOutgoing = !isMissed && (lastRecord?.type == CallLog.Calls.OUTGOING_TYPE || wasOutgoingState)

                            // Settings are read once for the gating checks here; processCallback
                            // reads them again.
                            val settings = settingsRepo.settingsFlow.first()

                            // With callbacks disabled, the call is dropped without a log entry,
                            // unlike the two per-type exclusions below, which record SKIPPED.
                            if (!settings.callbackEnabled) return@launch
                            if (isMissed && !settings.missedCallEnabled) {
                                db.callLogDao().insertLog(
                                    CallLogEntity(
                                        phoneNumber = number,
                                        timestamp = System.currentTimeMillis(),
                                        status = "SKIPPED",
                                        matchedRule = "NONE",
                                        reason = "부재중 전화 (발송 제외 설정)"
                                    )
                                )
                                return@launch
                            }
                            if (isOutgoing && !settings.outgoingCallEnabled) {
                                db.callLogDao().insertLog(
                                    CallLogEntity(
                                        phoneNumber = number,
                                        timestamp = System.currentTimeMillis(),
                                        status = "SKIPPED",
                                        matchedRule = "NONE",
                                        reason = "발신 통화 (발송 제외 설정)"
                                    )
                                )
                                return@launch
                            }

                            // 공통 중복 방지 가드 검사
                            if (!CallDispatchLock.shouldDispatch(number)) {
                                return@launch
                            }

                            processCallback(number, isMissed, isOutgoing)
                        } catch (e: Throwable) {
                            Log.e("CallMonitorService", "process error", e)
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the newest call-log row by DATE, or null when the cursor is null or empty, the
     * number is blank, or the query throws.
     */
    private fun fetchLastCallRecord(): LastCallRecord? {
        return try {
            val projection = arrayOf(
                CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.TYPE
            )
            contentResolver.query(
                CallLog.Calls.CONTENT_URI, projection, null, null, "${CallLog.Calls.DATE} DESC"
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val numberIdx = cursor.getColumnIndex(CallLog.Calls.NUMBER)
                    val dateIdx = cursor.getColumnIndex(CallLog.Calls.DATE)
                    val typeIdx = cursor.getColumnIndex(CallLog.Calls.TYPE)
                    
                    // Missing columns fall back to null, 0L and 0; a type of 0 matches none of the
                    // call-log type constants compared above.
                    val num = if (numberIdx != -1) cursor.getString(numberIdx) else null
                    val ts = if (dateIdx != -1) cursor.getLong(dateIdx) else 0L
                    val type = if (typeIdx != -1) cursor.getInt(typeIdx) else 0
                    
                    if (num.isNullOrBlank()) null else LastCallRecord(num, type, ts)
                } else null
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Answered incoming calls always use messageText, while missed and outgoing calls use their
     * own text when it is not blank, otherwise messageText.
     */
    private suspend fun processCallback(phoneNumber: String, isMissed: Boolean, isOutgoing: Boolean) {
        val settings = settingsRepo.settingsFlow.first()
        
        val validationResult = validator.validate(phoneNumber, settings)
        // The label also prefixes the skip reason; for example, a missed call skipped by the
        // validator is logged as "[부재중 콜백] " followed by the validator's reason.
        val msgType = if (isMissed) "부재중 콜백" else if (isOutgoing) "발신 종료 콜백" else "수신 종료 콜백"
        val targetMessageText = if (isMissed) {
            settings.missedMessageText.ifBlank { settings.messageText }
        } else if (isOutgoing) {
            settings.outgoingMessageText.ifBlank { settings.messageText }
        } else {
            settings.messageText
        }

        // Only the Skip branch writes a row here; the Allow branch passes the number, text, images
        // and label to MmsEngine.
        when (validationResult) {
            is ValidationResult.Allow -> {
                mmsEngine.dispatchMessage(
                    recipientNumber = phoneNumber,
                    messageText = targetMessageText,
                    imagePaths = settings.attachedImagePaths,
                    callContext = msgType
                )
            }
            is ValidationResult.Skip -> {
                db.callLogDao().insertLog(
                    CallLogEntity(
                        phoneNumber = phoneNumber,
                        timestamp = System.currentTimeMillis(),
                        status = "SKIPPED",
                        matchedRule = "NONE",
                        reason = "[$msgType] ${validationResult.reason}"
                    )
                )
            }
        }
    }

    /**
     * Polling is stopped before the scope is cancelled, and cancelling the scope also abandons any
     * callback still waiting in its delay.
     */
    override fun onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (callListener as? TelephonyCallback)?.let { telephonyManager?.unregisterTelephonyCallback(it) }
        } else {
            @Suppress("DEPRECATION")
            (callListener as? PhoneStateListener)?.let { telephonyManager?.listen(it, PhoneStateListener.LISTEN_NONE) }
        }
        ContactHubQueueWorker.getInstance(this).stopPolling()
        serviceScope.cancel()
        super.onDestroy()
    }
}
