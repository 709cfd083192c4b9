/*
 * Describes one device option with its line phone, online flag and message count; no field has a
 * default.
 */
package com.example.autocallbackapp.service

data class HubDeviceOption(
    val id: String,
    val deviceId: String,
    val name: String,
    val deviceModel: String,
    val phone: String,
    val online: Boolean,
    val messageCount: Int
)
