/*
 * Holds dashboard counts for lines, daily caps, today's scheduled and completed work, monthly
 * recipients and unread inbound messages; every field defaults to zero.
 */
package com.example.autocallbackapp.service

data class HubDashboardMetrics(
    val activeLineCount: Int = 0,
    val registeredLineCount: Int = 0,
    val dailyProcessingCap: Int = 0,
    val todayScheduledCount: Int = 0,
    val todayCompletedCount: Int = 0,
    val todayRemainingCap: Int = 0,
    val monthlyUniqueRecipientCount: Int = 0,
    val unreadInboundCount: Int = 0
)
