/*
 * Draws a custom window title bar for a desktop Compose window, with the title text at the left
 * and minimize, maximize/restore and close buttons at the right. WindowTitleBar reads the
 * placement from the caller's WindowState and writes the toggled placement back on a double-tap or
 * a maximize-button click, while minimize and close go to the caller's callbacks. Each button goes
 * through TitleBarButton, which tracks hover and passes the hover flag to a Canvas-drawn icon so
 * the icon's color follows the pointer.
 */
package net.dorlelio.simuflow.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import net.dorlelio.simuflow.ui.theme.JBColors

@Composable
fun WindowTitleBar(
    title: String,
    windowState: WindowState,
    onMinimize: () -> Unit,
    onCloseRequest: () -> Unit,
) {
    // Both the double-tap and the maximize button flip the placement based on this value, which is
    // read at composition.
    val isMaximized = windowState.placement == WindowPlacement.Maximized

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(38.dp)
            .background(JBColors.BG_SECONDARY)
            .pointerInput(isMaximized) {
                // The pointerInput key is isMaximized, so this detector restarts when the
                // placement flips; without the key the gesture lambda would keep the first
                // captured value and every double-tap would set the same placement.
                detectTapGestures(
                    onDoubleTap = {
                        windowState.placement = if (isMaximized) {
                            WindowPlacement.Floating
                        } else {
                            WindowPlacement.Maximized
                        }
                    },
                )
            },
    ) {
        // The title and the button row are placed independently inside the Box, both centered
        // vertically in the 38dp bar, with the title inset 14dp from the left edge.
        Text(
            text = title,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 14.dp),
            color = JBColors.TEXT_SECONDARY,
            fontSize = 12.sp,
            fontWeight = FontWeight.Normal,
        )

        // Three 46dp-wide buttons make this row 138dp wide, and each button is the full 38dp bar
        // height.
        Row(
            modifier = Modifier.align(Alignment.CenterEnd),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
        ) {
            TitleBarButton(onClick = onMinimize) { hovered ->
                MinimizeIcon(if (hovered) JBColors.TEXT_PRIMARY else JBColors.TEXT_SECONDARY)
            }

            // Same toggle as the double-tap; the icon shows restore while maximized and maximize
            // otherwise.
            TitleBarButton(
                onClick = {
                    windowState.placement = if (isMaximized) {
                        WindowPlacement.Floating
                    } else {
                        WindowPlacement.Maximized
                    }
                },
            ) { hovered ->
                if (isMaximized) {
                    RestoreIcon(if (hovered) JBColors.TEXT_PRIMARY else JBColors.TEXT_SECONDARY)
                } else {
                    MaximizeIcon(if (hovered) JBColors.TEXT_PRIMARY else JBColors.TEXT_SECONDARY)
                }
            }

            // Close swaps the default hover background for the error color and turns its icon
            // white on hover, instead of the primary text color the other buttons use.
            TitleBarButton(
                onClick = onCloseRequest,
                hoverBackground = JBColors.ERROR,
            ) { hovered ->
                CloseIcon(if (hovered) Color.White else JBColors.TEXT_SECONDARY)
            }
        }
    }
}

/**
 * One interaction source feeds both hoverable and clickable, so the hovered flag passed to content
 * and the background color come from the same pointer events.
 */
@Composable
private fun TitleBarButton(
    onClick: () -> Unit,
    hoverBackground: Color = JBColors.BG_HOVER,
    content: @Composable (Boolean) -> Unit,
) {
    // remember keeps the same source across recompositions; a new source on each pass would drop
    // the collected hover state.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()

    // Setting indication to null removes the default click indication, so the hover background is
    // the only visual feedback.
    Box(
        modifier = Modifier
            .size(width = 46.dp, height = 38.dp)
            .background(if (hovered) hoverBackground else Color.Transparent)
            .hoverable(interactionSource)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        content(hovered)
    }
}

@Composable
private fun MinimizeIcon(color: Color) {
    Canvas(modifier = Modifier.size(16.dp)) {
        // Draws a 1px horizontal line at mid-height, inset 2dp at each end, so it is 12dp long in
        // the 16dp canvas.
        val padding = 2.dp.toPx()
        drawLine(
            color = color,
            start = Offset(padding, size.height / 2),
            end = Offset(size.width - padding, size.height / 2),
            strokeWidth = 1f,
        )
    }
}

@Composable
private fun MaximizeIcon(color: Color) {
    Canvas(modifier = Modifier.size(16.dp)) {
        // Draws a 1px square outline inset 2dp on every side, giving a 12dp square.
        val padding = 2.dp.toPx()
        drawRect(
            color = color,
            topLeft = Offset(padding, padding),
            size = Size(
                size.width - padding * 2,
                size.height - padding * 2,
            ),
            style = Stroke(width = 1f),
        )
    }
}

@Composable
private fun RestoreIcon(color: Color) {
    Canvas(modifier = Modifier.size(16.dp)) {
        val offset = 3.dp.toPx()
        // With a 16dp canvas this gives 16 - 3 - 2 = 11dp, so the back square runs from x 3 to
        // 14dp and y 2 to 13dp.
        val innerSize = size.width - offset - 2.dp.toPx()

        drawRect(
            color = color,
            topLeft = Offset(offset, 2.dp.toPx()),
            size = Size(innerSize, innerSize),
            style = Stroke(width = 1f),
        )

        // These four lines outline the front window shifted 1dp left and down: a left edge at x
        // 2dp from y 3 to 14dp, a bottom edge at y 14dp out to x 13dp, a short top stub from x 2
        // to 3dp, and a right edge at x 13dp rising to y 4dp, stopping short of the back square's
        // outline.
        drawLine(
            color = color,
            start = Offset(2.dp.toPx(), offset),
            end = Offset(2.dp.toPx(), size.height - 2.dp.toPx()),
            strokeWidth = 1f,
        )
        drawLine(
            color = color,
            start = Offset(2.dp.toPx(), size.height - 2.dp.toPx()),
            end = Offset(size.width - offset, size.height - 2.dp.toPx()),
            strokeWidth = 1f,
        )
        drawLine(
            color = color,
            start = Offset(2.dp.toPx(), offset),
            end = Offset(offset, offset),
            strokeWidth = 1f,
        )
        drawLine(
            color = color,
            start = Offset(size.width - offset, size.height - 2.dp.toPx()),
            end = Offset(size.width - offset, offset + 1.dp.toPx()),
            strokeWidth = 1f,
        )
    }
}

@Composable
private fun CloseIcon(color: Color) {
    Canvas(modifier = Modifier.size(16.dp)) {
        // Both diagonals run corner to corner inside a 3.5dp inset, forming an X that spans 9dp
        // each way with a 1.2px stroke.
        val padding = 3.5.dp.toPx()
        drawLine(
            color = color,
            start = Offset(padding, padding),
            end = Offset(size.width - padding, size.height - padding),
            strokeWidth = 1.2f,
        )
        drawLine(
            color = color,
            start = Offset(size.width - padding, padding),
            end = Offset(padding, size.height - padding),
            strokeWidth = 1.2f,
        )
    }
}
