/*
 * Fixed composable contents for the plan credit card's buttons and title are held here. Two of
 * them read OneStoreBillingBridge.isSupported each time they compose, so their wording switches
 * between a payment prompt and an informational one.
 */
package com.example.autocallbackapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.example.autocallbackapp.service.OneStoreBillingBridge

// Button and title contents shared by the plan credit card.
object PlanCreditCardSingletons {
  internal val proButtonLabel: @Composable RowScope.() -> Unit = {
    // maxLines = 1 keeps the label from wrapping inside the button row.
    Text(if (OneStoreBillingBridge.isSupported) "Pro 결제" else "Pro 안내", maxLines = 1)
  }

  /**
   * This lambda has no RowScope receiver, so it can fill a plain composable slot, such as a title.
   */
  internal val proUnlimitedDescription: @Composable () -> Unit = {
    Text(
      text = if (OneStoreBillingBridge.isSupported) "Pro 무제한 업그레이드" else "Pro 무제한 요금제 안내",
      fontWeight = FontWeight.Bold
    )
  }

  internal val confirmButtonText: @Composable RowScope.() -> Unit = {
    Text("확인")
  }

  internal val closeButtonText: @Composable RowScope.() -> Unit = {
    Text("닫기")
  }
}
