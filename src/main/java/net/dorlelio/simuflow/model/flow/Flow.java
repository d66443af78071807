package net.dorlelio.simuflow.model.flow;

import java.util.List;

import lombok.Builder;
import lombok.Value;

import net.dorlelio.simuflow.model.task.Task;

/**
 * A named list of tasks and the settings that say how FlowEngine runs them.
 */
@Value
@Builder
public class Flow {

	String id;
	String name;
	String description;
	List<Task> tasks;
	FlowSettings settings;

}
