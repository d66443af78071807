/*
 * Runs each submitted task as a TaskExecution on a cached thread pool. The latest execution per
 * task id is kept in a concurrent map so it can be looked up or stopped later.
 */
package net.dorlelio.simuflow.engine.task;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.dorlelio.simuflow.http.DefaultHttpClientService;
import net.dorlelio.simuflow.http.HttpClientService;
import net.dorlelio.simuflow.model.task.Task;

public class TaskEngineImpl implements TaskEngine {

	private final ExecutorService threadPool;
	private final HttpClientService httpClientService;
	private final Map<String, TaskExecution> executions = new ConcurrentHashMap<>();

	public TaskEngineImpl() {
		this(new DefaultHttpClientService());
	}

	public TaskEngineImpl(HttpClientService httpClientService) {
		this.httpClientService = httpClientService;
		this.threadPool = Executors.newCachedThreadPool();
	}

	@Override
	public TaskExecution submit(Task task) {
		TaskExecution execution = new TaskExecution(task, httpClientService);
		// Resubmitting a task id replaces the entry, so cancel and getExecution then reach only
		// the newest execution while the older one keeps running.
		executions.put(task.getId(), execution);
		threadPool.submit(execution);
		return execution;
	}

	@Override
	public TaskExecution getExecution(String taskId) {
		return executions.get(taskId);
	}

	@Override
	public void cancel(String taskId) {
		TaskExecution execution = executions.get(taskId);
		if (execution != null)
			execution.stop();
	}

	@Override
	public void shutdown() {
		// Stops are requested first, so loops exit after their current request; pool shutdown does
		// not interrupt them.
		executions.values().forEach(TaskExecution::stop);
		threadPool.shutdown();
	}

}
