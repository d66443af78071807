/*
 * Runs a flow and shows its progress live. The flow is started through the view model, and each
 * task's execution is polled every 100 ms into a list of per-task snapshots. That one list drives
 * the header status, the summary totals and one expandable card per task. The snapshots are held
 * in a state that never compares equal, so each poll redraws. Re-run clears the list and repeats
 * the same start-then-poll sequence. Each card can expand into a run table whose rows open to show
 * headers, body or error.
 */
package net.dorlelio.simuflow.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.dorlelio.simuflow.model.flow.Flow
import net.dorlelio.simuflow.model.task.Task
import net.dorlelio.simuflow.model.task.TaskRun
import net.dorlelio.simuflow.ui.components.JBButton
import net.dorlelio.simuflow.ui.components.JBButtonVariant
import net.dorlelio.simuflow.ui.components.JBDivider
import net.dorlelio.simuflow.ui.components.MethodBadge
import net.dorlelio.simuflow.ui.components.StatusBadge
import net.dorlelio.simuflow.ui.state.AppViewModel
import net.dorlelio.simuflow.ui.theme.JBColors

/**
 * The Stop button is the only place this screen calls stopRun. onBack is handed to the Back button
 * unchanged.
 */
@Composable
fun RunScreen(flow: Flow, viewModel: AppViewModel, onBack: () -> Unit) {
    // Tied to this screen's composition, so the Re-run polling loop launched in it is cancelled
    // once the screen leaves composition. startRun also receives this scope.
    val scope = rememberCoroutineScope()

    // Starts with one empty snapshot per task, so every card shows Waiting before the first poll.
    // Never equal: a poll holds the same TaskResult objects, which the engine updates in place, so
    // an equality check would drop every poll and the counts would not move during a run.
    val snapshots = remember {
        mutableStateOf(flow.tasks.map { TaskSnapshot(it, null, null, false) }, neverEqualPolicy())
    }

    // Keyed on flow.id, so the run starts once for the flow shown rather than on every
    // recomposition. A different flow id cancels this loop and starts a new run.
    LaunchedEffect(flow.id) {
        viewModel.startRun(flow, scope)
        // The loop below only runs while isRunning is true. If the flag is still false after this
        // pause, no live snapshot is taken and only the final one below is set.
        delay(50)
        while (viewModel.isRunning) {
            // Each poll builds a fresh list in flow task order. A task with no execution yet gets
            // a null execution and result, so its card keeps showing Waiting.
            snapshots.value = flow.tasks.map { task ->
                val exec = viewModel.getExecution(task.id)
                TaskSnapshot(task, exec, exec?.result, exec?.isRunning ?: false)
            }
            // With 100 ms between polls, the cards refresh at most about ten times per second,
            // plus the time to build each list.
            delay(100)
        }
        // Final snapshot
        snapshots.value = flow.tasks.map { task ->
            val exec = viewModel.getExecution(task.id)
            // isRunning is forced to false here, so no card stays on Running once the view model
            // reports the run over, whatever an execution still says.
            TaskSnapshot(task, exec, exec?.result, false)
        }
    }

    // A task without a result adds 0 to each total. For example, results of 3 and 5 runs plus one
    // waiting task give 8 requests.
    val totalRequests = snapshots.value.sumOf { it.result?.totalRuns ?: 0L }
    val totalSuccess  = snapshots.value.sumOf { it.result?.successCount ?: 0L }
    val totalFail     = snapshots.value.sumOf { it.result?.failureCount ?: 0L }
    // A task counts as completed only once it has a result and is not running. Waiting and running
    // tasks are left out.
    val completedTasks = snapshots.value.count { !it.isRunning && it.result != null }
    // Needs both the run to be over and every task to have a result. If a task never produced a
    // result, this stays false: the header then shows Idle and offers neither Stop nor Re-run.
    val allComplete = !viewModel.isRunning && completedTasks == flow.tasks.size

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
                // Running wins over everything. After that comes the completed state, and only
                // then Idle.
                if (viewModel.isRunning) {
                    StatusBadge("Running", JBColors.WARNING)
                } else if (allComplete) {
                    // The color and label depend on the failure total across all tasks. For
                    // example, 10 successes and 1 failure give "Completed with errors" in the
                    // error color.
                    val color = if (totalFail > 0) JBColors.ERROR else JBColors.SUCCESS
                    StatusBadge(if (totalFail > 0) "Completed with errors" else "Completed", color)
                } else {
                    StatusBadge("Idle", JBColors.TEXT_SECONDARY)
                }
            }
            // Shows Stop while running, Re-run once every task has a result, and no button in
            // between.
            Row(Modifier, Arrangement.spacedBy(8.dp), Alignment.Top) {
                if (viewModel.isRunning) {
                    JBButton("■  Stop", { viewModel.stopRun(flow) }, variant = JBButtonVariant.DANGER)
                } else if (allComplete) {
                    // Clears every card back to Waiting first. It then repeats the start, pause
                    // and poll sequence of the LaunchedEffect above, so any change to that polling
                    // must be made in both places.
                    JBButton("▶  Re-run", {
                        snapshots.value = flow.tasks.map { TaskSnapshot(it, null, null, false) }
                        // Launched because the click handler is not a coroutine, and the loop
                        // needs delay between polls.
                        scope.launch {
                            viewModel.startRun(flow, scope)
                            delay(50)
                            while (viewModel.isRunning) {
                                snapshots.value = flow.tasks.map { task ->
                                    val exec = viewModel.getExecution(task.id)
                                    TaskSnapshot(task, exec, exec?.result, exec?.isRunning ?: false)
                                }
                                delay(100)
                            }
                            // Same final snapshot as after the first run, with isRunning forced to
                            // false for every task.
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
            // For example, two of three tasks holding a result show "2 / 3".
            SummaryStat("Tasks",    "${completedTasks} / ${flow.tasks.size}")
            SummaryStat("Requests", "$totalRequests")
            SummaryStat("Success",  "$totalSuccess", JBColors.SUCCESS)
            // The failed total stays grey at zero and turns red once any task has a failure.
            SummaryStat("Failed",   "$totalFail",    if (totalFail > 0) JBColors.ERROR else JBColors.TEXT_SECONDARY)
            // The indicator has no progress value, so it only signals activity. The weighted
            // Spacer pushes it to the right end of the bar.
            if (viewModel.isRunning) {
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
            // One card per snapshot, in flow task order. No key is given, so cards are matched by
            // position between polls.
            items(snapshots.value) { snap ->
                val taskResult = snap.result
                val title = buildString {
                    append(snap.task.name)
                    if (taskResult != null) {
                        val n = taskResult.totalRuns
                        append(" — ")
                        // n = 1 gives "Name — 1 request [method]", and n = 5 gives
                        // "Name — 5 requests [method]".
                        append(if (n == 1L) "$n request" else "$n requests")
                        append(" [${taskResult.method}]")
                    }
                }
                // The checks run in order. A running task shows Running before anything else, and
                // a stopped task shows Stopped even if it had failures. Zero failures is tested
                // before zero successes, so a result with no runs at all shows Done.
                val badgeText = when {
                    snap.isRunning -> "▶ Running"
                    taskResult == null -> "⏳ Waiting"
                    taskResult.wasStopped -> "⏹ Stopped"
                    taskResult.failureCount == 0L -> "✓ Done"
                    taskResult.successCount == 0L -> "✗ All failed"
                    else -> "⚠ Partial"
                }
                // The colors follow the same order of checks as badgeText, so the two lists must
                // be changed together.
                val badgeColor = when {
                    snap.isRunning -> JBColors.WARNING
                    taskResult == null -> JBColors.TEXT_HINT
                    taskResult.wasStopped -> JBColors.TEXT_SECONDARY
                    taskResult.failureCount == 0L -> JBColors.SUCCESS
                    taskResult.successCount == 0L -> JBColors.ERROR
                    else -> JBColors.WARNING
                }

                // The expanded flag comes from the task's showResult inside the snapshot, and the
                // card holds no state of its own. Toggling replaces only the snapshot whose task
                // id matches, giving it a copied task with the new showResult.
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

                    // The stat row needs a result, so running and waiting cards show only a single
                    // line of text.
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
                            // Each of the three stat cards is weighted 1, so they share the row
                            // width equally.
                            ResultStatCard("Total", taskResult.totalRuns.toString(), modifier = Modifier.weight(1f))
                            ResultStatCard("Success", taskResult.successCount.toString(), modifier = Modifier.weight(1f))
                            ResultStatCard(
                                "Failed", taskResult.failureCount.toString(),
                                color = if (taskResult.failureCount > 0) JBColors.ERROR else JBColors.TEXT_SECONDARY,
                                modifier = Modifier.weight(1f)
                            )
                        }/* Side info - only show if showResult is true */
                        // The error, the last-response details and the run table appear only
                        // when the card is expanded. The stat row shows whenever a result exists.
                        if (snap.task.showResult) {
                            Spacer(Modifier.height(8.dp))
                            JBDivider(Modifier.padding(vertical = 8.dp))
                            // The !! below relies on this null check of errorSummary.
                            if (taskResult.errorSummary != null) {
                                Row(verticalAlignment = Alignment.Top) {
                                    Text("Error: ", color = JBColors.TEXT_HINT, fontSize = 11.sp)
                                    Text(taskResult.errorSummary!!, color = JBColors.ERROR, fontSize = 11.sp)
                                }
                            }
                            // The last response text is shown whole in monospace on a tinted
                            // full-width box, with no line limit.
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
                            // Skipped when there are no runs, so an expanded card with zero runs
                            // shows no empty table header.
                            if (taskResult.runs.isNotEmpty()) {
                                Spacer(Modifier.height(8.dp))
                                RunTable(taskResult.runs)
                            }
                        }
                    }
                }
            }
        }
    }
}

// Stacks a dim label above a bold value in a column.
@Composable
private fun SummaryStat(
    label: String,
    value: String,
    color: Color = JBColors.TEXT_PRIMARY,
) {
    // Label over value, left aligned. The value takes the caller's color, so only the Failed stat
    // can turn red.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(label, color = JBColors.TEXT_SECONDARY, fontSize = 11.sp)
        Text(value, color = color, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

// Card that lists one task's latest result, with its status line, stat chips, expand toggle
// and the table of runs.
@Composable
private fun TaskResultCard(snap: TaskSnapshot) {
    // Expanded state lives in this card, remembered across recompositions and starting collapsed.
    // The header toggles it only when a result exists.
    var expanded by remember { mutableStateOf(false) }
    val result = snap.result

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(JBColors.BG_SECONDARY)
            .border(1.dp, JBColors.BORDER, RoundedCornerShape(6.dp))
    ) {
        // header row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = result != null) { expanded = !expanded }
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Status dot
            val dotColor = when {
                // Running takes precedence. After it comes a missing result in the disabled color,
                // then any failure in red; otherwise the dot is green.
                snap.isRunning -> JBColors.WARNING
                result == null -> JBColors.TEXT_DISABLED
                result.failureCount > 0 -> JBColors.ERROR
                else -> JBColors.SUCCESS
            }
            Box(Modifier.size(8.dp).clip(RoundedCornerShape(4.dp)).background(dotColor))
            Spacer(Modifier.width(10.dp))

            // The method badge and the URL line appear only when the task has a request. The
            // Spacer keeps the same gap either way.
            snap.task.request?.let { MethodBadge(it.method) }
            Spacer(Modifier.width(8.dp))

            Column(Modifier.weight(1f)) {
                Text(snap.task.name, color = JBColors.TEXT_PRIMARY, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                snap.task.request?.let {
                    Text(it.url, color = JBColors.TEXT_SECONDARY, fontSize = 11.sp, maxLines = 1)
                }
            }

            if (snap.isRunning) {
                Text("Running…", color = JBColors.WARNING, fontSize = 12.sp)
            } else if (result != null) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    StatChip("${result.successCount} ok", JBColors.SUCCESS)
                    StatChip("${result.failureCount} fail",
                        if (result.failureCount > 0) JBColors.ERROR else JBColors.TEXT_DISABLED)
                    StatChip("avg ${result.avgDurationMs}ms", JBColors.TEXT_SECONDARY)
                    // The arrow shows only beside a result, because only then is the header
                    // clickable.
                    Text(if (expanded) "▲" else "▼", color = JBColors.TEXT_SECONDARY, fontSize = 11.sp)
                }
            } else {
                Text("Waiting…", color = JBColors.TEXT_DISABLED, fontSize = 12.sp)
            }
        }

        // expanded run table
        if (expanded && result != null && result.runs.isNotEmpty()) {
            // The table appears only when expanded, a result exists and it has at least one run.
            JBDivider()
            RunTable(result.runs)
        }
    }
}

// The table of a task's runs: a header row, then one RunRow per run.
@Composable
private fun RunTable(runs: List<TaskRun>) {
    // The header widths of 32, 70, 50 and 80 dp match the fixed widths in RunRow, so the columns
    // line up. Error takes whatever width is left.
    Column(
        modifier = Modifier.fillMaxWidth().background(JBColors.BG_PRIMARY).padding(horizontal = 14.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // header
        Row(modifier = Modifier.padding(bottom = 4.dp)) {
            Text("#", Modifier.width(32.dp), color = JBColors.TEXT_SECONDARY, fontSize = 11.sp)
            Text("Status", Modifier.width(70.dp), color = JBColors.TEXT_SECONDARY, fontSize = 11.sp)
            Text("Code", Modifier.width(50.dp), color = JBColors.TEXT_SECONDARY, fontSize = 11.sp)
            Text("Duration", Modifier.width(80.dp), color = JBColors.TEXT_SECONDARY, fontSize = 11.sp)
            Text("Error", color = JBColors.TEXT_SECONDARY, fontSize = 11.sp)
        }
        JBDivider()
        // Rows are numbered from 1, so the first run shows "1".
        runs.forEachIndexed { i, run -> RunRow(i + 1, run) }
    }
}

// Draws one run in a list with its index, status, code, duration and error; when expanded,
// it also shows the response headers, the body, or the error.
@Composable
private fun RunRow(index: Int, run: TaskRun) {
    // Each row keeps its own flag, remembered at its place in the list and starting collapsed.
    val expanded = remember { mutableStateOf(false) }
    val resp = run.response
    val body = resp?.body
    val headers = resp?.headers
    // A blank body or an empty header map counts as absent, the same as null.
    val hasBody = !body.isNullOrBlank()
    val hasHeaders = !headers.isNullOrEmpty()
    val hasError = !run.errorMessage.isNullOrBlank()
    // Only rows with something to show get a click handler and an arrow.
    val hasDetails = hasBody || hasHeaders || hasError

    Column(modifier = Modifier.fillMaxWidth()) {
        // Header row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (hasDetails) Modifier.clickable { expanded.value = !expanded.value }
                    else Modifier
                )
                .padding(vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("$index", fontSize = 12.sp, color = JBColors.TEXT_DISABLED, modifier = Modifier.width(32.dp))
            if (run.isSuccess) {
                Text("✓ ok", fontSize = 12.sp, color = JBColors.SUCCESS, modifier = Modifier.width(70.dp))
            } else {
                Text("✗ fail", fontSize = 12.sp, color = JBColors.ERROR, modifier = Modifier.width(70.dp))
            }
            // Shows the status code, or a dash when the run has no response.
            Text("${run.response?.statusCode ?: "—"}", fontSize = 12.sp, color = JBColors.TEXT_PRIMARY, fontFamily = FontFamily.Monospace, modifier = Modifier.width(50.dp))
            Text("${run.durationMs}ms", fontSize = 12.sp, color = JBColors.TEXT_SECONDARY, modifier = Modifier.width(80.dp))
            // The error is cut to one line and takes the remaining width. Otherwise the Spacer
            // takes that width, so the arrow stays at the right end either way.
            if (hasError) {
                Text(run.errorMessage!!, fontSize = 11.sp, color = JBColors.ERROR, maxLines = 1, modifier = Modifier.weight(1f))
            } else {
                Spacer(Modifier.weight(1f))
            }
            if (hasDetails) {
                Text(
                    text = if (expanded.value) "▲" else "▼",
                    fontSize = 10.sp,
                    color = JBColors.TEXT_SECONDARY,
                )
            }
        }

        // Expanded details: headers, body or error
        if (expanded.value) {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 32.dp, bottom = 6.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(JBColors.BG_SECONDARY)
                    .border(1.dp, JBColors.BORDER, RoundedCornerShape(4.dp))
                    .padding(10.dp),
            ) {
                if (hasHeaders) {
                    Text("Headers", fontSize = 11.sp, color = JBColors.TEXT_SECONDARY, fontWeight = FontWeight.SemiBold)
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // The !! relies on hasHeaders, which is true only for a non-null,
                        // non-empty map. A null header value prints as an empty string.
                        headers!!.forEach { header ->
                            Row(verticalAlignment = Alignment.Top) {
                                Text("${header.key}: ", fontSize = 11.sp, color = JBColors.TEXT_SECONDARY, fontFamily = FontFamily.Monospace)
                                Text(header.value ?: "", fontSize = 11.sp, color = JBColors.TEXT_PRIMARY, fontFamily = FontFamily.Monospace)
                            }
                        }
                    }
                }
                // The divider is drawn only when headers sit above the body.
                if (hasBody) {
                    if (hasHeaders) JBDivider()
                    Text("Body", fontSize = 11.sp, color = JBColors.TEXT_SECONDARY, fontWeight = FontWeight.SemiBold)
                    // Horizontal scroll with softWrap off keeps each body line unbroken, however
                    // long.
                    val scroll = rememberScrollState()
                    Box(modifier = Modifier.fillMaxWidth().horizontalScroll(scroll)) {
                        Text(body!!, fontSize = 11.sp, color = JBColors.TEXT_PRIMARY, fontFamily = FontFamily.Monospace, softWrap = false)
                    }
                }
                // The full error appears here only when there is no body. A run with both a body
                // and an error shows its error only in the one-line row above.
                if (!hasBody && hasError) {
                    Text("Error", fontSize = 11.sp, color = JBColors.TEXT_SECONDARY, fontWeight = FontWeight.SemiBold)
                    Text(run.errorMessage!!, fontSize = 11.sp, color = JBColors.ERROR, fontFamily = FontFamily.Monospace)
                }
            }
        }
    }
}

// Resets the snapshots to one fresh entry per task of the flow, then starts the run.
private fun startFlowRun(
    flow: Flow,
    viewModel: AppViewModel,
    scope: CoroutineScope,
    snapshots: MutableState<List<TaskSnapshot>>,
) {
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
    items(
        snapshotList,
        key = { it.task.id },
    ) { snap -> TaskResultCard(snap) }
}

/**
 * A single colored label in the card's stat row, such as "3 ok".
 */
@Composable
private fun StatChip(text: String, color: Color) {
    Text(
        text = text,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        color = color,
    )
}

/**
 * A card whose header row shows the title and the status badge and toggles expanded; content is
 * always drawn below it, and reads expanded itself to show more.
 */
@Composable
private fun TaskResultCard(
    title: String,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    statusBadge: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    // Clipped and bordered with the same 6 dp corners, so the background does not show past the
    // border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(JBColors.BG_SECONDARY)
            .border(1.dp, JBColors.BORDER, RoundedCornerShape(6.dp))
    ) {
        // The whole header row is clickable and passes the opposite of the current expanded value.
        // The caller decides whether to apply it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onExpandedChange(!expanded) }
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(title, color = JBColors.TEXT_PRIMARY, fontSize = 13.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
            statusBadge()
            Text(if (expanded) "▲" else "▼", color = JBColors.TEXT_SECONDARY, fontSize = 11.sp)
        }
        // The divider and content are always drawn. Content reads the expanded state itself to
        // decide how much to show.
        JBDivider()
        Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp)) {
            content()
        }
    }
}

// A label above a large value, in a bordered box.
@Composable
private fun ResultStatCard(
    label: String,
    value: String,
    color: Color = JBColors.TEXT_PRIMARY,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first in the chain, so a weight it carries sizes the box before
    // the background, border and padding are applied.
    Column(
        modifier
            .background(JBColors.BG_PRIMARY, RoundedCornerShape(4.dp))
            .border(1.dp, JBColors.BORDER, RoundedCornerShape(4.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        Text(label, color = JBColors.TEXT_SECONDARY, fontSize = 11.sp)
        Text(value, color = color, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    }
}

// Task is a Java value class, so this gives it the named copy that the cards use.
private fun Task.copy(showResult: Boolean): Task = toBuilder().showResult(showResult).build()
