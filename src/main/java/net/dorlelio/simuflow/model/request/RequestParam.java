package net.dorlelio.simuflow.model.request;

import lombok.Value;

/**
 * One query parameter; description is null when there is none.
 */
@Value
public class RequestParam {

	/**
	 * The key and value are URL-encoded when appended to the query.
	 */
	String key;
	String value;
	String description;

}
