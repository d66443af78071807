package net.dorlelio.simuflow.model.request;

/**
 * NONE sends no body; RAW sends the body text as it is.
 */
public enum RequestContentType {
	NONE,
	/**
	 * Sent as UTF-8, and no Content-Type header is added for it.
	 */
	RAW
}
