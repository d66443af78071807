package net.dorlelio.simuflow.model.flow;

/**
 * Held in FlowSettings.executionMode; it is null when a builder leaves it unset.
 */
public enum FlowExecutionMode {
	SEQUENTIAL,
	PARALLEL
}
