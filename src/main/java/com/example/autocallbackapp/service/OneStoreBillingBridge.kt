/*
 * Billing entry point: isSupported is false, and purchaseProPlan only passes a fixed notice to
 * onMessage, never calling onPurchased.
 */
package com.example.autocallbackapp.service

import android.app.Activity

object OneStoreBillingBridge {
    val isSupported = false

    fun purchaseProPlan(
        activity: Activity,
        productId: String,
        username: String,
        onPurchased: (token: String, productId: String, orderId: String) -> Unit,
        onMessage: (String) -> Unit
    ) {
        onMessage("원스토어 버전 앱에서 인앱결제를 이용할 수 있습니다.")
    }
}
