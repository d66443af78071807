package net.dorlelio.simuflow.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.dorlelio.simuflow.model.request.RequestMethod
import net.dorlelio.simuflow.ui.components.JBButton
import net.dorlelio.simuflow.ui.components.JBButtonVariant
import net.dorlelio.simuflow.ui.components.JBDivider
import net.dorlelio.simuflow.ui.components.JBDropdown
import net.dorlelio.simuflow.ui.components.JBTabRow
import net.dorlelio.simuflow.ui.components.JBTextField
import net.dorlelio.simuflow.ui.state.DraftFlowState
import net.dorlelio.simuflow.ui.state.DraftTaskState
import net.dorlelio.simuflow.ui.theme.JBColors

/**
 * Editor for one task within a flow. flowDraft is only read here, for the breadcrumb label.
 */
@Composable
fun TaskEditorScreen(draft: DraftTaskState, flowDraft: DraftFlowState, onSave: () -> Unit, onCancel: () -> Unit) {
    // Index into mainTabs. Plain remember keeps it across recompositions, but it starts again at 0
    // whenever this screen leaves composition.
    var mainTab by remember { mutableStateOf(0) }
    val mainTabs = listOf("Request", "Settings")

    Column(Modifier.fillMaxSize().background(JBColors.BG_PRIMARY)) {
        // Header
        Row(
            Modifier
                .fillMaxWidth()
                .background(JBColors.BG_SECONDARY)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The breadcrumb also calls onCancel, so going back this way has the same effect
                // as the Cancel button. Blank or whitespace-only flow names show "Flow".
                JBButton("← ${flowDraft.name.ifBlank { "Flow" }}", onClick = onCancel, variant = JBButtonVariant.GHOST)
                Text("/", color = JBColors.TEXT_DISABLED, fontSize = 13.sp)
                // Shows "New Task" until the name has non-blank text.
                Text(
                    draft.name.ifBlank { "New Task" },
                    color = JBColors.TEXT_PRIMARY,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                JBButton("Cancel", onClick = onCancel, variant = JBButtonVariant.GHOST)
                JBButton("Save Task", onClick = onSave)
            }
        }
        JBDivider()

        // Name + Description
        Row(
            Modifier.fillMaxWidth().background(JBColors.BG_SECONDARY).padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Fields write straight into draft. This screen never stores or reverts those edits
            // itself; that is left to onSave and onCancel.
            JBTextField(
                value = draft.name,
                onValueChange = { draft.name = it },
                modifier = Modifier.weight(1f),
                label = "Task name",
                placeholder = "e.g. Create User",
            )
            JBTextField(
                value = draft.description,
                onValueChange = { draft.description = it },
                modifier = Modifier.weight(1f),
                label = "Description",
                placeholder = "Optional",
            )
        }
        JBDivider()

        // Method + URL
        Row(
            Modifier.fillMaxWidth().background(JBColors.BG_SECONDARY).padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Lists every RequestMethod in declaration order, labelled by its enum name, in a
            // fixed 110dp width.
            JBDropdown(
                selected = draft.method,
                options = RequestMethod.entries,
                onSelected = { draft.method = it },
                modifier = Modifier.width(110.dp),
                labelOf = { it.name },
            )
            JBTextField(
                value = draft.url,
                onValueChange = { draft.url = it },
                modifier = Modifier.weight(1f),
                placeholder = "https://api.example.com/endpoint",
                monospace = true,
            )
        }
        JBDivider()

        // Tab bar
        JBTabRow(tabs = mainTabs, selected = mainTab, onSelect = { mainTab = it })
        JBDivider()

        // Branches match the order of mainTabs, so 0 is "Request" and 1 is "Settings". Reordering
        // either list without the other swaps the panels, and any other index shows no panel.
        when (mainTab) {
            0 -> RequestPanel(draft)
            1 -> SettingsPanel(draft)
        }
    }
}
