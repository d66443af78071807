package net.dorlelio.simuflow.model.task;

import lombok.Builder;
import lombok.Value;

/**
 * count runs with delayMs between them; maxFailureCount 0 means no limit, and a timeout of 0
 * falls back to the engine's.
 */
@Value
@Builder
public class TaskSettings {

	long count;
	long delayMs;
	long timeoutMs;
	long maxFailureCount;
	/**
	 * A percentage of count; 0 or less disables the limit.
	 */
	long maxFailureRate;
	long startDelayMs;
	@Builder.Default
	boolean enabled = true;
	boolean stopOnFailure;

}
