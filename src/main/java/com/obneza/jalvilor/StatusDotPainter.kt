package com.obneza.jalvilor

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter

/**
 * Flat status dot for the tray icon, drawn as a solid circle in the given color.
 */
internal class StatusDotPainter(
    private val color: Color,
) : Painter() {
    override val intrinsicSize = Size(64f, 64f)

    override fun DrawScope.onDraw() {
        // Half the shorter side fills the drawing area without clipping, even when the tray size
        // is not square.
        drawCircle(color = color, radius = size.minDimension / 2f)
    }
}
