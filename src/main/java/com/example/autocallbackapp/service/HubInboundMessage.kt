/*
 * Holds one inbound message with its line, device and sender details, body, read flag, category
 * and note; times and dates stay plain strings.
 */
package com.example.autocallbackapp.service

data class HubInboundMessage(
    val id: String,
    val lineId: String,
    val lineName: String,
    val deviceId: String,
    val deviceModel: String,
    val linePhone: String,
    val senderPhone: String,
    val senderName: String,
    val body: String,
    val receivedAt: String,
    val receivedDate: String,
    val isRead: Boolean,
    val category: String,
    val note: String
)
