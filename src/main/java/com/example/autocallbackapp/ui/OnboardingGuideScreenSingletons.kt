/*
 * Four composable lambdas are held as fixed properties, and each one draws the inside of an
 * onboarding guide button: plain labels for skip and previous, and an icon followed by text for
 * copying an address and for opening the web. Because they are vals on an object, every access
 * returns the same lambda instance. Each has a RowScope receiver, so it fits the content slot of a
 * Row-based button.
 */
package com.example.autocallbackapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Button contents shared by the onboarding guide screen.
object OnboardingGuideScreenSingletons {
  internal val skipButtonText: @Composable RowScope.() -> Unit = {
    // Only this label sets a colour, taken from the current MaterialTheme's onSurfaceVariant; the
    // other labels keep Text's default colour.
    Text("건너뛰기", color = MaterialTheme.colorScheme.onSurfaceVariant)
  }

  internal val previousButtonText: @Composable RowScope.() -> Unit = {
    Text("이전")
  }

  internal val copyAddressButtonContent: @Composable RowScope.() -> Unit = {
    // A null contentDescription keeps accessibility services from announcing the icon, so the text
    // beside it carries the meaning.
    Icon(
      imageVector = Icons.Default.ContentCopy,
      contentDescription = null,
      modifier = Modifier.size(16.dp)
    )
    // A 6.dp gap separates the 16.dp icon from the 13.sp label, and the web button repeats this
    // layout.
    Spacer(Modifier.width(6.dp))
    Text("주소 복사", fontSize = 13.sp)
  }

  internal val openWebButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Default.OpenInBrowser,
      contentDescription = null,
      modifier = Modifier.size(16.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text("웹 열기", fontSize = 13.sp)
  }
}
