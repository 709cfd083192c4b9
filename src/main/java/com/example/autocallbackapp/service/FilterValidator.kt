/*
 * Decides on an IO thread whether an automatic callback to a number should go ahead, returning
 * Allow or a Skip with a reason. Checks run in a fixed order: login and session, then number
 * filters, time windows, contacts, the per-number cooldown from the call log database, and last a
 * one-credit charge against the hub server. Every earlier check returns before the charge, so a
 * skipped number never spends credit.
 */
package com.example.autocallbackapp.service

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import com.example.autocallbackapp.data.AppDatabase
import com.example.autocallbackapp.data.AuthRepository
import com.example.autocallbackapp.data.AuthResult
import com.example.autocallbackapp.data.CallbackSettings
import java.time.DayOfWeek
import java.time.LocalDateTime
import java.time.LocalTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FilterValidator(private val context: Context) {
    private val db = AppDatabase.getInstance(context)
    private val authRepo = AuthRepository(context)

    /**
     * Login is checked before the session, and any session result other than Success becomes a
     * Skip.
     */
    suspend fun validate(phoneNumber: String, settings: CallbackSettings): ValidationResult = withContext(Dispatchers.IO) {
        if (!authRepo.isUserLoggedIn()) return@withContext ValidationResult.Skip("미로그인 상태")
        val session = authRepo.checkSession()
        if (session !is AuthResult.Success) {
            return@withContext ValidationResult.Skip(
                when (session) {
                    is AuthResult.DuplicateLogin -> "중복 로그인 차단"
                    is AuthResult.AccountDisabled -> "계정 정지/삭제됨"
                    is AuthResult.InvalidRole -> "user 권한 없음"
                    else -> "인증 유효성 만료"
                },
            )
        }

        // Keeps digits only, so "010-1234-5678" becomes "01012345678"; later filters use this
        // form, and the cooldown lookup the sent rows' form, which keeps a leading plus.
        val cleanNum = Regex("[^0-9]").replace(phoneNumber, "")

        // Exact match only, so excludedNumbers entries must be digits-only to hit.
        if (cleanNum.isNotBlank() && settings.excludedNumbers.contains(cleanNum)) {
            return@withContext ValidationResult.Skip("제외 번호(블랙리스트)")
        }

        if (settings.excludeRepresentative) {
            // Representative (15xx/16xx/18xx) and landline numbers, or numbers too short to be mobile
            val isRep = Regex("^(15|16|18)\\d{2}|^02\\d{7,8}|^0[3-6][1-5]\\d{7,8}").containsMatchIn(cleanNum)
            // "0311234567" matches the regional pattern; "12345678" matches nothing but is still
            // skipped for having only 8 digits.
            if (isRep || cleanNum.length < 9) {
                return@withContext ValidationResult.Skip("대표번호/유선 제외")
            }
        }

        val now = LocalDateTime.now()

        if (settings.weekendBlockEnabled) {
            if (now.dayOfWeek == DayOfWeek.SATURDAY || now.dayOfWeek == DayOfWeek.SUNDAY) {
                return@withContext ValidationResult.Skip("주말 차단 시간")
            }
        }

        if (settings.nightBlockEnabled) {
            val currentTime = now.toLocalTime()
            val startTime = LocalTime.of(settings.nightStartHour, settings.nightStartMinute)
            val endTime = LocalTime.of(settings.nightEndHour, settings.nightEndMinute)

            // The range may wrap past midnight
            val isNightTime = if (startTime.isBefore(endTime)) {
                currentTime.isAfter(startTime) && currentTime.isBefore(endTime)
            } else {
                currentTime.isAfter(startTime) || currentTime.isBefore(endTime)
            }

            if (isNightTime) {
                val timeRangeStr = String.format("%02d:%02d ~ %02d:%02d", settings.nightStartHour, settings.nightStartMinute, settings.nightEndHour, settings.nightEndMinute)
                return@withContext ValidationResult.Skip("야간 차단 시간 ($timeRangeStr)")
            }
        }

        if (settings.excludeContacts) {
            if (isContactExists(cleanNum)) {
                return@withContext ValidationResult.Skip("주소록 등록 번호")
            }
        }

        if (settings.cooldownEnabled) {
            val lastSentTimeMs = db.callLogDao().getLastSentTime(sendableNumber(phoneNumber))
            if (lastSentTimeMs != null) {
                // Integer division truncates: 5h59m counts as 5, so with cooldownHours 6 the
                // number is still skipped.
                val elapsedHours = (System.currentTimeMillis() - lastSentTimeMs) / (1000 * 60 * 60)
                if (elapsedHours < settings.cooldownHours) {
                    return@withContext ValidationResult.Skip("${settings.cooldownHours}시간 쿨다운 (${elapsedHours}h 경과)")
                }
            }
        }

        // Without a hub token no credit is charged.
        if (settings.hubAuthToken.isBlank()) {
            return@withContext ValidationResult.Allow
        }

        val creditClient = ContactHubClient()
        val consumeResult = creditClient.consumeCredit(
            settings.hubServerUrl,
            settings.hubAuthToken,
            1,
        )

        // Only the INSUFFICIENT_CREDITS failure skips; any other failed charge falls through to
        // Allow.
        if (consumeResult.isSuccess) {
            val creditStatus = consumeResult.getOrNull()
            if (creditStatus != null && !creditStatus.isPro && settings.lowCreditAlertEnabled) {
                CreditAlertNotifier.notifyIfLow(
                    context,
                    creditStatus.credits,
                    false,
                )
            }
        } else if (consumeResult.exceptionOrNull()?.message == "INSUFFICIENT_CREDITS") {
            if (settings.lowCreditAlertEnabled) {
                CreditAlertNotifier.notifyIfLow(
                    context,
                    0,
                    true,
                )
            }
            return@withContext ValidationResult.Skip("무료 크레딧 소진 (앱에서 광고 시청 후 충전)")
        }

        ValidationResult.Allow
    }

    /**
     * A null cursor or any exception counts as not found, so the contact filter then lets the
     * number through.
     */
    private fun isContactExists(phoneNumber: String): Boolean {
        return try {
            val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber))
            context.contentResolver.query(
                uri,
                arrayOf(ContactsContract.PhoneLookup._ID),
                null,
                null,
                null,
            )?.use { it.count > 0 } ?: false
        } catch (_: Exception) {
            false
        }
    }
}
