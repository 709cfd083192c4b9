/*
 * Holds one plan offer with its product id, title, price text and badge, which defaults to empty.
 */
package com.example.autocallbackapp.ui

internal data class OneStoreProPlanOption(
    val productId: String,
    val title: String,
    val priceText: String,
    val badge: String = ""
)
