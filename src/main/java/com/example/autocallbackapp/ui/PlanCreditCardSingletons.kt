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
  internal val `lambda$_1291219859`: @Composable RowScope.() -> Unit = proButtonLabel@{
    // maxLines = 1 keeps the label from wrapping inside the button row.
    Text(if (OneStoreBillingBridge.isSupported) "Pro 결제" else "Pro 안내", maxLines = 1)
  }

  /**
   * This lambda has no RowScope receiver, so it can fill a plain composable slot, such as a title.
   */
  internal val `lambda$_768226078`: @Composable () -> Unit = proUnlimitedDescription@{
    Text(
      text = if (OneStoreBillingBridge.isSupported) "Pro 무제한 업그레이드" else "Pro 무제한 요금제 안내",
      fontWeight = FontWeight.Bold
    )
  }

  internal val `lambda$_754321729`: @Composable RowScope.() -> Unit = confirmButtonText@{
    Text("확인")
  }

  internal val `lambda$_1224772424`: @Composable RowScope.() -> Unit = closeButtonText@{
    Text("닫기")
  }
}
