/*
 * Holds one immutable snapshot of the inbound-messages screen: messages, device choices, metrics,
 * counts, filter inputs, and the connection, loading and error flags.
 */
package com.example.autocallbackapp.ui

import com.example.autocallbackapp.service.HubDashboardMetrics
import com.example.autocallbackapp.service.HubDeviceOption
import com.example.autocallbackapp.service.HubInboundMessage

/**
 * Every field has a default, so a no-argument instance is the starting state, and the device
 * filter starts at the literal "ALL".
 */
data class InboundMessagesUiState(
  val items: List<HubInboundMessage> = emptyList(),
  val devices: List<HubDeviceOption> = emptyList(),
  val metrics: HubDashboardMetrics = HubDashboardMetrics(),
  val totalCount: Int = 0,
  val unreadCount: Int = 0,
  val searchQuery: String = "",
  val selectedDeviceId: String = "ALL",
  val unreadOnly: Boolean = false,
  val isLoading: Boolean = false,
  val isHubConfigured: Boolean = false,
  val sseConnected: Boolean = false,
  val usingInheritedAccount: Boolean = false,
  val errorMessage: String? = null,
  val lastUpdated: String = ""
)
