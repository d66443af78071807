/*
 * A form screen for one flow draft. The header holds a breadcrumb and the Cancel and Save buttons;
 * below it, a scrolling column holds the flow's fields and its numbered task list. Each field
 * reads from the DraftFlowState and writes back into it through its callback, and removing a task
 * edits the draft's list in place. Adding and editing tasks, saving and leaving are handed to the
 * caller's callbacks. The view model is read only to tell whether the draft's id is already among
 * the saved flows.
 */
package net.dorlelio.simuflow.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.dorlelio.simuflow.model.flow.FlowExecutionMode
import net.dorlelio.simuflow.model.task.Task
import net.dorlelio.simuflow.ui.components.JBButton
import net.dorlelio.simuflow.ui.components.JBButtonVariant
import net.dorlelio.simuflow.ui.components.JBCheckbox
import net.dorlelio.simuflow.ui.components.JBDivider
import net.dorlelio.simuflow.ui.components.JBDropdown
import net.dorlelio.simuflow.ui.components.JBTextField
import net.dorlelio.simuflow.ui.components.MethodBadge
import net.dorlelio.simuflow.ui.state.AppViewModel
import net.dorlelio.simuflow.ui.state.DraftFlowState
import net.dorlelio.simuflow.ui.theme.JBColors

/**
 * Edits a flow draft: its name, description and settings, and its task list. Fields write
 * straight into the draft; onSave builds it, onBack drops it.
 */
@Composable
fun FlowEditorScreen(
    flow: DraftFlowState,
    viewModel: AppViewModel,
    onSave: () -> Unit,
    onBack: () -> Unit,
    onNewTask: () -> Unit,
    onEditTask: (Task) -> Unit,
) {
    // True when no saved flow has the draft's id; the list is scanned again on each recomposition,
    // and the result only picks the title fallback.
    val isNew = viewModel.flows.none { it.id == flow.id }

    Column(Modifier.fillMaxSize().background(JBColors.BG_PRIMARY)) {
        Row(
            Modifier.fillMaxWidth().background(JBColors.BG_SECONDARY).padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                JBButton("← Flows", onBack, variant = JBButtonVariant.GHOST)
                Text("/", color = JBColors.TEXT_DISABLED, fontSize = 13.sp)
                // A blank name shows New Flow for a draft not yet saved and Flow for an existing
                // one, e.g. a saved flow whose name was cleared.
                Text(
                    flow.name.ifBlank { if (isNew) "New Flow" else "Flow" },
                    color = JBColors.TEXT_PRIMARY,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Cancel and the breadcrumb button both call onBack, so they leave the screen the
                // same way.
                JBButton("Cancel", onBack, variant = JBButtonVariant.GHOST)
                JBButton("Save Flow", onSave)
            }
        }
        JBDivider()

        // verticalScroll comes before padding, so the 20dp padding scrolls with the content
        // instead of staying fixed.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                JBTextField(flow.name, { flow.name = it }, Modifier.weight(1f), label = "Flow name", placeholder = "e.g. User API Flow")
                JBTextField(flow.description, { flow.description = it }, Modifier.weight(1f), label = "Description", placeholder = "Optional")
            }
            // Bottom alignment keeps the two labelled fields level; three weight-1 slots, with the
            // Spacer as the third, make each field a third of the width, narrower than the halves
            // in the row above.
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Bottom) {
                // The options are every FlowExecutionMode constant; labelOf lowercases the name
                // and capitalises its first letter, e.g. FOO_BAR becomes Foo_bar.
                JBDropdown(
                    selected = flow.executionMode,
                    options = FlowExecutionMode.entries,
                    onSelected = { flow.executionMode = it },
                    modifier = Modifier.weight(1f),
                    label = "Execution mode",
                    labelOf = { it.name.lowercase().replaceFirstChar { c -> c.uppercase() } },
                )
                // The delay is kept as the typed text; nothing here parses or checks it, so the
                // field accepts any characters.
                JBTextField(flow.startDelayMs, { flow.startDelayMs = it }, Modifier.weight(1f), label = "Start delay (ms)", placeholder = "0")
                Spacer(Modifier.weight(1f))
            }
            // The checkbox is shown in every execution mode; only its label says that it applies
            // to sequential runs.
            JBCheckbox(flow.stopOnTaskFailure, { flow.stopOnTaskFailure = it }, "Stop the flow when a task fails (sequential only)")

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The heading counts the tasks currently in the draft.
                Text("Tasks (${flow.tasks.size})", color = JBColors.TEXT_PRIMARY, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                JBButton("+ Add Task", onNewTask)
            }
            JBDivider()

            if (flow.tasks.isEmpty()) {
                Text("No tasks yet.", color = JBColors.TEXT_HINT, fontSize = 12.sp)
            }
            // Rows are numbered from 1 by position, e.g. the first task shows 1; the same index is
            // what Remove uses.
            flow.tasks.forEachIndexed { index, task ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(JBColors.BG_SECONDARY, RoundedCornerShape(6.dp))
                        .border(1.dp, JBColors.BORDER, RoundedCornerShape(6.dp))
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("${index + 1}", color = JBColors.TEXT_DISABLED, fontSize = 12.sp)
                    // A task without a request shows no method badge and an empty URL line.
                    task.request?.let { MethodBadge(it.method) }
                    Column(Modifier.weight(1f)) {
                        Text(task.name, color = JBColors.TEXT_PRIMARY, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                        Text(task.request?.url ?: "", color = JBColors.TEXT_SECONDARY, fontSize = 11.sp, maxLines = 1)
                    }
                    // Shows the task's run count from its settings, e.g. × 5 for a count of 5.
                    Text("× ${task.settings.count}", color = JBColors.TEXT_SECONDARY, fontSize = 12.sp)
                    // The caller receives the task object itself, not its position.
                    JBButton("Edit", { onEditTask(task) }, variant = JBButtonVariant.GHOST)
                    // Removes by position straight from the draft's list; nothing here writes to
                    // the view model.
                    JBButton("Remove", { flow.tasks.removeAt(index) }, variant = JBButtonVariant.DANGER)
                }
            }
        }
    }
}
