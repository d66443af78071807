package net.dorlelio.simuflow.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import net.dorlelio.simuflow.model.flow.Flow
import net.dorlelio.simuflow.ui.state.AppViewModel

// Resets the snapshots to one fresh entry per task of the flow, then starts the run.
private fun startFlowRun(
    flow: Flow,
    viewModel: AppViewModel,
    scope: CoroutineScope,
    snapshots: MutableState<List<TaskSnapshot>>,
) {
    // A new list is assigned rather than edited in place, so the state change is observed and
    // every task's row is reset.
    snapshots.value = flow.tasks.map { TaskSnapshot(it, null, null, false) }
    viewModel.startRun(flow, scope)
}

// ---------------------------------------------------------------------------
// Layouts
// ---------------------------------------------------------------------------

private fun LazyListScope.addRunItems(
    snapshots: MutableState<List<TaskSnapshot>>,
) {
    val snapshotList = snapshots.value
    // Keying by task id ties each card to its task across list changes. Compose requires these
    // keys to be unique, so two tasks sharing an id would fail at layout.
    items(
        snapshotList,
        key = { it.task.id },
    ) { snap -> TaskResultCard(snap) }
}

@Composable
private fun StatChip(text: String, color: Color) {
    Text(
        text = text,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        color = color,
    )
}
