package net.dorlelio.simuflow.model.task;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Data;

import net.dorlelio.simuflow.model.request.RequestMethod;

/**
 * Counts and durations of a task's runs so far. errorSummary is the last failure's reason and
 * lastResponseDetails the last reply's status line and body; both stay null until there is one.
 * wasStopped is boxed so that Kotlin reads it as wasStopped.
 */
@Data
@Builder
public class TaskResult {

	private String taskId;
	private RequestMethod method;
	/**
	 * Counts every run, failed ones included; the average divides by it.
	 */
	private long totalRuns;
	private long successCount;
	private long failureCount;
	private long avgDurationMs;
	/**
	 * Stays 0 until a run's duration is recorded.
	 */
	private long minDurationMs;
	private long maxDurationMs;
	@Builder.Default
	private List<TaskRun> runs = new ArrayList<>();
	@Builder.Default
	private Boolean wasStopped = false;
	private String errorSummary;
	private String lastResponseDetails;

}
