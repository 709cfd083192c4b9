package com.example.autocallbackapp

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.example.autocallbackapp.data.AuthRepository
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

/** Jobs 6-7: the consent and onboarding gates from MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ConsentOnboardingTest : AppTest() {
    @get:Rule val compose = createEmptyComposeRule()

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun submit() = compose.onNodeWithText("동의하고 시작")
    private fun session() = runBlocking { AuthRepository(app).sessionFlow.first() }
    private fun viewedUrls() = generateSequence { shadowOf(app).nextStartedActivity }
        .filter { it.action == Intent.ACTION_VIEW }.map { it.dataString }.toList()

    /** Signed in with the consent (and, unless [onboarded], the guide) still to do. */
    private fun launchAt(text: String, consented: Boolean, onboarded: Boolean) {
        signIn()
        server.account("kim01")!!.consent = consented
        runBlocking { AuthRepository(app).run { setConsentCompleted(consented); setOnboardingCompleted(onboarded) } }
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText(text)
    }

    @Test
    fun consentAllEachViewAndSubmitThenSkipTheGuide() {
        launchAt("서비스 이용 동의", consented = false, onboarded = false)
        submit().assertIsNotEnabled()
        click("전체 동의"); submit().assertIsEnabled()
        click("전체 동의"); submit().assertIsNotEnabled()
        listOf("[필수] 서비스 이용약관", "[필수] 개인정보 수집·이용 동의").forEach { click(it) }
        submit().assertIsNotEnabled()
        click("[필수] 만 14세 이상입니다"); submit().assertIsEnabled()
        compose.onAllNodesWithText("보기")[0].performScrollTo().performClick()
        assertEquals(listOf("https://consent.example/terms"), viewedUrls())
        click("[선택] 이벤트·혜택 등 마케팅 정보 수신")
        submit().performScrollTo().performClick()
        compose.waitForText("STEP 1 / 4")
        server.account("kim01")!!.let { assertTrue(it.consent); assertTrue(it.marketing) }
        assertTrue(session().consentCompleted)

        compose.onNodeWithText("건너뛰기").performClick()
        compose.waitForText("내폰전송")
        assertTrue(session().onboardingCompleted)
    }

    @Test
    fun declineLogsOut() {
        launchAt("서비스 이용 동의", consented = false, onboarded = true)
        click("거부")
        compose.waitForText("아이디로 로그인 / 가입")
        assertFalse(session().isLoggedIn)
    }

    @Test
    fun guideNextBackCopyOpenWebAndFinish() {
        launchAt("STEP 1 / 4", consented = true, onboarded = false)
        compose.waitForText("kim01님, 환영합니다!")
        compose.onNodeWithText("다음").performClick(); compose.waitForText("STEP 2 / 4")
        compose.onNodeWithText("이전").performClick(); compose.waitForText("STEP 1 / 4")
        repeat(3) { compose.onNodeWithText("다음").performClick() }
        compose.waitForText("STEP 4 / 4")
        click("주소 복사")
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("https://dashboard.example/app", clip.getItemAt(0).text.toString())
        click("웹 열기")
        assertEquals(listOf("https://dashboard.example/app"), viewedUrls())
        compose.onNodeWithText("내편S 시작하기").performClick()
        compose.waitForText("내폰전송")
        assertTrue(session().onboardingCompleted)
    }
}
