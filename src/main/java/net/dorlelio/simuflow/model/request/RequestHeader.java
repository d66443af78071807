package net.dorlelio.simuflow.model.request;

import lombok.Value;

/**
 * Also carries response headers; description is null when there is none.
 */
@Value
public class RequestHeader {

	String key;
	/**
	 * For a response, this holds every value of a repeated header, joined by ", ".
	 */
	String value;
	String description;

}
