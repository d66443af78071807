/*
 * Defines the fixed color palette used by the theme and the UI code, grouped into backgrounds,
 * accent, text, borders, status and HTTP methods.
 */
package net.dorlelio.simuflow.ui.theme

import androidx.compose.ui.graphics.Color

object JBColors {
    val BG_PRIMARY = Color(0xFF1E1F22)
    val BG_SECONDARY = Color(0xFF2B2D30)
    val BG_HOVER = Color(0xFF383B40)
    val BG_SELECTED = Color(0xFF1F3F7A)
    val BG_INPUT = Color(0xFF1A1B1E)

    val ACCENT = Color(0xFF4D8BFF)
    val ACCENT_DIM = Color(0xFF1E3D7A)

    val TEXT_PRIMARY = Color(0xFFDCDFE5)
    val TEXT_SECONDARY = Color(0xFF8A8F99)
    val TEXT_DISABLED = Color(0xFF4E5157)
    val TEXT_HINT = Color(0xFF6F737B)

    val BORDER = Color(0xFF4A4D54)
    val BORDER_FOCUS = Color(0xFF4D8BFF)

    val SUCCESS = Color(0xFF6BC977)
    val ERROR = Color(0xFFE05C57)
    val WARNING = Color(0xFFE8C15A)

    /**
     * Each method color repeats an earlier literal: GET matches SUCCESS, POST matches WARNING, PUT
     * matches ACCENT and DELETE matches ERROR. Editing one of a pair does not change the other.
     */
    val METHOD_GET = Color(0xFF6BC977)
    val METHOD_POST = Color(0xFFE8C15A)
    val METHOD_PUT = Color(0xFF4D8BFF)
    val METHOD_DELETE = Color(0xFFE05C57)
    val METHOD_PATCH = Color(0xFFB06ED4)
}
