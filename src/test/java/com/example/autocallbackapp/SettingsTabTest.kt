package com.example.autocallbackapp

import android.Manifest
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.example.autocallbackapp.data.AuthRepository
import com.example.autocallbackapp.data.SettingsRepository
import com.example.autocallbackapp.service.canText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTabTest : AppTest() {
    @get:Rule val compose = createEmptyComposeRule()

    private val inDialog = hasAnyAncestor(isDialog())
    private fun settings() = runBlocking { SettingsRepository(app).settingsFlow.first() }
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun clickInDialog(text: String) = compose.onNode(hasText(text) and hasClickAction() and inDialog).performClick()

    private fun openSettings(credits: Int = 10) {
        signIn()
        server.setCredits("kim01", credits)
        canText()
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE)
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("내폰전송")
        compose.onNodeWithText("설정").performClick()
        compose.waitForText("계정: kim01")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("$credits / 20건")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun adRewardRaisesCreditsUntilTheDailyLimit() {
        openSettings(credits = 0)
        click("광고 보고 +5건")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("5 / 20건")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(5, server.account("kim01")!!.credits)
        click("광고 보고 +5건")
        compose.waitForText("10 / 20건")
        compose.waitForText("오늘 충전 완료")
        compose.onNode(hasText("오늘 충전 완료", substring = true) and hasClickAction()).assertIsNotEnabled()

        click("Pro 업그레이드")
        compose.waitForText("Pro 플랜 혜택")
        clickInDialog("확인")
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("Pro 플랜 혜택") == 0 }
    }

    @Test
    fun syncSwitchesIntervalAndSyncNow() {
        openSettings()
        val id = server.addSchedule("kim01", "01099998888", "PC에서 보낸 안내")
        click("지금 동기화")
        compose.waitForText("큐 발송 완료: 성공 1건 / 실패 0건", 20_000)
        compose.waitForText("누적 성공 1건")
        assertEquals("COMPLETED", server.schedule(id)!!.status)

        for (label in listOf("이미지 포함 발송", "60초", "크레딧 부족 알림", "PC 웹 연동 사용")) click(label)
        compose.waitUntil(10_000) { compose.runOnIdle { settings() }.run { hubIncludeImages && hubPollIntervalSec == 60 && !lowCreditAlertEnabled && !hubQueueEnabled } }
        compose.waitForText("확인 주기: 60초")
        compose.onNodeWithText("이미지 포함 발송").assertIsOn()
        compose.onNodeWithText("크레딧 부족 알림").assertIsOff()
        compose.onNodeWithText("PC 웹 연동 사용").assertIsOff()
        click("지금 동기화")
        compose.waitForText("문자 수발신 연동이 꺼져 있습니다.")
    }

    @Test
    fun notificationAppsUpdateCheckAndGuide() {
        openSettings()
        click("앱 선택")
        compose.waitForText("알림 수신 앱 선택")
        compose.waitForText(app.packageName)
        compose.onNode(hasText(app.packageName) and hasClickAction()).performClick()
        clickInDialog("저장")
        compose.waitForText("선택된 앱 1개")
        assertEquals(setOf(app.packageName), settings().notiTargetPackages)

        server.publishApp(17, "2.2.0", ByteArray(16), notes = "새 기능")
        click("업데이트 확인")
        compose.waitForText("새 버전 업데이트 안내")
        clickInDialog("나중에")

        click("사용 가이드 다시 보기")
        compose.waitForText("STEP 1 / 4")
    }

    @Test
    fun logoutReturnsToLogin() {
        openSettings()
        click("로그아웃")
        clickInDialog("로그아웃")
        compose.waitForText("아이디")
        compose.waitUntil(10_000) { settings().hubAuthToken.isEmpty() }
        assertFalse(runBlocking { AuthRepository(app).isUserLoggedIn() })
    }

    @Test
    fun deleteAccountNeedsAReasonAndRemovesTheAccount() {
        openSettings()
        click("회원 탈퇴")
        compose.onNode(hasText("탈퇴하기") and inDialog).assertIsNotEnabled()
        compose.onAllNodes(isSelectable() and inDialog)[2].performClick()
        compose.onNode(hasSetTextAction() and inDialog).performTextInput("잘 썼습니다")
        clickInDialog("탈퇴하기")
        compose.waitForText("아이디", 20_000)
        val account = server.account("kim01")!!
        assertEquals("deleted", account.status)
        assertEquals("요금이 부담돼요 / 잘 썼습니다", account.deleteReason)
    }
}
