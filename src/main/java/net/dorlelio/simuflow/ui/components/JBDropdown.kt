/*
 * A generic select field. The caller owns the selection and passes it in with the options; the
 * only state held here is whether the menu is open. Picking an option closes the menu and reports
 * it through onSelected, and the field shows it once the caller passes it back as selected.
 * labelOf turns each option into its text, by toString unless given.
 */
package net.dorlelio.simuflow.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.dorlelio.simuflow.ui.theme.JBColors

/**
 * A field showing the selected option; clicking it opens a menu of all options. The placeholder
 * shows while nothing is selected.
 */
@Composable
fun <T> JBDropdown(
    selected: T?,
    options: List<T>,
    onSelected: (T) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String = "",
    labelOf: (T) -> String = { it.toString() },
) {
    // Remembered for this call site, so the menu stays open across recompositions until it is
    // dismissed or an option is picked.
    var expanded by remember { mutableStateOf(false) }

    Column(modifier) {
        // The label is optional and uses the same JBFieldLabel as JBTextField, so both kinds of
        // field line up.
        if (label != null) JBFieldLabel(label)
        // The Box is the anchor for the DropdownMenu, so the menu opens at the field rather than
        // elsewhere in the Column.
        Box {
            // The whole field opens the menu on click; its border takes the focus colour while the
            // menu is open.
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(JBColors.BG_INPUT, RoundedCornerShape(4.dp))
                    .border(1.dp, if (expanded) JBColors.BORDER_FOCUS else JBColors.BORDER, RoundedCornerShape(4.dp))
                    .clickable { expanded = true }
                    .padding(horizontal = 8.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null selection shows the placeholder in the disabled colour; this Text takes
                // the remaining width, so the arrow stays at the right edge.
                Text(
                    if (selected != null) labelOf(selected) else placeholder,
                    color = if (selected != null) JBColors.TEXT_PRIMARY else JBColors.TEXT_DISABLED,
                    fontSize = 13.sp,
                    modifier = Modifier.weight(1f),
                )
                Text("▾", color = JBColors.TEXT_SECONDARY, fontSize = 12.sp)
            }
            // Clicking outside the menu dismisses it, which only closes it and reports nothing.
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
                modifier = Modifier.background(JBColors.BG_SECONDARY),
            ) {
                // Each option is compared to selected with ==, so the current one, and any option
                // equal to it, is drawn in the accent; an empty options list opens an empty menu.
                // An item closes the menu before calling onSelected.
                options.forEach { option ->
                    DropdownMenuItem(
                        text = {
                            Text(
                                labelOf(option),
                                color = if (option == selected) JBColors.ACCENT else JBColors.TEXT_PRIMARY,
                                fontSize = 13.sp,
                            )
                        },
                        onClick = {
                            expanded = false
                            onSelected(option)
                        },
                    )
                }
            }
        }
    }
}
