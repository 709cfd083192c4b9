/*
 * Listens for phone state broadcasts and tracks one call's ringing and off-hook states in shared
 * flags. When the phone returns to idle, it classifies the call as missed, answered incoming or
 * outgoing. It then starts an IO coroutine, kept alive by goAsync, that reads the newest system
 * call log row and keeps its number only if the row's timing fits this call. After checking the
 * settings, it either stores a SKIPPED entry in the app database or passes the number through
 * CallDispatchLock and FilterValidator to MmsEngine.
 */
package com.example.autocallbackapp.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.CallLog
import android.telephony.TelephonyManager
import android.util.Log
import com.example.autocallbackapp.data.AppDatabase
import com.example.autocallbackapp.data.CallLogEntity
import com.example.autocallbackapp.data.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * 통화 상태 변화를 감지해 통화 종료 후 콜백 메시지를 발송하는 리시버
 */
class PhoneCallReceiver : BroadcastReceiver() {

    /**
     * These fields are kept in the companion so every instance of this receiver in the process
     * sees the same call state; the two flags and the number are cleared only on IDLE.
     */
    companion object {
        private var lastIncomingNumber: String? = null
        private var wasRinging = false
        private var wasOffhook = false
        // 이번 통화의 첫 RINGING/OFFHOOK 시각
        private var callStartedAt = 0L
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return

        val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE) ?: return
        val incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)

        // The start time is stamped only on the first non-idle state after a reset, so for RINGING
        // followed by OFFHOOK the RINGING time is kept.
        if (state != TelephonyManager.EXTRA_STATE_IDLE && !wasRinging && !wasOffhook) callStartedAt = System.currentTimeMillis()
        when (state) {
            TelephonyManager.EXTRA_STATE_RINGING -> {
                wasRinging = true
                if (!incomingNumber.isNullOrBlank()) {
                    lastIncomingNumber = incomingNumber
                }
            }
            TelephonyManager.EXTRA_STATE_OFFHOOK -> {
                wasOffhook = true
            }
            TelephonyManager.EXTRA_STATE_IDLE -> {
                // RINGING then IDLE is a missed call, and OFFHOOK alone is an outgoing call.
                // RINGING, OFFHOOK, IDLE is an answered incoming call, with missed and outgoing
                // both false. An IDLE with neither flag set does nothing.
                val hadInteractedCall = wasOffhook || wasRinging
                val isMissedCall = wasRinging && !wasOffhook
                val isOutgoingCall = !wasRinging && wasOffhook
                // The start time is copied into a local so the coroutine keeps this call's start
                // even if a later call overwrites the shared field.
                val callStart = callStartedAt

                // 상태 리셋
                wasOffhook = false
                wasRinging = false
                lastIncomingNumber = null

                if (hadInteractedCall) {
                    // The broadcast stays pending after onReceive returns, and the finally block
                    // finishes it on every path, including each return@launch.
                    val pendingResult = goAsync()
                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            // 1. 콜로그 등록을 기다리는 대기
                            delay(1500)

                            // 2. 최신 콜로그 레코드 안전하게 조회
                            val record = fetchLastCallRecord(context)
                            // The end time is the start plus the duration in milliseconds; the 0
                            // used when there is no record never matters, because the match check
                            // also requires a record.
                            val callEndTime = if (record != null) record.date + record.durationSec * 1000L else 0L
                            // 통화 종료 시각이 현재 기준 -10초 ~ 120초 범위이고, 이번 통화 시작 10초 전 이후에 시작된 기록일 때만 이번 통화의 로그로 인정
                            val recordMatchesThisCall = record != null &&
                                (System.currentTimeMillis() - callEndTime) in -10000L..120000L &&
                                record.date >= callStart - 10000L

                            // Example: a record.date of 1,000,000 with a 30 s duration ends at
                            // 1,030,000. At now = 1,031,500 the 1,500 ms gap is in range, and with
                            // callStart at 1,005,000 the date meets the 995,000 floor, so the
                            // number is used. Otherwise finalNumber is null and the blank check
                            // below stops processing.
                            val finalNumber = if (recordMatchesThisCall) {
                                record?.number
                            } else {
                                null
                            }

                            // A call counts as missed if the flags say so or the log row is MISSED
                            // or REJECTED. It counts as outgoing only when it is not missed, by
                            // either the row's OUTGOING type or the flags.
                            val finalIsMissed = isMissedCall || record?.type == CallLog.Calls.MISSED_TYPE || record?.type == CallLog.Calls.REJECTED_TYPE
                            val finalIsOutgoing = !finalIsMissed && (record?.type == CallLog.Calls.OUTGOING_TYPE || isOutgoingCall)

                            if (finalNumber.isNullOrBlank()) return@launch

                            val repository = SettingsRepository(context)
                            // The settings are read once from the flow's first emission; when
                            // callbackEnabled is false, processing ends with no database entry.
                            val currentSettings = repository.settingsFlow.first()

                            if (!currentSettings.callbackEnabled) return@launch

                            val dao = AppDatabase.getInstance(context).callLogDao()

                            // When the option for this call type is off, a SKIPPED row is stored
                            // and nothing is sent; answered incoming calls have no such option.
                            if (finalIsMissed && !currentSettings.missedCallEnabled) {
                                dao.insertLog(
                                    CallLogEntity(
                                        phoneNumber = finalNumber, timestamp = System.currentTimeMillis(), status = "SKIPPED", 
                                        matchedRule = "NONE", reason = "부재중 전화 (발송 제외 설정)"
                                    )
                                )
                                return@launch
                            } else if (finalIsOutgoing && !currentSettings.outgoingCallEnabled) {
                                dao.insertLog(
                                    CallLogEntity(
                                        phoneNumber = finalNumber, timestamp = System.currentTimeMillis(), status = "SKIPPED", 
                                        matchedRule = "NONE", reason = "발신 통화 (발송 제외 설정)"
                                    )
                                )
                                return@launch
                            }

                            // 3. 번호별 발송 락 확인
                            if (CallDispatchLock.shouldDispatch(finalNumber)) {
                                val validator = FilterValidator(context)
                                val mmsEngine = MmsEngine(context)
                                
                                val validationResult = validator.validate(finalNumber, currentSettings)
                                // A blank type-specific text falls back to the general
                                // messageText.
                                val messageText = if (finalIsMissed) {
                                    if (currentSettings.missedMessageText.isNotBlank()) currentSettings.missedMessageText else currentSettings.messageText
                                } else if (finalIsOutgoing) {
                                    if (currentSettings.outgoingMessageText.isNotBlank()) currentSettings.outgoingMessageText else currentSettings.messageText
                                } else {
                                    currentSettings.messageText
                                }
                                val callTypePrefix = if (finalIsMissed) "부재중 콜백" else if (finalIsOutgoing) "발신 종료 콜백" else "수신 종료 콜백"

                                // A Skip result stores its reason with the prefix and ends without
                                // sending.
                                if (validationResult is ValidationResult.Skip) {
                                    dao.insertLog(
                                        CallLogEntity(
                                            phoneNumber = finalNumber, timestamp = System.currentTimeMillis(), status = "SKIPPED", 
                                            matchedRule = "NONE", reason = "[$callTypePrefix] ${validationResult.reason}"
                                        )
                                    )
                                    return@launch
                                }

                                // 4. 메시지 발송
                                mmsEngine.dispatchMessage(
                                    finalNumber,
                                    messageText,
                                    currentSettings.attachedImagePaths,
                                    callTypePrefix
                                )
                            }
                        } catch (t: Throwable) {
                            // Failures are only logged, and the finally block still releases the
                            // broadcast.
                            Log.e("PhoneCallReceiver", "Error processing call", t)
                        } finally {
                            pendingResult.finish()
                        }
                    }
                }
            }
        }
    }

    /**
     * 가장 최근 수행된 통화 레코드를 콜로그 DB 에서 Cursor level 로 직접 안전하게 읽어옵니다.
     */
    private fun fetchLastCallRecord(context: Context): LastCallRecord? {
        // Returns the newest row by DATE, or null when the query gives no cursor, the table is
        // empty, the number is blank, or any exception is thrown, such as a SecurityException when
        // call log permission is missing.
        return try {
            val projection = arrayOf(
                CallLog.Calls.NUMBER,
                CallLog.Calls.DATE,
                CallLog.Calls.TYPE,
                CallLog.Calls.DURATION
            )
            val cursor = context.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                projection,
                null,
                null,
                "${CallLog.Calls.DATE} DESC"
            ) ?: return null
            cursor.use { c ->
                if (c.moveToFirst()) {
                    val numberIdx = c.getColumnIndex(CallLog.Calls.NUMBER)
                    val dateIdx = c.getColumnIndex(CallLog.Calls.DATE)
                    val typeIdx = c.getColumnIndex(CallLog.Calls.TYPE)
                    val durationIdx = c.getColumnIndex(CallLog.Calls.DURATION)

                    // A missing column yields a default instead of failing, and a negative
                    // duration is clamped to 0.
                    val number = if (numberIdx != -1) c.getString(numberIdx) else null
                    val date = if (dateIdx != -1) c.getLong(dateIdx) else 0L
                    val type = if (typeIdx != -1) c.getInt(typeIdx) else 0
                    val duration = if (durationIdx != -1) c.getLong(durationIdx).coerceAtLeast(0L) else 0L

                    if (number.isNullOrBlank()) null
                    else LastCallRecord(number, type, date, duration)
                } else null
            }
        } catch (e: Exception) {
            null
        }
    }
}
