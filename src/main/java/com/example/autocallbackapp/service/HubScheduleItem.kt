/*
 * Holds one scheduled message entry; imageUrl defaults to empty, while scheduledAt, sendMode and
 * status are plain strings.
 */
package com.example.autocallbackapp.service

data class HubScheduleItem(
    val id: String,
    val recipientPhone: String,
    val recipientName: String,
    val renderedMessage: String,
    val imageUrl: String = "",
    val scheduledAt: String,
    val sendMode: String,
    val intervalSec: Int,
    val status: String,
    val lineId: String
)
