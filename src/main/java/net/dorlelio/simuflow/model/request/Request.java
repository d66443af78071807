package net.dorlelio.simuflow.model.request;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * headers defaults to an empty list; params, body and auth may be null.
 */
@Value
@Builder
public class Request {

	String url;
	RequestMethod method;
	@Builder.Default
	List<RequestHeader> headers = new ArrayList<>();
	List<RequestParam> params;
	RequestBody body;
	RequestAuth auth;

}
