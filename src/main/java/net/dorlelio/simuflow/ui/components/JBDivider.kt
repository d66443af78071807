package net.dorlelio.simuflow.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.dorlelio.simuflow.ui.theme.JBColors

/** A 1dp full-width line in the border colour; the caller's modifier (e.g. padding) goes first. */
@Composable
fun JBDivider(modifier: Modifier = Modifier) {
    // The caller's modifier runs before fillMaxWidth and background, so its padding narrows the
    // line and stays uncoloured.
    Box(modifier.fillMaxWidth().height(1.dp).background(JBColors.BORDER))
}
