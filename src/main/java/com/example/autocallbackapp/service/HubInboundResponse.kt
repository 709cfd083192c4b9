/*
 * Pairs a success flag and HTTP code with messages, devices and counts; lists default empty,
 * counts zero and errorMessage null.
 */
package com.example.autocallbackapp.service

data class HubInboundResponse(
    val success: Boolean,
    val httpCode: Int,
    val items: List<HubInboundMessage> = emptyList(),
    val devices: List<HubDeviceOption> = emptyList(),
    val totalCount: Int = 0,
    val unreadCount: Int = 0,
    val errorMessage: String? = null
)
