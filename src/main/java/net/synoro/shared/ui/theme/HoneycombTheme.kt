/*
 * Supplies one fixed light Material 3 colour scheme to all content inside HoneycombTheme; roles
 * not listed keep lightColorScheme's defaults.
 */
package net.synoro.shared.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Built once at file level, so every HoneycombTheme call reuses the same scheme.
 */
private val HoneycombColors = lightColorScheme(
    primary = Color(0xFFF5A300),
    onPrimary = Color(0xFF2B1D00),
    secondary = Color(0xFF6B4E16),
    onSecondary = Color.White,
    primaryContainer = Color(0xFFFFE08A),
    onPrimaryContainer = Color(0xFF2B1D00),
    background = Color(0xFFFFF8E7),
    onBackground = Color(0xFF2B1D00),
    surface = Color(0xFFFFFBF2),
    onSurface = Color(0xFF2B1D00),
    error = Color(0xFFB3261E),
)

/** The app's honey-coloured Material 3 theme. */
@Composable
fun HoneycombTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = HoneycombColors, content = content)
}
