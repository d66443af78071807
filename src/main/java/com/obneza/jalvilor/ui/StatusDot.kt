/*
 * Picks one of the four status colors from the shared palette for a check status and draws it as a
 * filled 12 dp circle, applying the caller's modifier first.
 */
package com.obneza.jalvilor.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.obneza.jalvilor.checker.CheckStatus
import com.obneza.jalvilor.ui.theme.JalviLorColors

@Composable
fun StatusDot(status: CheckStatus, modifier: Modifier = Modifier) {
    // A `when` used as a value must cover every CheckStatus case, so any new status needs a color
    // here or the build fails.
    val color = when (status) {
        CheckStatus.OK      -> JalviLorColors.statusOk
        CheckStatus.WARN    -> JalviLorColors.statusWarn
        CheckStatus.DOWN    -> JalviLorColors.statusDown
        CheckStatus.UNKNOWN -> JalviLorColors.statusUnknown
    }
    // Clip comes before background so the fill is painted only inside the circle; in the reverse
    // order the background would draw a square.
    Box(modifier.size(12.dp).clip(CircleShape).background(color))
}
