/*
 * Describes one onboarding screen: its badge, title, subtitle, icon, accent color, highlight list
 * and whether it is the web-dashboard page.
 */
package com.example.autocallbackapp.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * isWebDashboardPage is false unless set.
 */
internal data class OnboardingPage(
    val badge: String,
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val accentColor: Color,
    val highlights: List<GuideHighlight>,
    val isWebDashboardPage: Boolean = false
)

/** One highlight card on an onboarding page. */
data class GuideHighlight(val title: String, val description: String)
