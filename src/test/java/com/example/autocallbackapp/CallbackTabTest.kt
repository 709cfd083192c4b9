package com.example.autocallbackapp

import android.app.Activity
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.example.autocallbackapp.data.CallbackSettings
import com.example.autocallbackapp.data.SettingsRepository
import com.example.autocallbackapp.stubs.StubServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream
import java.io.File

/** Job 8: the callback tab (tab 0) from MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class CallbackTabTest : AppTest() {
    @get:Rule val compose = createEmptyComposeRule()

    private fun settings(): CallbackSettings = runBlocking { SettingsRepository(app).settingsFlow.first() }
    private fun wait(cond: () -> Boolean) = compose.waitIdling(15_000, cond)
    private fun until(cond: (CallbackSettings) -> Boolean) =
        try { wait { cond(settings()) } } catch (e: Throwable) { throw AssertionError("settings: ${settings()}", e) }
    private fun waitFor(text: String) = compose.waitForText(text, 15_000)
    private fun messageField() = compose.onAllNodes(hasSetTextAction())[0]
    // performScrollTo scrolls only the closest scroll parent: bring the node's row into the column's view first.
    // (A tall-screen @Config instead freezes dialogs holding a text field: robolectric#8460.)
    private fun tap(n: SemanticsNodeInteraction) {
        runCatching { n.onParent().performScrollTo() }
        runCatching { n.performScrollTo() }
        n.performClick()
    }
    private fun click(text: String) = tap(compose.onNodeWithText(text))

    private fun launch(): ActivityScenario<MainActivity> {
        signIn()
        return ActivityScenario.launch(MainActivity::class.java).also { waitFor("상황별 문구") }
    }

    @Test
    fun textsSwitchesPresetsExcludedNumbersAndFilters() {
        launch()
        messageField().performTextReplacement("통화 감사합니다. 테스트 문구")
        click("저장하기")
        until { it.messageText == "통화 감사합니다. 테스트 문구" }

        click("통화 종료 후 자동 문자 발송"); until { !it.callbackEnabled }
        click("부재중"); click("부재중 문자 발송"); until { !it.missedCallEnabled }
        click("보험"); until { it.outgoingMessageText.startsWith("방금 연락드린 담당 설계사") }

        compose.onAllNodes(hasSetTextAction())[1].performScrollTo().performTextReplacement("010-1234-5678")
        click("추가"); until { it.excludedNumbers == setOf("01012345678") }
        tap(compose.onNodeWithContentDescription("제외 해제")); until { it.excludedNumbers.isEmpty() }

        click("주소록에 저장된 번호 제외"); until { it.excludeContacts }
        click("대표번호(1588 등) 제외"); until { !it.excludeRepresentative }
        click("+"); until { it.cooldownHours == 25 }
        click("같은 번호 재발송 제한"); until { !it.cooldownEnabled && it.cooldownHours == 25 }
        click("주말 발송 차단"); until { !it.weekendBlockEnabled }
        click("야간 발송 차단"); until { !it.nightBlockEnabled }
        click("시간 변경")
        for ((h, m) in listOf(22 to 30, 7 to 15)) {
            (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(h, m); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
            compose.waitForIdle()
        }
        until { listOf(it.nightStartHour, it.nightStartMinute, it.nightEndHour, it.nightEndMinute) == listOf(22, 30, 7, 15) }
        waitFor("야간 22:30 ~ 07:15")
    }

    @Test
    fun refineSaveMyTemplateAndLibrary() {
        server.addTemplate("sms", "감사", "감사 인사", "찾아주셔서 감사합니다.")
        server.addTemplate("mms", "명절", "명절 카드", "즐거운 명절 보내세요.", withImage = true)
        launch()
        messageField().performTextReplacement("전화 주셔서 감사합니다.")
        click("AI 문구 다듬기")
        waitFor("이 문구 적용"); click("이 문구 적용")
        click("저장하기"); until { it.messageText == "안녕하세요, 고객님.\n전화 주셔서 감사합니다.\n감사합니다." }

        click("내 문자 저장"); waitFor("내 문자 보관함에 저장"); compose.onNodeWithText("저장").performClick()
        wait { server.account("kim01")!!.myTemplates.map { it.body } == listOf(settings().messageText) }

        click("예시 문구·사진"); waitFor("감사 인사"); click("감사 인사")
        click("저장하기"); until { it.messageText == "찾아주셔서 감사합니다." }

        click("예시 문구·사진"); click("내 문자"); waitFor("고객님")
        tap(compose.onNodeWithContentDescription("삭제"))
        wait { server.account("kim01")!!.myTemplates.isEmpty() }

        click("사진"); waitFor("명절 카드"); click("명절 카드"); click("사진만 첨부")
        until { it.attachedImagePaths.size == 1 }
        val file = File(settings().attachedImagePaths[0])
        assertEquals(true, file.length() > 0)
        tap(compose.onNodeWithContentDescription("삭제"))
        until { it.attachedImagePaths.isEmpty() }
        assertEquals(false, file.exists())
    }

    @Test
    fun galleryPhotoAndBatteryGuide() {
        val scenario = launch()
        val uri = Uri.parse("content://media/external/images/1")
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(StubServer.png(7)))
        click("사진 추가")
        scenario.onActivity { a ->
            val shadow = shadowOf(a)
            val req = generateSequence { shadow.nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_GET_CONTENT }
            shadow.receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        until { it.attachedImagePaths.size == 1 && File(it.attachedImagePaths[0]).exists() }

        click("안내"); waitFor("배터리 최적화 해제 안내"); click("설정으로 이동")
        scenario.onActivity { a ->
            val started = generateSequence { shadowOf(a).nextStartedActivity }.map { it.action to it.data?.toString() }.toList()
            assertTrue(started.toString(), Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS to "package:${a.packageName}" in started)
        }
    }
}
