package net.synoro.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.window.FrameWindowScope

import net.synoro.shared.ui.theme.HoneycombTheme
import net.synoro.shared.viewmodel.MainViewModel

@Suppress("FunctionName")
internal class MainWindowContent(
    private val bringToFrontTrigger: MutableState<Int>,
    private val showSplash: MutableState<Boolean>,
    private val viewModel: MainViewModel
) {
    @Composable
    fun Content(window: FrameWindowScope) {
        val trigger = bringToFrontTrigger.value
        // Keyed on window so a new window gets a new BringToFront instead of one bound to a stale
        // scope.
        val bringToFront = remember(window) {
            BringToFront(window, bringToFrontTrigger)
        }

        // Re-runs whenever the trigger counter changes
        LaunchedEffect(trigger) {
            bringToFront()
        }

        HoneycombTheme {
            MainSplashContent(showSplash, viewModel).Content()
        }
    }
}
