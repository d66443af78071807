/*
 * Holds the fixed palette shared by the theme and the status dot; each value is its own literal,
 * so a duplicated value must be changed in both places.
 */
package com.obneza.jalvilor.ui.theme

import androidx.compose.ui.graphics.Color

object JalviLorColors {
    val bgBase          = Color(0xFF0E2A2E)
    val bgElevated      = Color(0xFF143539)
    val fgPrimary       = Color(0xFFF5F0E6)
    val fgMuted         = Color(0xFF94A8A6)
    val accent          = Color(0xFFD97757)
    val statusOk        = Color(0xFF4CAF82)
    val statusWarn      = Color(0xFFE0B86C)
    val statusDown      = Color(0xFFD97757)   // same as accent
    val statusUnknown   = Color(0xFF94A8A6)   // fgMuted
}
