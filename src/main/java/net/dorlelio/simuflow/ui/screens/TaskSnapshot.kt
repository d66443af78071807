/*
 * Groups a task with its execution and result, either of which may be absent, and a running flag
 * in one immutable value.
 */
package net.dorlelio.simuflow.ui.screens

import net.dorlelio.simuflow.engine.task.TaskExecution
import net.dorlelio.simuflow.model.task.Task
import net.dorlelio.simuflow.model.task.TaskResult

internal data class TaskSnapshot(
    val task: Task,
    val execution: TaskExecution?,
    val result: TaskResult?,
    val isRunning: Boolean
)
