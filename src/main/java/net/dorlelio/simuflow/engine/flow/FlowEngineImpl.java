/*
 * Runs a flow's tasks through a TaskEngine, either submitting them all at once or one after
 * another, and returns only once every task it started has completed. An optional start delay is
 * slept first. Sequential mode can stop early after a task that recorded any failure.
 */
package net.dorlelio.simuflow.engine.flow;

import java.util.ArrayList;
import java.util.List;

import net.dorlelio.simuflow.engine.task.TaskEngine;
import net.dorlelio.simuflow.engine.task.TaskExecution;
import net.dorlelio.simuflow.model.flow.Flow;
import net.dorlelio.simuflow.model.flow.FlowExecutionMode;
import net.dorlelio.simuflow.model.flow.FlowSettings;
import net.dorlelio.simuflow.model.task.Task;

public class FlowEngineImpl implements FlowEngine {

	private final TaskEngine taskEngine;

	public FlowEngineImpl(TaskEngine taskEngine) {
		this.taskEngine = taskEngine;
	}

	@Override
	public void execute(Flow flow) throws InterruptedException {
		FlowSettings settings = flow.getSettings();

		// wait before flow starts
		if (settings.getStartDelayMs() > 0)
			Thread.sleep(settings.getStartDelayMs());

		// Any mode other than PARALLEL, including null, falls back to sequential.
		if (settings.getExecutionMode() == FlowExecutionMode.PARALLEL)
			executeParallel(flow);
		else
			executeSequential(flow, settings);
	}

	private void executeSequential(Flow flow, FlowSettings settings) throws InterruptedException {
		for (Task task : flow.getTasks()) {
			TaskExecution execution = taskEngine.submit(task);
			execution.waitForCompletion();

			// One failed run out of ten is enough to count the task as failed; the remaining tasks
			// are then never submitted.
			if (settings.isStopOnTaskFailure() && hasFailures(execution))
				break;
		}
	}

	private void executeParallel(Flow flow) throws InterruptedException {
		List<TaskExecution> executions = new ArrayList<>();

		for (Task task : flow.getTasks())
			executions.add(taskEngine.submit(task));

		for (TaskExecution execution : executions)
			execution.waitForCompletion();
	}

	private boolean hasFailures(TaskExecution execution) {
		// A null result is treated as having no failures.
		return execution.getResult() != null && execution.getResult().getFailureCount() > 0;
	}

}
