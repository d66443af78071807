package net.dorlelio.simuflow.model.flow;

import lombok.Builder;
import lombok.Value;

/**
 * Builder fields left unset default to null, false and 0.
 */
@Value
@Builder
public class FlowSettings {

	FlowExecutionMode executionMode;
	boolean stopOnTaskFailure;
	long startDelayMs;

}
