/*
 * Sends one request within a millisecond timeout, returning its response or throwing IOException.
 */
package net.dorlelio.simuflow.http;

import java.io.IOException;

import net.dorlelio.simuflow.model.request.Request;
import net.dorlelio.simuflow.model.response.Response;

public interface HttpClientService {


	Response execute(Request request, long timeoutMs) throws IOException;

}
