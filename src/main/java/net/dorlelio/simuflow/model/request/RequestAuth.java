package net.dorlelio.simuflow.model.request;

import java.util.Map;

import lombok.Value;

/**
 * Credentials by name: "token" for BEARER, "username" and "password" for BASIC.
 */
@Value
public class RequestAuth {

	/**
	 * A null type or NONE adds no Authorization header.
	 */
	RequestAuthType type;
	Map<String, String> credentials;

}
