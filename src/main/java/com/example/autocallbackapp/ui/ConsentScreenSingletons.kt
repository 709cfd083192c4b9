/*
 * Holds two fixed button labels for the consent screen, a small blue "보기" and a secondary-colored
 * "동의하지 않음", with colors taken from HubOem.
 */
package com.example.autocallbackapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.example.autocallbackapp.ui.theme.HubOem

/**
 * Shared composable button contents used by the consent screen.
 */
public object ConsentScreenSingletons {
  /**
   * The RowScope receiver lets this lambda be passed straight into a button's row-shaped content
   * slot.
   */
  internal val viewButtonText:
      @Composable
      RowScope.() -> Unit =
    @Composable
    {
      Text(
        text = "보기",
        color = HubOem.BlueText,
        fontSize = 12.sp
      )
    }

  internal val declineButtonText:
      @Composable
      RowScope.() -> Unit =
    @Composable
    {
      // No fontSize is given here, so the size comes from the surrounding text style.
      Text(
        text = "동의하지 않음",
        color = HubOem.TextSecondary
      )
    }
}
