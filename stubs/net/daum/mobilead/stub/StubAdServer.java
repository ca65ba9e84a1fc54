/*
 * A stand-in for the ad server, which can't be had here: a small HTTP server on loopback, on the
 * port that mobilead.properties names. It answers each path with what its caller gave for that
 * path (404 for any other) and keeps each request's path with its query and its User-Agent.
 */
package net.daum.mobilead.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.daum.mobilead.protocol.AdCommon;

public final class StubAdServer {

	/** One request as it arrived: its path with the query, and its User-Agent header. */
	public static final class Request {
		public final String uri;
		public final String userAgent;

		Request(String uri, String userAgent) {
			this.uri = uri;
			this.userAgent = userAgent;
		}
	}

	private static final class Answer {
		final int status;
		final String contentType;
		final byte[] body;

		Answer(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}
	}

	private final Map<String, Answer> answers = new ConcurrentHashMap<String, Answer>();
	private final List<Request> requests = new CopyOnWriteArrayList<Request>();
	private final HttpServer server;

	public StubAdServer() throws IOException {
		String host = AdCommon.get("host");
		int port = Integer.parseInt(host.substring(host.lastIndexOf(':') + 1));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void answer(String path, int status, String contentType, byte[] body) {
		answers.put(path, new Answer(status, contentType, body));
	}

	public void answer(String path, int status, String contentType, String body) {
		answer(path, status, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	/** The requests so far, oldest first, whose path starts with the given one. */
	public List<Request> requests(String path) {
		List<Request> found = new ArrayList<Request>();
		for (Request request : requests) {
			if (request.uri.startsWith(path)) {
				found.add(request);
			}
		}
		return found;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		requests.add(new Request(exchange.getRequestURI().toString(),
				exchange.getRequestHeaders().getFirst("User-Agent")));
		Answer answer = answers.get(exchange.getRequestURI().getPath());
		if (answer == null) {
			answer = new Answer(404, "text/plain", new byte[0]);
		}
		exchange.getResponseHeaders().set("Content-Type", answer.contentType);
		exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
		try (OutputStream body = exchange.getResponseBody()) {
			body.write(answer.body);
		}
	}
}
