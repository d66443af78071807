/*
 * Turns a Request into a java.net.http request, sends it synchronously and maps the reply into a
 * Response carrying its status code, body, headers and a coarse status category. Encoded query
 * params are appended to the URL, auth becomes an Authorization header, and the body is attached
 * only for methods that take one. An interruption while waiting becomes an IOException with the
 * interrupt flag restored. The response duration is not set here.
 */
package net.dorlelio.simuflow.http;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import net.dorlelio.simuflow.model.request.Request;
import net.dorlelio.simuflow.model.request.RequestAuth;
import net.dorlelio.simuflow.model.request.RequestAuthType;
import net.dorlelio.simuflow.model.request.RequestContentType;
import net.dorlelio.simuflow.model.request.RequestHeader;
import net.dorlelio.simuflow.model.response.Response;
import net.dorlelio.simuflow.model.response.ResponseStatus;

public class DefaultHttpClientService implements HttpClientService {

	private final HttpClient client;

	public DefaultHttpClientService() {
		this.client = HttpClient.newHttpClient();
	}

	public DefaultHttpClientService(HttpClient client) {
		this.client = client;
	}

	@Override
	public Response execute(Request request, long timeoutMs) throws IOException {
		try {
			// URI.create throws IllegalArgumentException on a malformed URL, and Duration.ofMillis
			// with a non-positive timeout makes timeout throw it too; neither is caught here.
			HttpRequest.Builder builder = HttpRequest.newBuilder()
					.uri(URI.create(buildUrl(request)))
					.timeout(Duration.ofMillis(timeoutMs));

			// Headers
			for (RequestHeader header : request.getHeaders())
				builder.header(header.getKey(), header.getValue());

			// Auth
			if (request.getAuth() != null)
				applyAuth(builder, request.getAuth());

			// Body
			HttpRequest.BodyPublisher body = buildBodyPublisher(request);

			// The body is built for every method but attached only for POST, PUT and PATCH. GET
			// and DELETE never send one, and any other method leaves the builder's default, GET.
			switch (request.getMethod()) {
				case GET -> builder.GET();
				case POST -> builder.POST(body);
				case PUT -> builder.PUT(body);
				case DELETE -> builder.DELETE();
				case PATCH -> builder.method("PATCH", body);
				default -> {
				}
			}

			// Blocks until the whole body has been read as a string; the builder's timeout
			// surfaces from send as HttpTimeoutException.
			HttpResponse<String> raw = client.send(builder.build(), HttpResponse.BodyHandlers.ofString());

			// Each response header name becomes one entry whose values are joined with a comma and
			// a space, e.g. two values a and b become a, b.
			List<RequestHeader> responseHeaders = raw.headers().map().entrySet().stream()
					.map(entry -> new RequestHeader(entry.getKey(), String.join(", ", entry.getValue()), null))
					.collect(Collectors.toList());

			return Response.builder()
					.statusCode(raw.statusCode())
					.body(raw.body())
					.headers(responseHeaders)
					.status(resolveStatus(raw.statusCode()))
					.build();

		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Request interrupted", e);
		}
	}

	private String buildUrl(Request request) {
		if (request.getParams() == null || request.getParams().isEmpty())
			return request.getUrl();

		// Keys and values are URL-encoded, so spaces, "&", "=" and non-ASCII text reach the server as typed.
		String query = request.getParams().stream()
				.map(p -> URLEncoder.encode(p.getKey(), StandardCharsets.UTF_8) + "="
						+ URLEncoder.encode(p.getValue(), StandardCharsets.UTF_8))
				.collect(Collectors.joining("&"));

		// For example, a base URL of /users?page=1 with the param q=a b becomes
		// /users?page=1&q=a+b, since URLEncoder encodes a space as a plus.
		return request.getUrl() + (request.getUrl().contains("?") ? "&" : "?") + query;
	}

	private void applyAuth(HttpRequest.Builder builder, RequestAuth auth) {
		if (auth.getType() == RequestAuthType.BEARER) {
			// A bearer auth without a token adds no header at all.
			String token = auth.getCredentials().get("token");
			if (token != null)
				builder.header("Authorization", "Bearer " + token);

		} else if (auth.getType() == RequestAuthType.BASIC) {
			// A missing username or password defaults to empty, so a BASIC auth with no
			// credentials still sends a header built from a lone colon.
			String username = auth.getCredentials().getOrDefault("username", "");
			String password = auth.getCredentials().getOrDefault("password", "");

			String encoded = Base64.getEncoder().encodeToString((username + ":" + password).getBytes());
			builder.header("Authorization", "Basic " + encoded);
		}
	}

	private HttpRequest.BodyPublisher buildBodyPublisher(Request request) {
		// A body with content type NONE is dropped even if it has text; any other type sends the
		// text as-is, and no Content-Type header is added here.
		if (request.getBody() == null || request.getBody().getBody() == null
				|| request.getBody().getContentType() == RequestContentType.NONE)

			return HttpRequest.BodyPublishers.noBody();

		return HttpRequest.BodyPublishers.ofString(request.getBody().getBody());
	}

	private ResponseStatus resolveStatus(int code) {
		// For example, 204 gives SUCCESS, 302 gives REDIRECT, 404 gives CLIENT_ERROR, any code
		// from 500 up gives SERVER_ERROR, and codes below 200 give ERROR.
		if (code >= 200 && code < 300) return ResponseStatus.SUCCESS;
		if (code >= 300 && code < 400) return ResponseStatus.REDIRECT;
		if (code >= 400 && code < 500) return ResponseStatus.CLIENT_ERROR;
		if (code >= 500) return ResponseStatus.SERVER_ERROR;
		return ResponseStatus.ERROR;
	}

}
