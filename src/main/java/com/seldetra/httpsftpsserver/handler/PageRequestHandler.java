/*
 * Registered for every URI of one connection, so each request goes through serve and then one log
 * line whose status is read after serve has set it; an exception from serve skips the log line.
 */
package com.seldetra.httpsftpsserver.handler;

import java.io.IOException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

/**
 * Hands each request of a connection to its RequestHandler and logs method, path and status.
 */
final class PageRequestHandler implements HttpRequestHandler {

	final RequestHandler owner;

	PageRequestHandler(RequestHandler owner) {
		this.owner = owner;
	}

	public final void handle(HttpRequest request, HttpResponse response, HttpContext context) throws IOException {
		owner.serve(request, response);
		owner.server.sendUpdate(request.getRequestLine().getMethod() + " " + request.getRequestLine().getUri() + " "
				+ response.getStatusLine().getStatusCode(), owner.clientAddress);
	}
}
