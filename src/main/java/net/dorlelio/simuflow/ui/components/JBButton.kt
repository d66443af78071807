/*
 * A flat rounded button whose colours come from its variant and from whether the pointer is over
 * it. One interaction source feeds both hover tracking and clicks, and the hover state read from
 * it picks the background on each recomposition.
 */
package net.dorlelio.simuflow.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.dorlelio.simuflow.ui.theme.JBColors

/** PRIMARY is the filled accent button, GHOST a text button, DANGER a filled error button. */
enum class JBButtonVariant { PRIMARY, GHOST, DANGER }

/**
 * Stateless apart from hover: onClick runs on each click, and the caller's modifier is applied
 * first, before clipping and padding.
 */
@Composable
fun JBButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: JBButtonVariant = JBButtonVariant.PRIMARY,
) {
    // Remembered so the same source survives recomposition; a fresh one on each pass would lose
    // the hover state.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // Hover darkens PRIMARY to ACCENT_DIM, gives GHOST a BG_HOVER fill where it is otherwise
    // transparent, and fades DANGER to 80% alpha.
    val background = when (variant) {
        JBButtonVariant.PRIMARY -> if (hovered) JBColors.ACCENT_DIM else JBColors.ACCENT
        JBButtonVariant.GHOST -> if (hovered) JBColors.BG_HOVER else Color.Transparent
        JBButtonVariant.DANGER -> if (hovered) JBColors.ERROR.copy(alpha = 0.8f) else JBColors.ERROR
    }
    // White is used on the two filled variants; GHOST has no fill of its own, so it uses the
    // primary text colour.
    val textColor = if (variant == JBButtonVariant.GHOST) JBColors.TEXT_PRIMARY else Color.White

    // clip comes before background so the fill has rounded corners; indication = null removes the
    // press ripple, leaving the hover colour as the only feedback; clickable sits before padding
    // so the padded area takes clicks too.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .background(background)
            .hoverable(interactionSource)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = textColor, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}
