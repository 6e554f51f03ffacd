package com.lanvebex.enorelnav;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * Test helper: the web application in an embedded Jetty on a free localhost port, joined as
 * jetty:run joins it (src/main/webapp/WEB-INF/web.xml: Jersey serving ENORelNavConfig, HTTP
 * sessions). One server serves every test; each WebApp is one client with its own session cookie.
 */
public class WebApp {
	private static Server server;
	private static URI base;

	private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	public WebApp() throws Exception {
		start();
	}

	private static synchronized void start() throws Exception {
		if (server != null)
			return;
		server = new Server(new InetSocketAddress("localhost", 0));
		WebAppContext webapp = new WebAppContext();
		webapp.setContextPath("/");
		webapp.setBaseResourceAsString("src/main/webapp");
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
		base = URI.create("http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort());
	}

	/** POSTs the body as JSON to /resources/enorelnav/PATH, keeping this client's session. */
	public Reply post(String path, String body) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(base.resolve("/resources/enorelnav/" + path))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build();
		HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
		return new Reply(response.statusCode(), response.body());
	}

	/** POSTs as post does and returns the JSON answer, failing unless it is 200. */
	public JsonObject ok(String path, String body) throws Exception {
		Reply reply = post(path, body);
		assertEquals(200, reply.status(), reply.body());
		return reply.json();
	}

	/** A JSON file of the class path (the resource files, the sample index data). */
	public static JsonObject resource(String name) {
		return Json.createReader(WebApp.class.getClassLoader().getResourceAsStream(name)).readObject();
	}

	/** An answer: its status and body. */
	public record Reply(int status, String body) {
		public JsonObject json() {
			return Json.createReader(new StringReader(body)).readObject();
		}
	}
}
