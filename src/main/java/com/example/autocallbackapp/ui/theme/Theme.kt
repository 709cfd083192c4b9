/*
 * Wraps content in a Material 3 theme with one fixed light color scheme built from HubOem tokens
 * and the shared Typography. It also paints the host Activity's status and navigation bars with
 * the surface color and gives them dark icons.
 */
package com.example.autocallbackapp.ui.theme

import android.app.Activity
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Built once at file level and used for every call, so the light scheme applies whatever arguments
 * the theme receives.
 */
private val HubLightColorScheme: ColorScheme = lightColorScheme(
    primary = HubOem.Blue,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFEEF2FF),
    onPrimaryContainer = Color(0xFF1E3A8A),
    secondary = HubOem.Green,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFECFDF5),
    onSecondaryContainer = Color(0xFF065F46),
    tertiary = HubOem.Purple,
    onTertiary = Color.White,
    background = HubOem.CanvasBg,
    onBackground = HubOem.TextPrimary,
    surface = HubOem.Surface,
    onSurface = HubOem.TextPrimary,
    surfaceVariant = HubOem.SurfaceElevated,
    onSurfaceVariant = HubOem.TextSecondary,
    error = HubOem.Red,
    onError = Color.White,
    outline = Color(0xFFCBD5E1),
    outlineVariant = HubOem.Border
)

@Composable
fun AutoCallbackAppTheme(darkTheme: Boolean = false, dynamicColor: Boolean = false, content: @Composable () -> Unit) {
    val view = LocalView.current
    // Previews run in edit mode without a real Activity window, so bar styling is skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, so the bar colors are applied again
        // on every recomposition.
        SideEffect {
            // The as? cast gives null when the view's context is not an Activity, and the window
            // is then left untouched.
            val window = (view.context as? Activity)?.window
            if (window != null) {
                window.statusBarColor = HubOem.Surface.toArgb()
                window.navigationBarColor = HubOem.Surface.toArgb()
                WindowCompat.getInsetsController(window, view).apply {
                    // Light appearance means dark bar icons, which keeps them visible on the white
                    // surface color.
                    isAppearanceLightStatusBars = true
                    isAppearanceLightNavigationBars = true
                }
            }
        }
    }
    MaterialTheme(
        colorScheme = HubLightColorScheme,
        typography = Typography,
        content = content
    )
}
