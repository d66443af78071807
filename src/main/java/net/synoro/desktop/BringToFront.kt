/*
 * Raises the window above all others each time the watched counter changes to a positive value.
 */
package net.synoro.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope

import kotlinx.coroutines.delay

/**
 * Bring window to front when trigger changes.
 */
@Composable
internal fun FrameWindowScope.BringToFrontEffect(bringToFrontTrigger: MutableState<Int>) {
    LaunchedEffect(bringToFrontTrigger.value) {
        if (bringToFrontTrigger.value > 0) {
            window.isAlwaysOnTop = true
            window.toFront()
            window.requestFocus()
            // Keeping always-on-top for 100 ms before clearing it lets the raise take hold without
            // pinning the window above others.
            delay(100)
            window.isAlwaysOnTop = false
        }
    }
}
