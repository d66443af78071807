/*
 * Maps the shared palette onto a Material 3 dark color scheme and a small set of text styles. It
 * then wraps composable content in MaterialTheme, so descendants read these values through
 * MaterialTheme.
 */
package net.dorlelio.simuflow.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Only the listed roles are set, and every other role, such as secondary or tertiary, keeps the
 * darkColorScheme default. The scheme is built once at file level and reused on every JBTheme
 * call.
 */
private val JBColorScheme: ColorScheme = darkColorScheme(
    primary = JBColors.ACCENT,
    onPrimary = Color.White,
    primaryContainer = JBColors.BG_SELECTED,
    onPrimaryContainer = Color.White,
    background = JBColors.BG_PRIMARY,
    onBackground = JBColors.TEXT_PRIMARY,
    surface = JBColors.BG_SECONDARY,
    onSurface = JBColors.TEXT_PRIMARY,
    surfaceVariant = JBColors.BG_HOVER,
    onSurfaceVariant = JBColors.TEXT_SECONDARY,
    error = JBColors.ERROR,
    onError = Color.White,
    outline = JBColors.BORDER,
)

@Composable
fun JBTheme(content: @Composable () -> Unit) {
    // Only five text styles are overridden, and the rest keep the Typography defaults; bodyLarge
    // and bodyMedium are identical. Each style carries its own color, so Text that uses a style
    // without an explicit color takes that color instead of the surrounding content color.
    MaterialTheme(
        colorScheme = JBColorScheme,
        typography = Typography(
            bodyLarge = TextStyle(
                color = JBColors.TEXT_PRIMARY,
                fontSize = 13.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = FontFamily.SansSerif
            ),
            bodyMedium = TextStyle(
                color = JBColors.TEXT_PRIMARY,
                fontSize = 13.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = FontFamily.SansSerif
            ),
            bodySmall = TextStyle(
                color = JBColors.TEXT_SECONDARY,
                fontSize = 12.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = FontFamily.SansSerif
            ),
            titleMedium = TextStyle(
                color = JBColors.TEXT_PRIMARY,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.SansSerif
            ),
            titleLarge = TextStyle(
                color = JBColors.TEXT_PRIMARY,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.SansSerif
            ),
        ),
        content = content
    )
}
