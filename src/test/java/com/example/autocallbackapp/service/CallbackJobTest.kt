package com.example.autocallbackapp.service

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.MatrixCursor
import android.net.Uri
import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Looper
import android.provider.CallLog.Calls
import android.telephony.SmsManager
import android.telephony.TelephonyManager as TM
import androidx.core.content.FileProvider
import androidx.datastore.preferences.core.edit
import com.example.autocallbackapp.AppTest
import com.example.autocallbackapp.data.AppDatabase
import com.example.autocallbackapp.data.CallLogEntity
import com.example.autocallbackapp.data.CallbackSettings
import com.example.autocallbackapp.data.SettingsRepository
import com.example.autocallbackapp.data.authDataStore
import com.example.autocallbackapp.stubs.StubServer
import java.io.File
import java.lang.reflect.Proxy
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers

/** Polls [cond] in real time, running the main looper between tries. */
internal fun waitFor(ms: Long = 20_000, cond: () -> Boolean) {
    val end = System.nanoTime() + ms * 1_000_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        check(System.nanoTime() < end) { "condition not met in $ms ms" }
        Thread.sleep(50)
    }
}

/**
 * A phone with an SMS service (SmsManager.divideMessage asks it for the subscription; Robolectric has none), and a
 * FileProvider that forgets its roots (androidx keeps them for the process; each Robolectric test has a new cache dir).
 */
@Suppress("UNCHECKED_CAST")
internal fun canText() {
    ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    val iSms = Class.forName("com.android.internal.telephony.ISms") as Class<IInterface>
    ShadowServiceManager.addBinderService("isms", iSms, Proxy.newProxyInstance(iSms.classLoader, arrayOf(iSms)) { _, m, _ ->
        when (m.returnType) { Int::class.java -> 1; Boolean::class.java -> false; IBinder::class.java -> Binder(); else -> null }
    } as IInterface)
}

/** The shadows of every SmsManager the app made (there is one per context). */
internal fun smsShadows() = ReflectionHelpers.getStaticField<Map<*, SmsManager>>(SmsManager::class.java, "sSubInstances").values.map { shadowOf(it) }

/** The phone's call log: rows of number, type, date, duration. */
class FakeCallLog : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
        MatrixCursor(arrayOf(Calls.NUMBER, Calls.TYPE, Calls.DATE, Calls.DURATION)).apply { rows.forEach { addRow(it) } }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, v: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    companion object { val rows = mutableListOf<Array<Any>>() }
}

@RunWith(RobolectricTestRunner::class)
class CallbackJobTest : AppTest() {
    private val dao get() = AppDatabase.getInstance(app).callLogDao()
    private fun rows(num: String) = dao.getAllLogs().value.orEmpty().filter { it.phoneNumber == num }
    private val credits get() = server.account("kim01")!!.credits

    @Before
    fun phone(): Unit = runBlocking {
        FakeCallLog.rows.clear()
        Robolectric.setupContentProvider(FakeCallLog::class.java, Calls.CONTENT_URI.authority)
        canText()
        // Robolectric registers the manifest's receivers only when test_config.properties names the manifest.
        val phoneState = IntentFilter(TM.ACTION_PHONE_STATE_CHANGED)
        if (shadowOf(app).getReceiversForIntent(Intent(TM.ACTION_PHONE_STATE_CHANGED)).isEmpty())
            app.registerReceiver(PhoneCallReceiver(), phoneState, Context.RECEIVER_EXPORTED)
        signIn()
        SettingsRepository(app).apply { updateNightBlock(false, 20, 0, 9, 0); updateWeekendBlock(false) }
    }

    /** One call, seen by both the service's call-state listener and the PHONE_STATE receiver. */
    private fun call(num: String, type: Int, vararg states: Pair<String, Int>, date: Long = System.currentTimeMillis() - 5_000) {
        FakeCallLog.rows.add(arrayOf(num, type, date, 0L))
        val service = Robolectric.buildService(CallMonitorService::class.java).create().get()
        for ((extra, state) in listOf(*states, TM.EXTRA_STATE_IDLE to TM.CALL_STATE_IDLE)) {
            app.sendBroadcast(Intent(TM.ACTION_PHONE_STATE_CHANGED).putExtra(TM.EXTRA_STATE, extra))
            shadowOf(service.getSystemService(TM::class.java)).setCallState(state)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
    private val ringing = TM.EXTRA_STATE_RINGING to TM.CALL_STATE_RINGING

    @Test
    fun missedCallGetsOneCallbackWithPhotoAndHistory() {
        val photo = File(app.filesDir, "p1.jpg").apply { writeBytes(StubServer.png(1)) }
        runBlocking { SettingsRepository(app).updateImages(listOf(photo.path)) }
        val num = "01048291735" // CallDispatchLock remembers numbers for a minute across tests
        call(num, Calls.MISSED_TYPE, ringing)
        waitFor { rows(num).any { it.messageType == "SMS" } }
        assertEquals(19, credits)
        assertEquals(listOf("SMS" to "SUCCESS", "MMS" to "SUCCESS"), rows(num).map { it.messageType to it.status })
        val sms = smsShadows().mapNotNull { it.lastSentTextMessageParams }.single()
        assertEquals(num, sms.destinationAddress)
        assertTrue(sms.text.startsWith("지금 통화가 어려워"))
        val mms = smsShadows().mapNotNull { it.lastSentMultimediaMessageParams }.single()
        assertEquals("com.example.autocallbackapp.fileprovider", mms.contentUri.authority)
        val pdus = File(app.cacheDir, "mms")
        assertEquals(1, pdus.list()!!.size)
        MmsStatusReceiver().onReceive(app, shadowOf(mms.sentIntent).savedIntent)
        assertEquals(0, pdus.list()!!.size)
    }

    @Test
    fun skippedCallWritesReasonAndSpendsNoCredit() {
        call("15881234", Calls.INCOMING_TYPE, ringing, TM.EXTRA_STATE_OFFHOOK to TM.CALL_STATE_OFFHOOK)
        waitFor { rows("15881234").isNotEmpty() }
        assertEquals("SKIPPED" to "[수신 종료 콜백] 대표번호/유선 제외", rows("15881234").single().let { it.status to it.reason })
        assertEquals(20, credits)
    }

    @Test
    fun internationalCallerIsTextedWithItsCountryCode() {
        call("+821048291737", Calls.MISSED_TYPE, ringing)
        waitFor { smsShadows().any { it.lastSentTextMessageParams != null } }
        assertEquals("+821048291737", smsShadows().mapNotNull { it.lastSentTextMessageParams }.single().destinationAddress)
    }

    @Test
    fun anEarlierCallsLogRowGetsNoCallback() {
        call("01048291738", Calls.MISSED_TYPE, ringing, date = System.currentTimeMillis() - 600_000)
        Thread.sleep(4_000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<CallLogEntity>(), rows("01048291738"))
        assertEquals(20, credits)
    }

    // ── FilterValidator's rules ──
    private val base get() = CallbackSettings(nightBlockEnabled = false, weekendBlockEnabled = false, hubServerUrl = server.baseUrl, hubAuthToken = server.tokenFor("kim01"))
    private fun check(s: CallbackSettings = base, num: String = "01012345678") = runBlocking { FilterValidator(app).validate(num, s) }
    private fun skip(reason: String) = ValidationResult.Skip(reason)
    private val allow = ValidationResult.Allow

    /** Runs [block] with the default zone moved so that the local clock reads [local], or by [hours]. */
    private fun <T> at(local: LocalTime? = null, hours: Int = 0, block: () -> T): T {
        val mins = local?.let { Math.floorMod(Duration.between(LocalTime.now(ZoneOffset.UTC), it).toMinutes() + 720, 1440) - 720 } ?: (hours * 60L)
        val old = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(mins.toInt() * 60)))
        try { return block() } finally { TimeZone.setDefault(old) }
    }

    @Test
    fun sessionAndNumberRulesComeBeforeTheCharge() {
        val s = base.copy(excludedNumbers = setOf("01099998888"))
        assertEquals(skip("제외 번호(블랙리스트)"), check(s, "010-9999-8888"))
        for (n in listOf("1588-1234", "0212345678", "0311234567", "12345678")) assertEquals(n, skip("대표번호/유선 제외"), check(s, n))
        assertEquals(20, credits)
        assertEquals(allow, check(s.copy(excludeRepresentative = false), "0311234567"))
        assertEquals(allow, check(s, "010-1234-5678"))
        assertEquals(18, credits)
        server.setActiveDevice("kim01", "other-phone")
        assertEquals(skip("중복 로그인 차단"), check(s))
        runBlocking { app.authDataStore.edit { it.clear() } }
        assertEquals(skip("미로그인 상태"), check(s))
        assertEquals(18, credits)
    }

    @Test
    fun cooldownCountsOnlySentRowsOfTheHistory() {
        val s = base.copy(hubAuthToken = "")
        dao.insertLog(CallLogEntity(phoneNumber = "01011112222", timestamp = System.currentTimeMillis() - 3_700_000, status = "SUCCESS"))
        dao.insertLog(CallLogEntity(phoneNumber = "01033334444", timestamp = System.currentTimeMillis(), status = "SKIPPED"))
        assertEquals(skip("24시간 쿨다운 (1h 경과)"), check(s, "010-1111-2222"))
        assertEquals(allow, check(s.copy(cooldownHours = 1), "01011112222"))
        assertEquals(allow, check(s.copy(cooldownEnabled = false), "01011112222"))
        assertEquals(allow, check(s, "01033334444"))
    }

    @Test
    fun nightWindowWrapsMidnightAndWeekendFollowsTheDate() {
        val night = base.copy(hubAuthToken = "", nightBlockEnabled = true)
        val noon = night.copy(nightStartHour = 13, nightEndHour = 14)
        for ((time, s, want) in listOf(Triple(23, night, true), Triple(3, night, true), Triple(12, night, false))) {
            assertEquals(if (want) skip("야간 차단 시간 (20:00 ~ 09:00)") else allow, at(LocalTime.of(time, 0)) { check(s) })
        }
        assertEquals(skip("야간 차단 시간 (13:00 ~ 14:00)"), at(LocalTime.of(13, 30)) { check(noon) })
        assertEquals(allow, at(LocalTime.of(14, 30)) { check(noon) })
        for (h in listOf(-18, 0, 18)) at(hours = h) {
            val weekend = LocalDate.now().dayOfWeek in setOf(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY)
            assertEquals(if (weekend) skip("주말 차단 시간") else allow, check(base.copy(hubAuthToken = "", weekendBlockEnabled = true)))
        }
    }

    @Test
    fun lowCreditNoticesAtThreeOneAndExhausted() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val nm = app.getSystemService(NotificationManager::class.java)!!
        fun notice() = shadowOf(nm).allNotifications.singleOrNull()?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString().also { nm.cancelAll() }
        fun noticeAfter(start: Int, s: CallbackSettings = base) = server.setCredits("kim01", start).let { check(s); notice() }
        assertEquals("무료 크레딧이 3건 남았습니다. 앱에서 광고 시청 후 충전할 수 있어요.", noticeAfter(4))
        assertEquals(null, noticeAfter(3))
        assertTrue(noticeAfter(2)!!.startsWith("무료 크레딧이 1건"))
        assertEquals(null, noticeAfter(4, base.copy(lowCreditAlertEnabled = false)))
        server.setCredits("kim01", 0)
        assertEquals(skip("무료 크레딧 소진 (앱에서 광고 시청 후 충전)"), check())
        assertTrue(notice()!!.startsWith("무료 크레딧이 모두 소진"))
    }
}
