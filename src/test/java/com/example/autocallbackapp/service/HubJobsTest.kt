package com.example.autocallbackapp.service

import android.app.Notification
import android.os.Process
import android.service.notification.StatusBarNotification
import com.example.autocallbackapp.AppTest
import com.example.autocallbackapp.data.SettingsRepository
import com.example.autocallbackapp.ui.MainViewModel
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HubJobsTest : AppTest() {
    private val worker get() = ContactHubQueueWorker.getInstance(app)

    @Test
    fun queueSendsDueItemWithTemplateImageAndReportsIt(): Unit = runBlocking {
        canText()
        signIn()
        val tpl = server.addTemplate("image", "안내", "카드", "본문", withImage = true)
        val due = server.addSchedule("kim01", "010-7777-8888", "예약 안내", imageUrl = tpl.imageUrl)
        val later = server.addSchedule("kim01", "01066667777", "나중 안내", scheduledAt = Instant.now().plusSeconds(3600))
        assertEquals("큐 발송 완료: 성공 1건 / 실패 0건", worker.syncOnce(true))
        assertEquals("COMPLETED" to "PENDING", server.schedule(due)!!.status to server.schedule(later)!!.status)
        val sms = smsShadows().mapNotNull { it.lastSentTextMessageParams }.single()
        assertEquals("01077778888" to "예약 안내", sms.destinationAddress to sms.text)
        assertEquals("com.example.autocallbackapp.fileprovider", smsShadows().mapNotNull { it.lastSentMultimediaMessageParams }.single().contentUri.authority)
        assertEquals(1, worker.state.value.totalProcessed)
    }

    @Test
    fun queueHoldsFutureItemsReloginsOnStaleTokenAndReportsFailures(): Unit = runBlocking {
        signIn()
        SettingsRepository(app).updateHubAuthToken("stale-token")
        val later = server.addSchedule("kim01", "01066667777", "나중", scheduledAt = Instant.now().plusSeconds(3600))
        assertEquals("예약 대기 1건 (발송 시각 미도래)", worker.syncOnce(true))
        val bad = server.addSchedule("kim01", "번호없음", "지난 예약", scheduledAt = Instant.now().minusSeconds(60))
        assertEquals("큐 발송 완료: 성공 0건 / 실패 1건", worker.syncOnce(true))
        server.schedule(bad)!!.let { assertEquals("FAILED" to "유효하지 않은 수신 번호: 번호없음", it.status to it.errorMsg) }
        assertEquals("PENDING", server.schedule(later)!!.status)
        assertEquals(1, worker.state.value.totalFailed)
        SettingsRepository(app).updateHubEnabled(false)
        assertEquals("문자 수발신 연동이 꺼져 있습니다.", worker.syncOnce(true))
    }

    @Test
    fun realtimeStreamRefreshesInboxAndHeartbeatReachesHub() {
        signIn()
        val start = Instant.now()
        val vm = MainViewModel(app)
        vm.startHubRealtimeSync()
        waitFor { vm.inboundState.value.sseConnected }
        server.addInboundMessage("kim01", "01055556666", "실시간 문의")
        waitFor { vm.inboundState.value.items.any { it.body == "실시간 문의" } }
        waitFor { runCatching { server.account("kim01")!!.devices.values.toList().any { it.lastSeen.isAfter(start) } }.getOrDefault(false) }
        vm.stopHubRealtimeSync()
    }

    @Test
    fun chosenAppsNotificationsAreForwardedOthersAreNot() {
        signIn()
        runBlocking { SettingsRepository(app).updateNotiTargetPackages(setOf("com.kakao.talk")) }
        val listener = Robolectric.buildService(HubNotificationListener::class.java).create().get()
        fun post(pkg: String, text: String) = listener.onNotificationPosted(StatusBarNotification(pkg, pkg, 1, null, 1000, 0,
            Notification.Builder(app, "c").setContentTitle("김고객").setContentText(text).build(), Process.myUserHandle(), null, System.currentTimeMillis()))
        post("com.other.app", "무시할 알림")
        post("com.kakao.talk", "예약 문의")
        waitFor { server.inbound.size > 0 }
        val m = server.inbound.single()
        assertEquals(listOf("알림수신", "com.kakao.talk", "김고객", "예약 문의"), listOf(m.category, m.senderPhone, m.senderName, m.body))
    }

    @Test
    fun clientFailuresComeBackAsValuesAndCreditsParse(): Unit = runBlocking {
        signIn()
        val c = ContactHubClient()
        val url = server.baseUrl
        val token = server.tokenFor("kim01")
        val dead = "https://localhost:1"
        assertEquals("NO_TOKEN", c.consumeCredit(url, "").exceptionOrNull()!!.message)
        assertEquals("인증 토큰이 유효하지 않습니다.", c.consumeCredit(url, "bad").exceptionOrNull()!!.message)
        assertTrue(c.consumeCredit(dead, token).isFailure)
        server.setCredits("kim01", 0)
        assertEquals("INSUFFICIENT_CREDITS", c.consumeCredit(url, token).exceptionOrNull()!!.message)
        assertEquals(listOf(401, 401, 0), listOf("", "bad").map { c.fetchPendingSchedules(url, it).httpCode } + c.fetchPendingSchedules(dead, token).httpCode)
        assertFalse(c.reportScheduleStatus(url, token, "no-such-id", "COMPLETED"))
        assertEquals(false to 401, c.uploadInboundMessage(url, "bad", "010", body = "x", deviceId = "d", deviceName = "n", receivedAtIso = ""))
        assertEquals("아이디 또는 비밀번호가 올바르지 않습니다.", c.login(url, "kim01", "wrong", "d", "n").message)
        server.setCredits("kim01", 18)
        c.getCreditStatus(url, token).getOrThrow().let { assertEquals(2 to true, it.nextAdGain to it.canWatchAd) }
        fun parse(j: String) = c.parseCreditStatus(JSONObject(j)).let { it.nextAdGain to it.canWatchAd }
        assertEquals(0 to false, parse("""{"credits":20,"maxCredits":20}"""))
        assertEquals(5 to false, parse("""{"credits":3,"remainingAdsToday":0}"""))
        assertEquals(0 to false, parse("""{"isPro":true,"credits":3}"""))
        assertEquals(4 to true, parse("""{"credits":25,"nextAdGain":4,"canWatchAd":true}"""))
    }
}
