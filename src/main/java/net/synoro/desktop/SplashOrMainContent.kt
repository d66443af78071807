/*
 * Shows the splash screen while the flag is set and the main screen otherwise; only the main
 * screen gets the view model.
 */
package net.synoro.desktop

import androidx.compose.runtime.Composable

import net.synoro.shared.ui.screens.MainScreen
import net.synoro.shared.ui.screens.SplashScreen
import net.synoro.shared.viewmodel.MainViewModel

@Composable
internal fun SplashOrMainContent(isSplash: Boolean, viewModel: MainViewModel) {
    if (isSplash) {
        SplashScreen(
            onAnimationComplete = {
                // Splash animation complete - app is ready
            }
        )
    } else {
        MainScreen(
            viewModel = viewModel
        )
    }
}
