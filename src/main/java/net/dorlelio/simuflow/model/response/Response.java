/*
 * One reply: status code, body, headers, duration and status class; a builder left without headers
 * gives an empty list.
 */
package net.dorlelio.simuflow.model.response;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Data;

import net.dorlelio.simuflow.model.request.RequestHeader;

@Data
@Builder
public class Response {

	private int statusCode;
	private String body;
	@Builder.Default
	private List<RequestHeader> headers = new ArrayList<>();
	private long durationMs;
	private ResponseStatus status;

}
