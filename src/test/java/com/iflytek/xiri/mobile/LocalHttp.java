/*
 * A JDK HttpServer with one context at the root, so every path reaches the same handler. Each
 * exchange first records its URI, then reads the volatile fields, so a test thread can change the
 * answer between requests and the server thread sees it. answer() sets status and UTF-8 text
 * together and returns the server for chaining; close() stops it with no delay for exchanges still
 * in progress.
 */
package com.iflytek.xiri.mobile;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A local server on port 80 of the loopback address that src/test/resources/hosts gives a host
 * name the app uses, so the app's own URLs reach it. Answers every request with the status and
 * body set last, and records the request URIs.
 */
public class LocalHttp implements AutoCloseable {
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	public volatile int status = 200;
	public volatile byte[] body = new byte[0];
	public volatile String contentType = "text/plain; charset=utf-8";
	/** chunked: the body goes without a length; cut: the connection then drops before its end. */
	public volatile boolean chunked, cut;
	private final HttpServer server;

	public LocalHttp(String host) throws IOException {
		server = HttpServer.create(new InetSocketAddress(java.net.InetAddress.getByName(host), 80), 0);
		server.createContext("/", (HttpExchange ex) -> {
			requests.add(ex.getRequestURI().toString());
			// Reads the body once, so the length sent in the header and the bytes written agree
			// even if a test swaps the body during a request.
			byte[] b = body;
			ex.getResponseHeaders().set("Content-Type", contentType);
			// -1 tells HttpServer there is no body at all; 0 selects chunked transfer; otherwise
			// the exact length is sent. cut also uses chunked, so when the connection drops the
			// client cannot tell from a length that bytes are missing. Example: a 5-byte body with
			// neither flag sends length 5.
			ex.sendResponseHeaders(status, b.length == 0 ? -1 : chunked || cut ? 0 : b.length);
			OutputStream out = ex.getResponseBody();
			out.write(b);
			if (cut) {
				out.flush();
				// Throwing out of the handler ends the exchange without close(), so the chunked
				// body never gets its closing chunk.
				throw new IOException("connection dropped");
			}
			out.close();
		});
		server.start();
	}

	public LocalHttp answer(int status, String text) {
		this.status = status;
		this.body = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		return this;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
