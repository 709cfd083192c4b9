/*
 * Sets the app typography, overriding only bodyLarge, so every other Material 3 text style keeps
 * its library default.
 */
package com.example.autocallbackapp.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * bodyLarge puts 16sp text on a 24sp line, a 1.5 ratio, with 0.5sp letter spacing.
 */
val Typography = Typography(
    bodyLarge = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.Normal,
        fontSize = 16.sp,
        lineHeight = 24.sp,
        letterSpacing = 0.5.sp
    )
)
