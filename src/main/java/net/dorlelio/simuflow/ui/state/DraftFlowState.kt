/*
 * Holds observable Compose state for a flow that is being created or edited. The state starts from
 * an existing flow or from defaults, and build turns it back into a Flow.
 */
package net.dorlelio.simuflow.ui.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import net.dorlelio.simuflow.model.flow.Flow
import net.dorlelio.simuflow.model.flow.FlowExecutionMode
import net.dorlelio.simuflow.model.flow.FlowSettings
import net.dorlelio.simuflow.model.task.Task

class DraftFlowState(flow: Flow? = null) {
    /**
     * A new draft gets a random UUID, so addOrUpdateFlow appends the built flow instead of
     * replacing an existing one.
     */
    var id by mutableStateOf(flow?.id ?: UUID.randomUUID().toString())
    var name by mutableStateOf(flow?.name ?: "")
    var description by mutableStateOf(flow?.description ?: "")
    var executionMode by mutableStateOf(flow?.settings?.executionMode ?: FlowExecutionMode.SEQUENTIAL)
    var stopOnTaskFailure by mutableStateOf(flow?.settings?.isStopOnTaskFailure ?: true)
    /**
     * Kept as text for the input field. Build parses it, and text that is not a valid Long, such
     * as "1.5", becomes 0.
     */
    var startDelayMs by mutableStateOf(flow?.settings?.startDelayMs?.toString() ?: "0")

    val tasks = mutableStateListOf<Task>().apply {
        flow?.tasks?.let { addAll(it) }
    }

    fun build(): Flow {
        val settings = FlowSettings.builder()
            .executionMode(executionMode)
            .stopOnTaskFailure(stopOnTaskFailure)
            .startDelayMs(startDelayMs.toLongOrNull() ?: 0L)
            .build()
        // A blank name such as "  " is saved as "Unnamed Flow".
        return Flow.builder()
            .id(id)
            .name(name.ifBlank { "Unnamed Flow" })
            .description(description)
            .tasks(tasks.toList())
            .settings(settings)
            .build()
    }
}
