package net.dorlelio.simuflow.model.task;

import lombok.Builder;
import lombok.Value;

import net.dorlelio.simuflow.model.request.Request;

/**
 * One request and how often to send it. showResult is a display flag, boxed so that Kotlin reads
 * it as showResult.
 */
@Value
@Builder(toBuilder = true)
public class Task {

	/**
	 * Saving matches tasks by id, so a copy that keeps its id replaces the original.
	 */
	String id;
	String name;
	String description;
	Request request;
	TaskSettings settings;
	@Builder.Default
	Boolean showResult = false;

}
