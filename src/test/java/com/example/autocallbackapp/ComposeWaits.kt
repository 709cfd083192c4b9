package com.example.autocallbackapp

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText

/** How many nodes show [text] (substring), merged tree. */
fun ComposeTestRule.onAllNodesWithTextCount(text: String): Int =
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

/** Waits (real time, the app talks to the stand-in on other threads) until [text] shows. */
fun ComposeTestRule.waitForText(text: String, millis: Long = 10_000) = waitUntil(millis) { onAllNodesWithTextCount(text) > 0 }
