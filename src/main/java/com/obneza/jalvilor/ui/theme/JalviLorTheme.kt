/*
 * Builds a Material 3 dark color scheme from the shared palette and provides it to the wrapped
 * content.
 */
package com.obneza.jalvilor.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

@Composable
fun JalviLorTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Roles not listed keep the darkColorScheme defaults. Accent roles put bgBase on top of
    // accent, while containers and surfaces sit on bgElevated with fgPrimary text, so text on a
    // surface uses the same foreground as text on the background.
    val scheme = darkColorScheme(
        primary          = JalviLorColors.accent,
        onPrimary        = JalviLorColors.bgBase,
        primaryContainer = JalviLorColors.accent,
        onPrimaryContainer = JalviLorColors.bgBase,
        secondary        = JalviLorColors.fgMuted,
        onSecondary      = JalviLorColors.bgBase,
        secondaryContainer = JalviLorColors.bgElevated,
        onSecondaryContainer = JalviLorColors.fgPrimary,
        tertiary         = JalviLorColors.fgMuted,
        onTertiary       = JalviLorColors.bgBase,
        background       = JalviLorColors.bgBase,
        onBackground     = JalviLorColors.fgPrimary,
        surface          = JalviLorColors.bgElevated,
        onSurface        = JalviLorColors.fgPrimary,
        surfaceVariant   = JalviLorColors.bgElevated,
        onSurfaceVariant = JalviLorColors.fgPrimary,
    )
    // Content composed inside reads these colors through MaterialTheme.colorScheme; anything
    // outside this call still sees the library's default scheme.
    MaterialTheme(colorScheme = scheme, content = content)
}
