package net.dorlelio.simuflow.model.response;

/**
 * Status classes: 2xx, 3xx, 4xx, 5xx and up, and anything else.
 */
public enum ResponseStatus {
	/**
	 * Only SUCCESS makes a task run count as successful.
	 */
	SUCCESS,
	REDIRECT,
	CLIENT_ERROR,
	SERVER_ERROR,
	ERROR
}
