/*
 * Fades the splash content from transparent to opaque over 800 ms, then calls onAnimationComplete.
 * The Animatable is remembered and the effect is keyed on Unit, so the fade runs once per entry
 * into the composition rather than restarting on each recomposition. The Column reads alpha.value,
 * so each animation frame redraws it.
 */
package net.synoro.shared.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import net.synoro.desktop.BeeSplashImage

/** The bee and the name fading in; [onAnimationComplete] runs once the fade is over. */
@Composable
fun SplashScreen(onAnimationComplete: () -> Unit) {
    val alpha = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        alpha.animateTo(1f, tween(800))
        // Runs only after animateTo returns; if the effect is cancelled first, the callback is
        // never called.
        onAnimationComplete()
    }
    Column(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).alpha(alpha.value),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BeeSplashImage()
        Text("SynoRo", style = MaterialTheme.typography.headlineLarge, color = MaterialTheme.colorScheme.onBackground)
    }
}
