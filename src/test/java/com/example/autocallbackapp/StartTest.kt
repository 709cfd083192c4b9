package com.example.autocallbackapp

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun storedSessionIsCheckedAndOpensTheTabs() {
        signIn()
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("내폰전송")
    }

    @Test
    fun sessionTakenOverByAnotherDeviceRaisesTheAlert() {
        signIn()
        server.setActiveDevice("kim01", "other-phone")
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("안내")
        compose.onNodeWithText("확인").performClick()
    }
}
