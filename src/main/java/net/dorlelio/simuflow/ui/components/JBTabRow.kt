/*
 * A horizontal strip of text tabs. The selected tab is passed in by index and a click reports the
 * clicked index through onSelect, so the caller must store it and pass it back for the underline
 * to move.
 */
package net.dorlelio.simuflow.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.dorlelio.simuflow.ui.theme.JBColors

/** Text tabs in a row; the selected one is underlined in the accent. The caller's background wins. */
@Composable
fun JBTabRow(tabs: List<String>, selected: Int, onSelect: (Int) -> Unit, modifier: Modifier = Modifier) {
    // The defaults come first and the caller's modifier is chained after them; the horizontal
    // padding is applied last, inside both.
    Row(Modifier.fillMaxWidth().background(JBColors.BG_SECONDARY).then(modifier).padding(horizontal = 8.dp)) {
        // A selected index outside the list marks no tab, e.g. -1 leaves every tab unselected.
        tabs.forEachIndexed { index, tab ->
            val isSelected = index == selected
            // IntrinsicSize.Max makes the column as wide as its label, so the underline's
            // fillMaxWidth matches the text instead of stretching across the row.
            Column(Modifier.width(IntrinsicSize.Max).clickable { onSelect(index) }) {
                Text(
                    tab,
                    color = if (isSelected) JBColors.TEXT_PRIMARY else JBColors.TEXT_SECONDARY,
                    fontSize = 13.sp,
                    fontWeight = if (isSelected) FontWeight.Medium else FontWeight.Normal,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                )
                // Unselected tabs keep a transparent 2dp bar, so every tab has the same height and
                // the row does not shift when the selection moves.
                Box(Modifier.fillMaxWidth().height(2.dp).background(if (isSelected) JBColors.ACCENT else Color.Transparent))
            }
        }
    }
}
