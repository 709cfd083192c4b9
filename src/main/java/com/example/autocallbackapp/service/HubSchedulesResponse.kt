/*
 * Wraps a schedules reply with a success flag, the HTTP code, items (empty by default) and a
 * nullable errorMessage.
 */
package com.example.autocallbackapp.service

data class HubSchedulesResponse(
    val success: Boolean,
    val httpCode: Int,
    val items: List<HubScheduleItem> = emptyList(),
    val errorMessage: String? = null
)
