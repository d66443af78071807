package net.dorlelio.simuflow.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.dorlelio.simuflow.model.flow.Flow
import net.dorlelio.simuflow.ui.components.JBButton
import net.dorlelio.simuflow.ui.components.JBButtonVariant
import net.dorlelio.simuflow.ui.components.JBDivider
import net.dorlelio.simuflow.ui.components.StatusBadge
import net.dorlelio.simuflow.ui.state.AppViewModel
import net.dorlelio.simuflow.ui.theme.JBColors

@Composable
fun RunScreen(flow: Flow, viewModel: AppViewModel, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()

    // Starts with one empty snapshot per task, so every card shows Waiting before the first poll.
    val snapshots = remember {
        mutableStateOf(flow.tasks.map { TaskSnapshot(it, null, null, false) })
    }

    // Keyed on flow.id. A different flow starts a new run and polling, and leaving the screen
    // cancels this coroutine.
    LaunchedEffect(flow.id) {
        viewModel.startRun(flow, scope)
        // Short pause before the first isRunning() check. If the run does not yet report as
        // running here, the loop is skipped and only the final snapshot is taken.
        delay(50)
        // Polls every 100 ms and replaces the whole list, which is what triggers recomposition.
        while (viewModel.isRunning()) {
            snapshots.value = flow.tasks.map { task ->
                val exec = viewModel.getExecution(task.id)
                TaskSnapshot(task, exec, exec?.result, exec?.isRunning ?: false)
            }
            delay(100)
        }
        // Final snapshot
        snapshots.value = flow.tasks.map { task ->
            val exec = viewModel.getExecution(task.id)
            // isRunning is forced to false so that, once polling ends, every task with a result
            // counts as completed.
            TaskSnapshot(task, exec, exec?.result, false)
        }
    }

    // Tasks without a result add 0. Example: results of 10 and 5 runs plus one waiting task give
    // 15.
    val totalRequests = snapshots.value.sumOf { it.result?.totalRuns ?: 0L }
    val totalSuccess  = snapshots.value.sumOf { it.result?.successCount ?: 0L }
    val totalFail     = snapshots.value.sumOf { it.result?.failureCount ?: 0L }
    // A task counts as completed only when it is idle and has a result. A task that never produced
    // a result keeps allComplete false, so the header shows Idle and no Re-run button.
    val completedTasks = snapshots.value.count { !it.isRunning && it.result != null }
    val allComplete = !viewModel.isRunning() && completedTasks == flow.tasks.size

    Column(modifier = Modifier.fillMaxSize().background(JBColors.BG_PRIMARY)) {

        // Header
        Row(
            modifier = Modifier.fillMaxWidth().background(JBColors.BG_SECONDARY)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Row(Modifier, Arrangement.spacedBy(10.dp), Alignment.CenterVertically) {
                JBButton("← Back", onBack, variant = JBButtonVariant.GHOST)
                Text(flow.name, color = JBColors.TEXT_PRIMARY, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                if (viewModel.isRunning()) {
                    StatusBadge("Running", JBColors.WARNING)
                } else if (allComplete) {
                    val color = if (totalFail > 0) JBColors.ERROR else JBColors.SUCCESS
                    StatusBadge(if (totalFail > 0) "Completed with errors" else "Completed", color)
                } else {
                    StatusBadge("Idle", JBColors.TEXT_SECONDARY)
                }
            }
            Row(Modifier, Arrangement.spacedBy(8.dp), Alignment.Top) {
                if (viewModel.isRunning()) {
                    JBButton("■  Stop", { viewModel.stopRun(flow) }, variant = JBButtonVariant.DANGER)
                } else if (allComplete) {
                    JBButton("▶  Re-run", {
                        // The list is reset first so cards show Waiting instead of the previous
                        // run's results. The polling then repeats the LaunchedEffect loop. It is
                        // needed because flow.id has not changed, so that effect will not restart.
                        snapshots.value = flow.tasks.map { TaskSnapshot(it, null, null, false) }
                        // Launched in the composition's scope, so polling is cancelled when this
                        // screen leaves composition.
                        scope.launch {
                            viewModel.startRun(flow, scope)
                            delay(50)
                            while (viewModel.isRunning()) {
                                snapshots.value = flow.tasks.map { task ->
                                    val exec = viewModel.getExecution(task.id)
                                    TaskSnapshot(task, exec, exec?.result, exec?.isRunning ?: false)
                                }
                                delay(100)
                            }
                            snapshots.value = flow.tasks.map { task ->
                                val exec = viewModel.getExecution(task.id)
                                TaskSnapshot(task, exec, exec?.result, false)
                            }
                        }
                    })
                }
            }
        }
        JBDivider()

        // Summary stats bar
        Row(
            modifier = Modifier.fillMaxWidth().background(JBColors.BG_SECONDARY)
                .padding(horizontal = 20.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(28.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            SummaryStat("Tasks",    "${completedTasks} / ${flow.tasks.size}")
            SummaryStat("Requests", "$totalRequests")
            SummaryStat("Success",  "$totalSuccess", JBColors.SUCCESS)
            SummaryStat("Failed",   "$totalFail",    if (totalFail > 0) JBColors.ERROR else JBColors.TEXT_SECONDARY)
            if (viewModel.isRunning()) {
                Spacer(Modifier.weight(1f))
                LinearProgressIndicator(
                    modifier = Modifier.width(160.dp).height(4.dp).clip(RoundedCornerShape(2.dp)),
                    color = JBColors.ACCENT, trackColor = JBColors.BG_HOVER
                )
            }
        }
        JBDivider()

        // Task cards
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            items(snapshots.value) { snap ->
                val taskResult = snap.result
                val title = buildString {
                    append(snap.task.name)
                    if (taskResult != null) {
                        val n = taskResult.totalRuns
                        append(" — ")
                        // Only the plural form carries the method. n = 1 gives "Name — 1 request",
                        // and n = 5 gives "Name — 5 requests [method]".
                        append(if (n == 1L) "$n request" else "$n requests [${taskResult.method}]")
                    }
                }
                // Order matters. Running wins over everything, and a stopped run shows Stopped
                // whatever its counts. failureCount is tested before successCount, so a result
                // with zero runs shows Done, not All failed.
                val badgeText = when {
                    snap.isRunning -> "▶ Running"
                    taskResult == null -> "⏳ Waiting"
                    taskResult.wasStopped -> "⏹ Stopped"
                    taskResult.failureCount == 0L -> "✓ Done"
                    taskResult.successCount == 0L -> "✗ All failed"
                    else -> "⚠ Partial"
                }
                // Must keep the same branch order as badgeText so the colour matches the label.
                val badgeColor = when {
                    snap.isRunning -> JBColors.WARNING
                    taskResult == null -> JBColors.TEXT_HINT
                    taskResult.wasStopped -> JBColors.TEXT_SECONDARY
                    taskResult.failureCount == 0L -> JBColors.SUCCESS
                    taskResult.successCount == 0L -> JBColors.ERROR
                    else -> JBColors.WARNING
                }

                // Expansion is stored only on the task copy inside the snapshot list. While a run
                // is polling, each pass rebuilds from flow.tasks, so a toggle is overwritten
                // within about 100 ms. After the final snapshot it holds until the next run resets
                // the list.
                TaskResultCard(title = title,
                    expanded = snap.task.showResult,
                    onExpandedChange = { expanded ->
                        snapshots.value = snapshots.value.map { s ->
                            if (s.task.id == snap.task.id) s.copy(task = s.task.copy(showResult = expanded))
                            else s
                        }
                    },
                    statusBadge = {
                        StatusBadge(badgeText, badgeColor)
                    }) {

                    if (snap.isRunning) {
                        Text("Executing...", color = JBColors.TEXT_SECONDARY, fontSize = 12.sp)
                    } else if (taskResult == null) {
                        Text("Waiting...", color = JBColors.TEXT_HINT, fontSize = 12.sp)
                    } else {
                        // Result stat cards
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            ResultStatCard("Total", taskResult.totalRuns.toString(), modifier = Modifier.weight(1f))
                            ResultStatCard("Success", taskResult.successCount.toString(), modifier = Modifier.weight(1f))
                            ResultStatCard(
                                "Failed", taskResult.failureCount.toString(),
                                color = if (taskResult.failureCount > 0) JBColors.ERROR else JBColors.TEXT_SECONDARY,
                                modifier = Modifier.weight(1f)
                            )
                        }/* Side info - only show if showResult is true */
                        // The error and last-response details appear only when the card is
                        // expanded. The stat row shows whenever a result exists.
                        if (snap.task.showResult) {
                            Spacer(Modifier.height(8.dp))
                            JBDivider(Modifier.padding(vertical = 8.dp))
                            if (taskResult.errorSummary != null) {
                                Row(verticalAlignment = Alignment.Top) {
                                    Text("Error: ", color = JBColors.TEXT_HINT, fontSize = 11.sp)
                                    Text(taskResult.errorSummary!!, color = JBColors.ERROR, fontSize = 11.sp)
                                }
                            }
                            taskResult.lastResponseDetails?.let { lastDetails ->
                                Text(
                                    "Last Response Detail:",
                                    color = JBColors.TEXT_HINT,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Medium
                                )
                                Text(
                                    text = lastDetails,
                                    color = JBColors.TEXT_PRIMARY,
                                    fontSize = 11.sp,
                                    fontFamily = FontFamily.Monospace,
                                    modifier = Modifier.padding(top = 4.dp).fillMaxWidth()
                                        .background(JBColors.BG_SECONDARY, RoundedCornerShape(4.dp))
                                        .padding(8.dp)
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
