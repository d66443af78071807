/*
 * Cross-fades between the splash and the main screen, keyed on a caller-owned Boolean. Each state
 * value is handed to SplashOrMainContent along with the view model.
 */
package net.synoro.desktop

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import net.synoro.shared.viewmodel.MainViewModel

@Suppress("FunctionName")
internal class MainSplashContent(
    private val showSplash: MutableState<Boolean>,
    private val viewModel: MainViewModel
) {
    @Composable
    fun Content() {
        // The splash shows while isSplash is true, then the main screen fades in.
        AnimatedContent(
            targetState = showSplash.value,
            transitionSpec = { splashTransition() },
            label = "splashToMain"
        ) { isSplash ->
            SplashOrMainContent(isSplash, viewModel)
        }
    }

    /**
     * Both fades run together: the new screen fades in over 400 ms while the old one fades out in
     * 300 ms, so the old one is gone before the new one is fully opaque.
     */
    private fun AnimatedContentTransitionScope<Boolean>.splashTransition(): ContentTransform =
        fadeIn(animationSpec = tween(400), initialAlpha = 0.0f) togetherWith
            fadeOut(animationSpec = tween(300), targetAlpha = 0.0f)
}
