package com.example.autocallbackapp

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import org.robolectric.shadows.ShadowLooper

/** How many nodes show [text] (substring), merged tree. */
fun ComposeTestRule.onAllNodesWithTextCount(text: String): Int =
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

/**
 * Waits (real time: the app talks to the stand-in on other threads) until [cond] holds. Each check
 * runs the main looper too, so the view model's DataStore writes finish while it waits.
 */
fun ComposeTestRule.waitIdling(millis: Long = 10_000, cond: () -> Boolean) = waitUntil(millis) {
    ShadowLooper.idleMainLooper()
    cond()
}

/** [waitIdling] until [text] shows. */
fun ComposeTestRule.waitForText(text: String, millis: Long = 10_000) = waitIdling(millis) { onAllNodesWithTextCount(text) > 0 }
