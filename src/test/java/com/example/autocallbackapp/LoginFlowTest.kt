package com.example.autocallbackapp

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.example.autocallbackapp.data.AuthRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 2-5: the login screen from MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginFlowTest : AppTest() {
    @get:Rule val compose = createEmptyComposeRule()

    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun link(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun type(label: String, value: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)
    private fun session() = runBlocking { AuthRepository(app).sessionFlow.first() }

    private fun openDialog() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("아이디로 로그인 / 가입")
        link("아이디로 로그인 / 가입")
        compose.waitForText("우리집폰 계정 로그인")
    }

    @Test
    fun googleSignInCreatesTheAccountAndOpensConsent() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Google 계정으로 시작")
        link("Google 계정으로 시작")
        compose.waitForText("서비스 이용 동의", 20_000)
        assertEquals("tester@gmail.com", server.account("tester")!!.email)
        assertEquals("tester", session().username)
    }

    @Test
    fun idLoginShowsAWrongPasswordThenLogsIn() {
        server.addAccount("kim01", "pass1234")
        openDialog()
        type("아이디", "kim01")
        type("비밀번호 (8자 이상)", "wrong-pw")
        click("로그인")
        compose.waitForText("아이디 또는 비밀번호가 올바르지 않습니다.")
        type("비밀번호 (8자 이상)", "pass1234")
        click("로그인")
        compose.waitForText("서비스 이용 동의")
        assertEquals("kim01", session().username)
    }

    @Test
    fun idSignUpVerifiesTheSmsCode() {
        openDialog()
        click("아직 아이디가 없나요? 가입")
        type("아이디", "newbie")
        type("비밀번호 (8자 이상)", "secret123")
        type("비밀번호 확인", "secret123")
        type("본인 인증할 휴대폰 번호", "010-5555-1234")
        click("휴대폰 본인 인증하기")
        compose.waitForText("SMS 인증번호 6자 입력")
        val code = server.smsCodeFor("01055551234")!!
        type("SMS 인증번호 6자 입력", if (code == "000000") "111111" else "000000")
        click("인증 및 가입 완료")
        compose.waitForText("인증번호가 올바르지 않습니다.")
        assertEquals(null, server.account("newbie"))
        type("SMS 인증번호 6자 입력", code)
        click("인증 및 가입 완료")
        compose.waitForText("서비스 이용 동의")
        assertEquals("01055551234", server.account("newbie")!!.phone)
    }

    @Test
    fun termsAndPrivacyLinksOpenTheBrowser() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("서비스 이용약관")
        link("서비스 이용약관")
        link("개인정보처리방침")
        val views = generateSequence { shadowOf(app).nextStartedActivity }.filter { it.action == Intent.ACTION_VIEW }
        assertEquals(setOf("https://service.example/terms", "https://service.example/privacy"), views.map { it.dataString }.toSet())
        assertFalse(session().isLoggedIn)
    }
}
