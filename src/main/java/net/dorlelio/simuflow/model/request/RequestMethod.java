/*
 * The HTTP verbs a request can use, five in all.
 */
package net.dorlelio.simuflow.model.request;

public enum RequestMethod {
	GET,
	POST,
	PUT,
	DELETE,
	PATCH
}
