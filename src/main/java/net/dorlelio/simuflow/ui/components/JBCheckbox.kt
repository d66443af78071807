/*
 * A checkbox drawn from a Box and a text label. It holds no state of its own: it shows the checked
 * value it is given and reports the flipped value through onCheckedChange, leaving the caller to
 * store it.
 */
package net.dorlelio.simuflow.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.dorlelio.simuflow.ui.theme.JBColors

/** The box and its label toggle together; a checked box is filled with the accent and ticked. */
@Composable
fun JBCheckbox(checked: Boolean, onCheckedChange: (Boolean) -> Unit, label: String) {
    // Clicking reports !checked, e.g. true while shown unchecked; nothing changes on screen until
    // the caller recomposes with the new value.
    Row(
        modifier = Modifier.clickable { onCheckedChange(!checked) },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 16dp square whose fill and border both switch between the accent and the input colours
        // with checked.
        Box(
            Modifier
                .size(16.dp)
                .background(if (checked) JBColors.ACCENT else JBColors.BG_INPUT, RoundedCornerShape(3.dp))
                .border(1.dp, if (checked) JBColors.ACCENT else JBColors.BORDER, RoundedCornerShape(3.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The tick glyph is drawn only when checked; an unchecked box stays empty.
            if (checked) Text("✓", color = Color.White, fontSize = 11.sp)
        }
        Text(label, color = JBColors.TEXT_PRIMARY, fontSize = 13.sp)
    }
}
