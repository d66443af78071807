/*
 * Waits 1400 ms, then sets the given showSplash state to false.
 */
package net.synoro.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun hideSplashAfterDelay(showSplash: MutableState<Boolean>) {
    delay(1400)
    showSplash.value = false
}
