/*
 * Holds a single light palette and shared corner shapes as constants, and the theme's color scheme
 * maps many of them onto Material roles such as primary, background, surface and error.
 */
package com.example.autocallbackapp.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * App-wide color and corner-radius tokens.
 */
object HubOem {
    val CanvasBg = Color(0xFFF5F7FA)
    val CanvasTop = Color(0xFFFFFFFF)
    val CanvasBottom = Color(0xFFF1F5F9)
    val Surface = Color(0xFFFFFFFF)
    val SurfaceElevated = Color(0xFFF1F5F9)
    /**
     * Border and Track share one value but are separate constants, so changing one leaves the
     * other as it is.
     */
    val Border = Color(0xFFE2E8F0)
    val Track = Color(0xFFE2E8F0)
    val TextPrimary = Color(0xFF0F172A)
    val TextSecondary = Color(0xFF475569)
    val TextMuted = Color(0xFF64748B)
    val Blue = Color(0xFF3E6AE1)
    val BlueDark = Color(0xFF2F54C4)
    /**
     * BlueText repeats BlueDark's value, so a change to either must be made in both if they should
     * stay equal.
     */
    val BlueText = Color(0xFF2F54C4)
    val Green = Color(0xFF12B76A)
    val Amber = Color(0xFFD97706)
    val Red = Color(0xFFDC2626)
    val Purple = Color(0xFF6D4AFF)
    /**
     * Cards round by 14dp, while buttons and chips share 10dp.
     */
    val CardShape = RoundedCornerShape(14.dp)
    val ButtonShape = RoundedCornerShape(10.dp)
    val ChipShape = RoundedCornerShape(10.dp)
}
