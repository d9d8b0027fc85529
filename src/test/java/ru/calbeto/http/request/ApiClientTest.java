/*
 * Starts a JDK HttpServer on a free loopback port that answers each request with its method,
 * Content-Type header and UTF-8 body. It checks that ApiClient.postText sends a POST with the text
 * content type and the Cyrillic body intact, and returns the reply as a string. ApiClient.start
 * and stop bracket the call, and the server is stopped in finally.
 */
package ru.calbeto.http.request;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

	@Test
	public void postTextSendsThePayloadAsTextAndReturnsTheReply() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
					+ " " + request).getBytes(StandardCharsets.UTF_8);
			// The length is the byte count of the UTF-8 reply, which for Cyrillic text is larger
			// than its character count.
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		try {
			ApiClient.start();
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			assertEquals("POST application/text; charset=utf-8 привет", ApiClient.postText(url, "привет"));
		} finally {
			ApiClient.stop();
			server.stop(0);
		}
	}
}
