/*
 * Runs tasks in the background and finds or stops them by id.
 */
package net.dorlelio.simuflow.engine.task;

import net.dorlelio.simuflow.model.task.Task;

public interface TaskEngine {


	TaskExecution submit(Task task);

	TaskExecution getExecution(String taskId);

	void cancel(String taskId);

	void shutdown();

}
