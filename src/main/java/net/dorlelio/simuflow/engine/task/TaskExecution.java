/*
 * Performs one task's repeated HTTP runs on a pool thread, folding each run into a shared
 * TaskResult that readers can poll through getResult while it grows. A stop flag set from another
 * thread is checked between runs and before each delay. A one-shot latch releases
 * waitForCompletion once run ends by any path, including interruption. Failure limits, per-run
 * delay and per-request timeout all come from the task's settings.
 */
package net.dorlelio.simuflow.engine.task;

import java.io.IOException;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Getter;

import net.dorlelio.simuflow.http.HttpClientService;
import net.dorlelio.simuflow.model.response.Response;
import net.dorlelio.simuflow.model.response.ResponseStatus;
import net.dorlelio.simuflow.model.task.Task;
import net.dorlelio.simuflow.model.task.TaskResult;
import net.dorlelio.simuflow.model.task.TaskRun;
import net.dorlelio.simuflow.model.task.TaskSettings;

public class TaskExecution implements Runnable {

	private final Task task;
	private final HttpClientService httpClientService;
	private final AtomicBoolean stopRequested = new AtomicBoolean(false);
	/**
	 * Counted down once, in run's finally block, so waiters are released however run ends.
	 */
	private final CountDownLatch completionLatch = new CountDownLatch(1);

	@Getter
	private volatile boolean running = false;
	@Getter
	private volatile TaskResult result = null;

	public TaskExecution(Task task, HttpClientService httpClientService) {
		this.task = task;
		this.httpClientService = httpClientService;
	}

	@Override
	public void run() {
		running = true;
		TaskSettings settings = task.getSettings();
		// A timeout of zero or less falls back to 30 seconds per request.
		long timeoutMs = settings.getTimeoutMs() > 0 ? settings.getTimeoutMs() : 30_000L;
		TaskResult taskResult = TaskResult.builder()
				.taskId(task.getId())
				.method(task.getRequest().getMethod())
				.build();
		result = taskResult;

		try {
			// A disabled task makes no runs; its empty result still completes it.
			if (!settings.isEnabled())
				return;
			if (settings.getStartDelayMs() > 0)
				Thread.sleep(settings.getStartDelayMs());

			long minDuration = Long.MAX_VALUE;
			long maxDuration = 0L;
			long totalDuration = 0L;

			// A stop does not abort the request in flight; the loop exits before starting the next
			// one.
			for (long i = 0; i < settings.getCount() && !stopRequested.get(); i++) {
				TaskRun run = executeRun(timeoutMs);
				taskResult.getRuns().add(run);
				// The run is counted here even if it later breaks the loop, and this count is the
				// divisor for the average. A failed run that does not break still adds its
				// duration to the stats.
				taskResult.setTotalRuns(i + 1);
				if (run.getResponse() != null)
					taskResult.setLastResponseDetails(describe(run.getResponse()));

				if (run.isSuccess()) {
					taskResult.setSuccessCount(taskResult.getSuccessCount() + 1);
				} else {
					// Only the latest failure is kept as the summary: the HTTP status text when a
					// response came back, otherwise the exception message.
					taskResult.setFailureCount(taskResult.getFailureCount() + 1);
					taskResult.setErrorSummary(run.getResponse() != null ? describeStatus(run.getResponse())
							: run.getErrorMessage());

					// Breaks before the duration stats are updated, so the failing run is counted
					// but not reflected in min, max or average.
					// maxFailureRate is a percentage of count; the task stops once its failures pass it.
					if (settings.isStopOnFailure() ||
							(settings.getMaxFailureCount() > 0 && taskResult.getFailureCount() >= settings.getMaxFailureCount()) ||
							(settings.getMaxFailureRate() > 0 && taskResult.getFailureCount() * 100 > settings.getMaxFailureRate() * settings.getCount()))
						break;
				}

				long dur = run.getDurationMs();
				if (dur < minDuration) minDuration = dur;
				if (dur > maxDuration) maxDuration = dur;
				totalDuration += dur;

				taskResult.setMinDurationMs(minDuration);
				taskResult.setMaxDurationMs(maxDuration);
				// Integer division truncates, e.g. runs of 100 and 101 ms give an average of 100.
				taskResult.setAvgDurationMs(totalDuration / taskResult.getTotalRuns());

				// No delay follows the last run, and none is slept once a stop has been requested.
				if (i < settings.getCount() - 1 && settings.getDelayMs() > 0 && !stopRequested.get())
					Thread.sleep(settings.getDelayMs());
			}

		} catch (InterruptedException e) {
			// Restores the interrupt flag; the loop is abandoned, but the finally block still
			// completes the execution.
			Thread.currentThread().interrupt();
		} finally {
			// Runs on every exit, including the disabled return and interruption, so waiters are
			// always released and wasStopped reflects any stop requested by then.
			taskResult.setWasStopped(stopRequested.get());
			running = false;
			completionLatch.countDown();
		}
	}

	/**
	 * Never throws for request failures; timeouts, I/O errors and URLs that can't be sent become
	 * failed runs with no response.
	 */
	private TaskRun executeRun(long timeoutMs) {
		Instant start = Instant.now();

		try {
			Response response = httpClientService.execute(task.getRequest(), timeoutMs);
			long durationMs = Duration.between(start, Instant.now()).toMillis();
			// Stamps the response with the measured round trip so describe can report it.
			response.setDurationMs(durationMs);

			// Only a response whose status is SUCCESS counts as a success; redirects and error
			// statuses become failed runs that still carry their response.
			return TaskRun.builder()
					.id(UUID.randomUUID().toString())
					.timestamp(start)
					.response(response)
					.durationMs(durationMs)
					.success(response.getStatus() == ResponseStatus.SUCCESS)
					.build();

		} catch (HttpTimeoutException e) {
			long durationMs = Duration.between(start, Instant.now()).toMillis();
			return TaskRun.builder()
					.id(UUID.randomUUID().toString())
					.timestamp(start)
					.durationMs(durationMs)
					.success(false)
					.errorMessage("Timeout: " + e.getMessage())
					.build();

		} catch (IOException | IllegalArgumentException e) {
			long durationMs = Duration.between(start, Instant.now()).toMillis();
			return TaskRun.builder()
					.id(UUID.randomUUID().toString())
					.timestamp(start)
					.durationMs(durationMs)
					.success(false)
					.errorMessage(e.getMessage())
					.build();
		}
	}

	private static String describeStatus(Response response) {
		return "HTTP " + response.getStatusCode() + " " + response.getStatus();
	}

	private static String describe(Response response) {
		// Gives the status line, duration and full body, e.g. HTTP 201 SUCCESS in 120 ms, followed
		// by the body on the next line.
		return describeStatus(response) + " in " + response.getDurationMs() + " ms\n" + response.getBody();
	}

	public void stop() {
		stopRequested.set(true);
		// Marked at once, so a reader that looks right after stopping already sees it; the run
		// loop also marks it when it ends.
		TaskResult current = result;
		// Checking running keeps a late stop from flagging the result of an execution that has
		// already finished.
		if (running && current != null)
			current.setWasStopped(true);
	}

	public boolean isStopRequested() {
		return stopRequested.get();
	}

	public void waitForCompletion() throws InterruptedException {
		// Blocks until run has finished; if no thread ever runs this execution, the wait never
		// ends.
		completionLatch.await();
	}

}
