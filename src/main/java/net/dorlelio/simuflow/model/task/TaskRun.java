package net.dorlelio.simuflow.model.task;

import java.time.Instant;

import lombok.Builder;
import lombok.Value;

import net.dorlelio.simuflow.model.response.Response;

/**
 * One sent request; response is null and errorMessage set when the transport failed.
 */
@Value
@Builder
public class TaskRun {

	String id;
	Instant timestamp;
	Response response;
	long durationMs;
	/**
	 * True only when the reply's status is SUCCESS.
	 */
	boolean success;
	String errorMessage;

}
