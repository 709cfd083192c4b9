package com.example.autocallbackapp

import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.example.autocallbackapp.ui.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class InboundTabTest : AppTest() {
    @get:Rule val compose = createEmptyComposeRule()

    private fun openInbox(): ActivityScenario<MainActivity> {
        signIn()
        server.addInboundMessage("kim01", "01011112222", "배송 언제 오나요", senderName = "홍길동")
        server.addInboundMessage("kim01", "01033334444", "견적 부탁드립니다", deviceId = "line-2", deviceName = "사무실폰")
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("내폰전송")
        compose.onNodeWithText("수신문자").performClick()
        compose.waitForText("배송 언제 오나요")
        return scenario
    }

    private fun clickIn(body: String, button: String) =
        compose.onNode(hasText(button) and hasAnyAncestor(hasText(body, substring = true))).performClick()

    @Test
    fun listReadToggleMarkAllReplyAndRealtime() {
        val scenario = openInbox()
        compose.waitForText("전체 2건 · 안 읽음 2건")
        compose.waitForText("홍길동 · 01011112222")
        clickIn("배송 언제 오나요", "읽음으로 표시")
        compose.waitForText("안 읽음 1건")
        assertTrue(server.inbound.first { it.body == "배송 언제 오나요" }.isRead)
        clickIn("배송 언제 오나요", "안 읽음으로 표시")
        compose.waitForText("안 읽음 2건")
        compose.onNodeWithText("모두 읽음").performClick()
        compose.waitForText("안 읽음 0건")
        assertTrue(server.inbound.all { it.isRead })

        clickIn("견적 부탁드립니다", "답장")
        scenario.onActivity { a ->
            val sent = generateSequence { shadowOf(a).nextStartedActivity }.first { it.action == Intent.ACTION_SENDTO }
            assertEquals("smsto:01033334444", sent.dataString)
        }

        // Added on the server while the tab is open: the SSE stream brings it in, no refresh tapped.
        compose.waitForText("실시간 연결됨")
        server.addInboundMessage("kim01", "01055556666", "방금 온 문자")
        compose.waitForText("방금 온 문자", 20_000)
        compose.waitForText("안 읽음 1건")
    }

    /** The nav badge shows inboundState.unreadCount (its semantics are cleared by NavigationBarItem, so read the source). */
    @Test
    fun unreadBadgeFollowsTheStreamOnAnotherTab() {
        val scenario = openInbox()
        var vm: MainViewModel? = null
        scenario.onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
        compose.waitForText("실시간 연결됨")
        assertEquals(2, compose.runOnIdle { vm!!.inboundState.value.unreadCount })
        compose.onNodeWithText("모두 읽음").performClick()
        compose.waitForText("안 읽음 0건")
        compose.onNodeWithText("내폰전송").performClick()
        server.addInboundMessage("kim01", "01055556666", "방금 온 문자")
        compose.waitUntil(20_000) { compose.runOnIdle { vm!!.inboundState.value.unreadCount } == 1 }
    }

    @Test
    fun filtersNarrowTheListAndResetRestoresIt() {
        openInbox()
        compose.onNode(hasSetTextAction()).performTextInput("견적")
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("배송 언제 오나요") == 0 }
        compose.waitForText("전체 1건")
        compose.onNodeWithText("필터 초기화").performClick()
        compose.waitForText("배송 언제 오나요")

        compose.onNodeWithText("전체 단말").performClick()
        compose.onNodeWithText("사무실폰 (1)").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("배송 언제 오나요") == 0 }
        compose.waitForText("견적 부탁드립니다")
        compose.onNodeWithText("필터 초기화").performClick()
        compose.waitForText("배송 언제 오나요")

        clickIn("배송 언제 오나요", "읽음으로 표시")
        compose.waitForText("안 읽음 1건")
        compose.onNodeWithText("안 읽은 문자만").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("배송 언제 오나요") == 0 }
        compose.waitForText("견적 부탁드립니다")
    }

    @Test
    fun failedLoadOffersRetryAndTheSettingsTab() {
        signIn()
        server.addInboundMessage("kim01", "01011112222", "배송 언제 오나요")
        val account = server.account("kim01")!!
        account.password = "changed"
        server.revokeTokens("kim01")
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("내폰전송")
        compose.onNodeWithText("수신문자").performClick()
        compose.waitForText("다시 시도")
        account.password = "pass1234"
        compose.onNodeWithText("다시 시도").performClick()
        compose.waitForText("배송 언제 오나요")

        account.password = "changed"
        server.revokeTokens("kim01")
        compose.onNodeWithText("새로고침").performClick()
        compose.waitForText("PC 웹 연동 설정하기")
        compose.onNodeWithText("PC 웹 연동 설정하기").performClick()
        compose.waitForText("PC 웹 연동 사용")
    }
}
