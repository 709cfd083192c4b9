/*
 * Defines fixed light and dark palette colors for primary, primary container, secondary and
 * tertiary roles.
 */
package com.example.autocallbackapp.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The leading 0xFF alpha byte makes each color fully opaque.
 */
val primaryLight = Color(0xFF00506E)
val primaryContainerLight = Color(0xFF23759B)
val secondaryLight = Color(0xFF486271)
val tertiaryLight = Color(0xFF613A73)
val primaryDark = Color(0xFF87CFF9)
val primaryContainerDark = Color(0xFF005C7D)
val secondaryDark = Color(0xFFB0CADC)
val tertiaryDark = Color(0xFFE6B5F8)
