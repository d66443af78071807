/*
 * The screen listing saved flows. It reads viewModel.flows on each composition: an empty list
 * shows a hint under the header, otherwise a lazy list shows one card per flow. Run and Edit hand
 * the flow to the caller, while Delete calls viewModel.removeFlow with the flow's id itself.
 */
package net.dorlelio.simuflow.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.dorlelio.simuflow.model.flow.Flow
import net.dorlelio.simuflow.ui.components.JBButton
import net.dorlelio.simuflow.ui.components.JBButtonVariant
import net.dorlelio.simuflow.ui.components.JBDivider
import net.dorlelio.simuflow.ui.components.StatusBadge
import net.dorlelio.simuflow.ui.state.AppViewModel
import net.dorlelio.simuflow.ui.theme.JBColors

/** Lists viewModel.flows, each with Run, Edit and Delete; the header creates a new flow. */
@Composable
fun FlowListScreen(
    viewModel: AppViewModel,
    onNewFlow: () -> Unit,
    onEditFlow: (Flow) -> Unit,
    onRunFlow: (Flow) -> Unit,
) {
    Column(Modifier.fillMaxSize().background(JBColors.BG_PRIMARY)) {
        Row(
            Modifier.fillMaxWidth().background(JBColors.BG_SECONDARY).padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Flows", color = JBColors.TEXT_PRIMARY, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            JBButton("+ New Flow", onNewFlow)
        }
        JBDivider()

        // With no flows, the header still shows, since it was composed first, and a centred hint
        // fills the rest.
        if (viewModel.flows.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("No flows yet. Create one with + New Flow.", color = JBColors.TEXT_HINT, fontSize = 13.sp)
            }
            // Leaves the Column's content early, so the LazyColumn is not composed at all for an
            // empty list.
            return@Column
        }

        // LazyColumn composes only the cards in view; contentPadding pads inside the scrolling
        // area, so the first and last cards are not flush with its edges.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Keying by id keeps each card tied to its flow when others are deleted; ids must be
            // unique, since LazyColumn rejects duplicate keys.
            items(viewModel.flows, key = { it.id }) { flow ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(JBColors.BG_SECONDARY, RoundedCornerShape(6.dp))
                        .border(1.dp, JBColors.BORDER, RoundedCornerShape(6.dp))
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The text column takes the free width, pushing the badge and buttons to the
                    // right.
                    Column(Modifier.weight(1f)) {
                        Text(flow.name, color = JBColors.TEXT_PRIMARY, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                        // A null or blank description leaves only the name line.
                        if (!flow.description.isNullOrBlank()) {
                            Text(flow.description, color = JBColors.TEXT_SECONDARY, fontSize = 11.sp, maxLines = 1)
                        }
                    }
                    // Singular only for exactly one task, e.g. 1 task, 0 tasks, 3 tasks; the mode
                    // is printed by its toString, not in the capitalised form the editor's
                    // dropdown uses.
                    StatusBadge(
                        "${flow.tasks.size} task${if (flow.tasks.size == 1) "" else "s"} · ${flow.settings.executionMode}",
                        JBColors.TEXT_SECONDARY,
                    )
                    // Run and Edit pass the whole flow to the caller.
                    JBButton("▶  Run", { onRunFlow(flow) })
                    JBButton("Edit", { onEditFlow(flow) }, variant = JBButtonVariant.GHOST)
                    // Deletes at once through the view model, with no confirmation step.
                    JBButton("Delete", { viewModel.removeFlow(flow.id) }, variant = JBButtonVariant.DANGER)
                }
            }
        }
    }
}
