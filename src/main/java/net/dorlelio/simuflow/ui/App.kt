/*
 * Hosts the app window: a custom title bar and divider sit above whichever screen the `screen`
 * state selects. One `AppViewModel` is shared by all four screens. Navigation callbacks first
 * prepare drafts in the view model, then switch `screen`. The editor screens read those drafts
 * back, so they depend on that order of calls.
 */
package net.dorlelio.simuflow.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.WindowState
import net.dorlelio.simuflow.model.flow.Flow
import net.dorlelio.simuflow.model.task.Task
import net.dorlelio.simuflow.ui.components.JBDivider
import net.dorlelio.simuflow.ui.components.WindowTitleBar
import net.dorlelio.simuflow.ui.screens.FlowEditorScreen
import net.dorlelio.simuflow.ui.screens.FlowListScreen
import net.dorlelio.simuflow.ui.screens.RunScreen
import net.dorlelio.simuflow.ui.screens.TaskEditorScreen
import net.dorlelio.simuflow.ui.state.AppViewModel
import net.dorlelio.simuflow.ui.theme.JBColors
import net.dorlelio.simuflow.ui.theme.JBTheme

@Composable
fun App(
    windowState: WindowState,
    onMinimize: () -> Unit,
    onCloseRequest: () -> Unit,
) {
    // `remember` keeps one view model across recompositions, so drafts and flows survive screen
    // switches while `App` stays in composition.
    val viewModel = remember { AppViewModel() }
    var screen by remember { mutableStateOf<Screen>(Screen.FlowList) }

    JBTheme {
        Surface(modifier = Modifier.fillMaxSize().background(JBColors.BG_PRIMARY)) {
            Column(modifier = Modifier.fillMaxSize()) {
                WindowTitleBar(
                    title = "SimuFlow",
                    windowState = windowState,
                    onMinimize = onMinimize,
                    onCloseRequest = onCloseRequest,
                )
                JBDivider()

                // Binding `screen` to `s` gives a stable value that can be smart-cast, which the
                // `Run` branch needs to read `s.flow`.
                when (val s = screen) {
                    is Screen.FlowList -> {
                        // The draft is opened before `screen` changes, so the editor branch finds
                        // `draftFlow` set; if `screen` changed first, that branch would return
                        // early and show nothing.
                        val onNewFlow = remember(viewModel) { { viewModel.openNewFlow(); screen = Screen.FlowEditor } }
                        val onEditFlow = remember(viewModel) { { flow: Flow -> viewModel.openEditFlow(flow); screen = Screen.FlowEditor } }
                        // Running touches no draft; the chosen flow travels inside the
                        // `Screen.Run` value itself.
                        val onRunFlow = remember { { flow: Flow -> screen = Screen.Run(flow) } }
                        FlowListScreen(
                            viewModel = viewModel,
                            onNewFlow = onNewFlow,
                            onEditFlow = onEditFlow,
                            onRunFlow = onRunFlow,
                        )
                    }
                    is Screen.FlowEditor -> {
                        // With no draft flow, the `Surface` content returns early: the title bar
                        // and divider stay, the area below is empty, and `screen` is left
                        // unchanged.
                        val draft = viewModel.draftFlow ?: return@Surface
                        // Keyed on `draft` so a newly opened draft gets a callback that captures
                        // it; `build()` runs at save time, after the user's edits.
                        val onSave = remember(viewModel, draft) {
                            {
                                viewModel.addOrUpdateFlow(draft.build())
                                screen = Screen.FlowList
                            }
                        }
                        val onBack = remember { { screen = Screen.FlowList } }
                        val onNewTask = remember(viewModel) { { viewModel.openNewTask(); screen = Screen.TaskEditor } }
                        val onEditTask = remember(viewModel) { { t: Task -> viewModel.openEditTask(t); screen = Screen.TaskEditor } }
                        FlowEditorScreen(
                            flow = draft,
                            viewModel = viewModel,
                            onSave = onSave,
                            onBack = onBack,
                            onNewTask = onNewTask,
                            onEditTask = onEditTask,
                        )
                    }
                    is Screen.TaskEditor -> {
                        // Both drafts are required, because saving a task writes into the flow
                        // draft's task list.
                        val taskDraft = viewModel.draftTask ?: return@Surface
                        val flowDraft = viewModel.draftFlow ?: return@Surface
                        val onSave = remember(taskDraft, flowDraft) {
                            {
                                val task = taskDraft.build()
                                // This is an upsert by id. If the built task's id matches the item
                                // at index 2, that item is replaced. If nothing matches,
                                // `indexOfFirst` gives -1 and the task is appended. Saved flows
                                // change only when the flow editor saves.
                                val existingIdx = flowDraft.tasks.indexOfFirst { it.id == task.id }
                                if (existingIdx >= 0) flowDraft.tasks[existingIdx] = task
                                else flowDraft.tasks.add(task)
                                screen = Screen.FlowEditor
                            }
                        }
                        // Cancelling leaves `flowDraft.tasks` untouched, so edits made to the task
                        // draft are not copied into it.
                        val onCancel = remember { { screen = Screen.FlowEditor } }
                        TaskEditorScreen(
                            draft = taskDraft,
                            flowDraft = flowDraft,
                            onSave = onSave,
                            onCancel = onCancel,
                        )
                    }
                    is Screen.Run -> {
                        val flow = s.flow
                        val onBack = remember { { screen = Screen.FlowList } }
                        RunScreen(flow = flow, viewModel = viewModel, onBack = onBack)
                    }
                }
            }
        }
    }
}
