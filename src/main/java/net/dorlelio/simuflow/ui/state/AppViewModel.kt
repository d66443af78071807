package net.dorlelio.simuflow.ui.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import net.dorlelio.simuflow.engine.flow.FlowEngineImpl
import net.dorlelio.simuflow.engine.task.TaskEngineImpl
import net.dorlelio.simuflow.engine.task.TaskExecution
import net.dorlelio.simuflow.model.flow.Flow
import net.dorlelio.simuflow.model.task.Task

class AppViewModel {

    val taskEngine = TaskEngineImpl()
    val flowEngine = FlowEngineImpl(taskEngine)

    /** Observable list of all flows. */
    val flows = mutableStateListOf<Flow>()

    var draftFlow by mutableStateOf<DraftFlowState?>(null)
    var draftTask by mutableStateOf<DraftTaskState?>(null)

    var isRunning by mutableStateOf(false)
    private var runJob: Job? = null
    /** The executions that earlier runs left in the engine; getExecution hides them. */
    private var earlierRuns: Set<TaskExecution> = emptySet()

    fun addOrUpdateFlow(flow: Flow) {
        // Matches on id, so editing an existing flow replaces it in place and keeps its position
        // in the list.
        val idx = flows.indexOfFirst { it.id == flow.id }
        if (idx >= 0) flows[idx] = flow else flows.add(flow)
    }

    fun removeFlow(id: String) {
        flows.removeAll { it.id == id }
    }

    fun openNewFlow() { draftFlow = DraftFlowState() }
    fun openEditFlow(flow: Flow) { draftFlow = DraftFlowState(flow) }
    fun openNewTask() { draftTask = DraftTaskState() }
    fun openEditTask(task: Task) { draftTask = DraftTaskState(task) }

    /**
     * isRunning is set before the run starts so the UI reflects it at once; the finally block
     * clears it on completion, failure or cancellation, unless a newer run has started since.
     */
    fun startRun(flow: Flow, scope: CoroutineScope) {
        earlierRuns = flow.tasks.mapNotNull { taskEngine.getExecution(it.id) }.toSet()
        val job = scope.launch(Dispatchers.IO, CoroutineStart.LAZY) {
            try {
                // Interruptible, so cancelling the job wakes the flow thread from its wait and no
                // later task is submitted.
                runInterruptible { flowEngine.execute(flow) }
            } catch (e: InterruptedException) {
                // Interrupted run is ignored
            } finally {
                synchronized(this@AppViewModel) { if (runJob === coroutineContext[Job]) isRunning = false }
            }
        }
        synchronized(this) { runJob = job; isRunning = true }
        job.start()
    }

    fun stopRun(flow: Flow) {
        // Each task is cancelled in the engine first, since cancelling the coroutine alone may not
        // stop work already blocking on the IO dispatcher.
        flow.tasks.forEach { taskEngine.cancel(it.id) }
        runJob?.cancel()
        // Cleared here as well so the UI updates without waiting for the job's finally block.
        isRunning = false
    }

    /** The task's execution in the run started last, or null while that run has not reached it. */
    fun getExecution(taskId: String): TaskExecution? = taskEngine.getExecution(taskId)?.takeIf { it !in earlierRuns }
}
