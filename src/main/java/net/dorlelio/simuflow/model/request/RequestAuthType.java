/*
 * Which credentials a request carries: none, a bearer token, or basic.
 */
package net.dorlelio.simuflow.model.request;

public enum RequestAuthType {
	NONE,
	BEARER,
	BASIC
}
