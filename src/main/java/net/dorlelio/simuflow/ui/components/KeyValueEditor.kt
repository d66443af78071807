/*
 * An editor for a list of key, value and description rows. Text edits go straight into each row
 * object, while adding and removing rows are left to the caller through onAdd and onRemove.
 */
package net.dorlelio.simuflow.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.dorlelio.simuflow.ui.state.DraftKeyValue
import net.dorlelio.simuflow.ui.theme.JBColors

/** Rows of key, value and description fields that write into each row; onRemove gets the row's index. */
@Composable
fun KeyValueEditor(rows: List<DraftKeyValue>, onAdd: () -> Unit, onRemove: (Int) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // An empty list shows a hint but still offers the Add button below it.
        if (rows.isEmpty()) {
            Text("No entries", color = JBColors.TEXT_HINT, fontSize = 12.sp)
        }
        rows.forEachIndexed { index, row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Each field assigns into the row it belongs to, so there is no edit callback; the
                // caller sees the changes by reading the same row objects. The three fields take
                // equal widths.
                JBTextField(row.key, { row.key = it }, Modifier.weight(1f), placeholder = "Key", monospace = true)
                JBTextField(row.value, { row.value = it }, Modifier.weight(1f), placeholder = "Value", monospace = true)
                JBTextField(row.description, { row.description = it }, Modifier.weight(1f), placeholder = "Description")
                // The index is the row's position in this composition; the caller is expected to
                // remove that position from its list.
                JBButton("✕", { onRemove(index) }, variant = JBButtonVariant.GHOST)
            }
        }
        JBButton("+ Add", onAdd, variant = JBButtonVariant.GHOST)
    }
}
