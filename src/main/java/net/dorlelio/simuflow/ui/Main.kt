package net.dorlelio.simuflow.ui

import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import java.awt.Frame
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionAdapter

fun main() = application {
    val windowState = rememberWindowState(width = 1280.dp, height = 800.dp)

    Window(
        onCloseRequest = ::exitApplication,
        state = windowState,
        title = "SimuFlow",
        undecorated = true,
    ) {
        // Drag the window by the title bar (top 38dp), since the OS chrome is gone.
        DisposableEffect(window) {
            var pressX = 0
            var pressY = 0
            val mouse = object : MouseAdapter() {
                override fun mousePressed(e: MouseEvent) { pressX = e.x; pressY = e.y }
            }
            val motion = object : MouseMotionAdapter() {
                override fun mouseDragged(e: MouseEvent) {
                    // Event coordinates are in logical units at any screen scale, the same as dp,
                    // so the 38dp title bar is 38 high here.
                    val titleBarPx = 38
                    // The press point, not the current point, decides the drag, and a maximized
                    // window never moves.
                    if (pressY < titleBarPx && (window.extendedState and Frame.MAXIMIZED_BOTH) == Frame.NORMAL) {
                        // Subtracting the press offset keeps the grabbed point under the cursor.
                        window.setLocation(e.xOnScreen - pressX, e.yOnScreen - pressY)
                    }
                }
            }
            window.addMouseListener(mouse)
            window.addMouseMotionListener(motion)
            // Removing both listeners stops duplicates from piling up if the effect runs again.
            onDispose {
                window.removeMouseListener(mouse)
                window.removeMouseMotionListener(motion)
            }
        }

        App(
            windowState = windowState,
            onMinimize = { window.isMinimized = true },
            onCloseRequest = ::exitApplication,
        )
    }
}
