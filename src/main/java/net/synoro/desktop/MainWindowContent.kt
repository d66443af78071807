/*
 * Composes the main window: a bring-to-front effect tied to a counter the caller owns, then the
 * splash-to-main cross-fade wrapped in the app theme.
 */
package net.synoro.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
    fun Content(windowScope: FrameWindowScope) {
        // Re-runs whenever the trigger counter changes
        windowScope.BringToFrontEffect(bringToFrontTrigger)

        HoneycombTheme {
            // Built anew on each recomposition; it holds only the two shared references, so no
            // state is lost.
            MainSplashContent(showSplash, viewModel).Content()
        }
    }
}
