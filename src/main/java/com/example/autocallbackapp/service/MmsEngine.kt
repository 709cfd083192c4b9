/*
 * Sends a text or a set of photos to one number and writes one call-log row for every attempt,
 * running on the IO dispatcher. dispatchMessage strips the number down to digits and a leading
 * plus. With no images it sends one SMS or multipart text. With images it calls sendSingleMms for
 * each one, pausing 3.5 s between sends, and finishes with sendSms for the body. Each MMS is
 * written as an encoded PDU file under cacheDir/mms and shared through the app's FileProvider. It
 * is handed to SmsManager with a PendingIntent aimed at MmsStatusReceiver, which deletes that file
 * when the result broadcast arrives. All outcomes are merged into one DispatchResult.
 */
package com.example.autocallbackapp.service

import android.app.PendingIntent
import android.content.Context
import android.telephony.SmsManager
import android.telephony.SubscriptionManager

import androidx.core.content.FileProvider

import com.example.autocallbackapp.data.AppDatabase
import com.example.autocallbackapp.data.CallLogEntity

import java.io.FileInputStream
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 자동 콜백 및 즉시 문자/MMS 발송 엔진.
 * 사진이 있으면 사진 1장씩 개별 MMS 전송 후, 맨 마지막에 안내 문자를 보냅니다.
 * 사진과 문자는 하나의 MMS에 담지 않고 별도로 전송합니다.
 * 발송 사이에 3.5초 간격을 두고 순차 발송합니다.
 */
class MmsEngine(private val context: Context) {

    /**
     * Shared database instance; every branch below records its outcome through
     * callLogDao().insertLog, so a failed send is logged as well as a successful one.
     */
    private val db = AppDatabase.getInstance(context)

    /**
     * Returns success only if every send it attempts succeeds. Example: 2 photos and a body give
     * MMS 1, wait, MMS 2, wait, SMS, which is three log rows and about 7 s of delay.
     */
    suspend fun dispatchMessage(
        recipientNumber: String,
        messageText: String,
        imagePaths: List<String>,
        callContext: String = "콜백"
    ): DispatchResult = withContext(Dispatchers.IO) {
        // Keeps digits and a leading plus sign, so "010-1234-5678" becomes "01012345678" and
        // "+82 10-1234-5678" becomes "+821012345678".
        val cleanNumber = sendableNumber(recipientNumber)
        // An input with no digits at all stops here before any send; the log row keeps the raw
        // input so the bad value stays visible.
        if (cleanNumber.none { it.isDigit() }) {
            val errorMessage = "유효하지 않은 수신 번호: $recipientNumber"
            db.callLogDao().insertLog(
                CallLogEntity(
                    phoneNumber = recipientNumber,
                    timestamp = System.currentTimeMillis(),
                    status = "FAILED",
                    messageType = "NONE",
                    reason = "[$callContext] $errorMessage"
                )
            )
            return@withContext DispatchResult(false, errorMessage)
        }

        // Chosen once and reused, so every photo and the body of this dispatch go out through the
        // same SmsManager.
        val smsManager = getSmsManager()

        // ── 분기 1: 사진 미사용 (문자/LMS 전송) ────────────────────
        if (imagePaths.isEmpty()) {
            // A blank body with no images fails without writing a log row; in the text-only path,
            // sendSms is called with isCallbackBody false, so its log wording marks a plain SMS.
            return@withContext if (messageText.isBlank()) {
                DispatchResult(false, "발송할 본문 내용이 비어 있습니다.")
            } else {
                sendSms(smsManager, cleanNumber, messageText, isCallbackBody = false, callContext = callContext)
            }
        }

        // ── 분기 2: 사진 포함 전송 ──────────────────────────────────
        val total = imagePaths.size
        // Turns false on the first failed part, but the loop keeps going, so later photos and the
        // body are still sent after an error.
        var succeeded = true
        val errorMessages = mutableListOf<String>()

        // 사진 → (각각 개별 MMS) → 맨 마지막으로 문자 발송
        for ((i, imagePath) in imagePaths.withIndex()) {
            // imageIndex is 1-based so that subjects and log texts read as positions such as
            // (2/3).
            val res = sendSingleMms(
                smsManager, cleanNumber,
                imageIndex = i + 1, totalImages = total,
                imagePath = imagePath,
                callContext = callContext
            )
            if (!res.success) {
                succeeded = false
                // A failure with no message still marks the result as failed but adds nothing to
                // the joined error text.
                res.errorMessage?.let { errorMessages.add(it) }
            }
            // 발송 사이 3.5초 대기 (마지막 사진 뒤에는 보낼 문자가 있을 때만 대기)
            if (i < total - 1 || messageText.isNotBlank()) {
                // Waits only when another send follows: with 3 photos and a blank body it runs
                // after photos 1 and 2 but not after 3. delay suspends the coroutine rather than
                // blocking the thread.
                kotlinx.coroutines.delay(3500L)
            }
        }

        // 메시지 본문이 입력되어 있으면 맨 마지막에 안내 문자 발송
        if (messageText.isNotBlank()) {
            // isCallbackBody true only changes the log wording, marking this as the last message
            // of the sequence.
            val res = sendSms(smsManager, cleanNumber, messageText, isCallbackBody = true, callContext = callContext)
            if (!res.success) {
                succeeded = false
                res.errorMessage?.let { errorMessages.add(it) }
            }
        }

        // The error text is null when no failure carried a message; otherwise two failures give
        // "a; b".
        DispatchResult(succeeded, if (errorMessages.isEmpty()) null else errorMessages.joinToString("; "))
    }

    @Suppress("DEPRECATION")
    private fun getSmsManager(): SmsManager {
        // On API 31 and later the manager comes from the system service, falling back to
        // getDefault if that returns null. Older versions use the default SMS subscription when
        // one is set.
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            context.getSystemService(SmsManager::class.java)
                ?: SmsManager.getDefault()
        } else {
            val subId = SubscriptionManager.getDefaultSmsSubscriptionId()
            // INVALID_SUBSCRIPTION_ID means no default SMS subscription is chosen, so the generic
            // default manager is used instead.
            if (subId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                SmsManager.getSmsManagerForSubscriptionId(subId)
            } else {
                SmsManager.getDefault()
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun sendSms(
        smsManager: SmsManager, number: String, text: String, isCallbackBody: Boolean, callContext: String = "콜백"
    ): DispatchResult {
        return try {
            // divideMessage splits the text by the SMS length limit. More than one part goes
            // through the multipart call, so it is sent as one concatenated message.
            val parts = smsManager.divideMessage(text)
            if (parts.size > 1) {
                // No sent or delivery intents are passed, so SUCCESS below means only that the
                // call returned without throwing.
                smsManager.sendMultipartTextMessage(number, null, parts, null, null)
            } else {
                smsManager.sendTextMessage(number, null, text, null, null)
            }

            val logMsg = if (isCallbackBody) "[$callContext] 본문 안내 문자 발송 완료 (마지막 순서)" else "[$callContext] SMS 발송 완료"
            db.callLogDao().insertLog(
                CallLogEntity(
                    phoneNumber = number,
                    timestamp = System.currentTimeMillis(),
                    status = "SUCCESS",
                    messageType = "SMS",
                    reason = logMsg
                )
            )
            DispatchResult(true)
        } catch (e: Exception) {
            // Falls back to a fixed text when the exception has no message, so a failed
            // DispatchResult from here always carries an error string.
            val errorMsg = e.localizedMessage ?: "문자 발송 에러"
            db.callLogDao().insertLog(
                CallLogEntity(
                    phoneNumber = number,
                    timestamp = System.currentTimeMillis(),
                    status = "FAILED",
                    messageType = "SMS",
                    reason = "[$callContext] $errorMsg"
                )
            )
            DispatchResult(false, errorMsg)
        }
    }

    /**
     * 단일 사진 1장만 담긴 MMS를 발송합니다.
     * PDU를 캐시 파일로 저장한 뒤 FileProvider URI로 넘기고, 발송 결과는 PendingIntent로 받습니다.
     */
    private fun sendSingleMms(
        smsManager: SmsManager,
        number: String,
        imagePath: String,
        imageIndex: Int,
        totalImages: Int,
        callContext: String
    ): DispatchResult {
        // Any exception from reading, encoding, writing, granting the URI or sending lands in the
        // catch below and is logged as a failed MMS for this photo; the catch deletes a PDU file
        // already written, since no result broadcast will come for it.
        var pduFile: java.io.File? = null
        try {
            val imageFile = java.io.File(imagePath)
            // A missing file fails only this photo; dispatchMessage goes on with the remaining
            // photos and the body.
            if (!imageFile.exists()) {
                val errorMsg = "첨부 이미지 파일 없음: $imagePath"
                db.callLogDao().insertLog(
                    CallLogEntity(
                        phoneNumber = number,
                        timestamp = System.currentTimeMillis(),
                        status = "FAILED",
                        messageType = "MMS",
                        reason = "[$callContext] 사진 ($imageIndex/$totalImages) 전송 실패: $errorMsg"
                    )
                )
                return DispatchResult(false, errorMsg)
            }

            val sendRequest = com.google.android.mms.pdu_alt.SendReq()
            sendRequest.addTo(com.google.android.mms.pdu_alt.EncodedStringValue(number))
            // The subject shows the position only when several photos are sent, such as (2/3); a
            // single photo gets a fixed subject.
            val subjectText = if (totalImages > 1) "사진 ($imageIndex/$totalImages)" else "사진 안내"
            sendRequest.setSubject(com.google.android.mms.pdu_alt.EncodedStringValue(subjectText))

            val pduBody = com.google.android.mms.pdu_alt.PduBody()

            // 사진 PDU Part 추가
            val imageBytes = ByteArray(imageFile.length().toInt())
            // Reads the file into a buffer sized from File.length(), so the whole image is held in
            // memory.
            FileInputStream(imageFile).use { it.read(imageBytes) }
            val imagePart = com.google.android.mms.pdu_alt.PduPart()
            imagePart.setData(imageBytes)
            // The content type and name are fixed per index, such as photo_2.jpg for the second
            // image; the file's own name and extension are not used.
            imagePart.setContentType("image/jpeg".toByteArray(Charsets.UTF_8))
            imagePart.setName("photo_$imageIndex.jpg".toByteArray(Charsets.UTF_8))
            imagePart.setContentLocation("photo_$imageIndex.jpg".toByteArray(Charsets.UTF_8))
            pduBody.addPart(imagePart)

            sendRequest.setBody(pduBody)

            // PDU 객체 바이너리 직렬화 (Compose)
            val composer = com.google.android.mms.pdu_alt.PduComposer(context, sendRequest)
            // make() encodes the SendReq, with its recipient, subject and single image part, into
            // the binary PDU bytes written to the cache file below.
            val pduBytes = composer.make()

            // 캐시 폴더의 mms 서브 폴더에 PDU 파일 저장
            val mmsDir = java.io.File(context.cacheDir, "mms")
            if (!mmsDir.exists()) mmsDir.mkdirs()
            // The file name combines the current millis and the photo index, as
            // send_<millis>_seq_2.pdu, so each photo of one dispatch gets its own file.
            pduFile = java.io.File(mmsDir, "send_${System.currentTimeMillis()}_seq_${imageIndex}.pdu")
            FileOutputStream(pduFile).use { it.write(pduBytes) }

            // The authority is packageName plus ".fileprovider". If the provider's path config
            // does not cover cacheDir/mms, getUriForFile throws, and the outer catch logs a
            // failure.
            val pduUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                pduFile
            )

            // 시스템 MMS 서비스에 읽기 권한(READ) 부여
            try {
                // Read access goes to the system MMS service package so it can open the PDU
                // through the content URI; a failed grant is ignored and the send still proceeds.
                context.grantUriPermission(
                    "com.android.mms.service",
                    pduUri,
                    android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            } catch (e: Exception) { /* Ignore */ }

            // 발송 결과를 감지할 PendingIntent 브로드캐스트 설정 (안드로이드 12+ 대응)
            val sentIntent = android.content.Intent(context, MmsStatusReceiver::class.java).apply {
                // This action must match the one MmsStatusReceiver checks; pduPath tells it which
                // file to delete.
                action = "com.example.autocallbackapp.MMS_SENT"
                setPackage(context.packageName)
                putExtra("number", number)
                putExtra("pduPath", pduFile.absolutePath)
                putExtra("seq", imageIndex)
            }

            // FLAG_IMMUTABLE is added on API 31 and later, where a PendingIntent must declare its
            // mutability.
            val pendingFlags = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }

            // The request code is current millis mod 100000 plus the photo index. For example,
            // 1234567 ms gives 34567 + 2 = 34569 for photo 2, so photos sent apart in time get
            // separate PendingIntents rather than one updated by FLAG_UPDATE_CURRENT.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                (System.currentTimeMillis() % 100000).toInt() + imageIndex,
                sentIntent,
                pendingFlags
            )

            // 저장한 .pdu 파일의 콘텐츠 URI를 직접 넘겨서 시스템 MMS 서비스가 읽어 가게 합니다.
            smsManager.sendMultimediaMessage(context, pduUri, null, null, pendingIntent)

            // SUCCESS here means only that the message was handed to SmsManager. The later result
            // goes to MmsStatusReceiver, which does not touch this log.
            val successMsg = if (totalImages > 1) "사진 ($imageIndex/$totalImages) 발송 완료" else "사진 발송 완료"
            db.callLogDao().insertLog(
                CallLogEntity(
                    phoneNumber = number,
                    timestamp = System.currentTimeMillis(),
                    status = "SUCCESS",
                    messageType = "MMS",
                    reason = "[$callContext] $successMsg"
                )
            )
            return DispatchResult(true)
        } catch (e: Exception) {
            pduFile?.delete()
            val errorMsg = e.localizedMessage ?: "MMS 전송 실패"
            db.callLogDao().insertLog(
                CallLogEntity(
                    phoneNumber = number,
                    timestamp = System.currentTimeMillis(),
                    status = "FAILED",
                    messageType = "MMS",
                    reason = "[$callContext] 사진 ($imageIndex/$totalImages) 전송 실패: $errorMsg"
                )
            )
            return DispatchResult(false, errorMsg)
        }
    }
}

/**
 * The number as MmsEngine sends to it and writes it into call-log rows: digits and a leading plus
 * sign. FilterValidator's cooldown looks up sent rows by this same form.
 */
internal fun sendableNumber(rawNumber: String): String = rawNumber.replace(Regex("(?!^\\+)[^0-9]"), "")
