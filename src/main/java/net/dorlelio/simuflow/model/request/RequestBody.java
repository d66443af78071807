/*
 * A request's body text paired with how it is to be sent.
 */
package net.dorlelio.simuflow.model.request;

import lombok.Value;

@Value
public class RequestBody {

	String body;
	RequestContentType contentType;

}
