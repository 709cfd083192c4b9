package com.example.autocallbackapp

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.example.autocallbackapp.data.AppDatabase
import com.example.autocallbackapp.data.CallLogEntity
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class HistoryTabTest : AppTest() {
    @get:Rule val compose = createEmptyComposeRule()

    private fun chip(label: String) = compose.onNode(hasText(label) and hasClickAction()).performClick()

    private fun gone(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithTextCount(text) == 0 }

    @Test
    fun listFiltersByOutcomeAndClears() {
        signIn()
        val dao = AppDatabase.getInstance(app).callLogDao()
        val now = System.currentTimeMillis()
        dao.insertLog(CallLogEntity(phoneNumber = "01011110001", timestamp = now, status = "SUCCESS", messageType = "SMS"))
        dao.insertLog(CallLogEntity(phoneNumber = "01011110002", timestamp = now, status = "FAILED", reason = "전송 실패: 네트워크"))
        dao.insertLog(CallLogEntity(phoneNumber = "01011110003", timestamp = now, status = "SKIPPED", reason = "제외 번호"))
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("내폰전송")
        compose.onNodeWithText("전송이력").performClick()
        compose.waitForText("3건")
        compose.waitForText("전송 실패: 네트워크")
        compose.waitForText("01011110001")

        chip("실패")
        compose.waitForText("1건")
        gone("01011110001"); gone("01011110003")
        compose.waitForText("01011110002")
        chip("제외")
        compose.waitForText("01011110003")
        gone("01011110002")
        chip("성공")
        compose.waitForText("01011110001")
        gone("01011110003")
        chip("전체")
        compose.waitForText("3건")

        compose.onNodeWithText("기록 삭제").performClick()
        compose.waitForText("모든 전송 이력을 삭제할까요?")
        compose.onNodeWithText("삭제").performClick()
        compose.waitForText("전송 이력이 없습니다.")
        assertNull(dao.getLastSentTime("01011110001"))
    }
}
