/*
 * Starts the help server as a child bash process on a free port and waits until its welcomeFinder
 * endpoint redirects. Each test then sends GET, HEAD and POST for a German and a French
 * Accept-Language, with and without the no-redirect header. Each test checks the status code and
 * the absolute Location URL. The process, its base URL and the shared client are static state, set
 * once before all tests and killed after them.
 */
package com.ibm.ccl.welcome.finder.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each job through a help server started with the README's start command (infocenter.sh) and the example plug-in.
 */
public class WelcomeFinderIT {
	private static final HttpClient CLIENT = HttpClient.newHttpClient(); // follows no redirect
	private static final String[] METHODS = { "GET", "HEAD", "POST" };
	private static Process server;
	private static String help;

	@BeforeAll
	public static void startHelpServer() throws Exception {
		int port;
		// Binding port 0 lets the operating system pick a free port, and the socket is closed so
		// the server can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		help = "http://localhost:" + port + "/help/";
		ProcessBuilder builder = new ProcessBuilder("bash", "infocenter.sh").redirectErrorStream(true)
				.redirectOutput(new File("target/infocenter-it.log"));
		// The chosen port reaches the script only through the PORT environment variable.
		builder.environment().put("PORT", String.valueOf(port));
		server = builder.start();
		// The loop polls once a second for up to 180 seconds. An IOException means nothing listens
		// yet, and a 302 means the servlet is ready.
		long deadline = System.currentTimeMillis() + 180_000;
		while (true) {
			try {
				if (send("GET", "en", false).statusCode() == 302)
					return;
			} catch (java.io.IOException notYet) {
			}
			// A dead process ends the wait at once instead of running out the three minutes.
			if (!server.isAlive() || System.currentTimeMillis() > deadline)
				throw new IllegalStateException("the help server did not answer; see target/infocenter-it.log");
			Thread.sleep(1000);
		}
	}

	@AfterAll
	public static void stopHelpServer() {
		if (server != null) {
			// Killing only the bash process would leave the processes it started still running, so
			// its descendants go first.
			server.descendants().forEach(ProcessHandle::destroyForcibly);
			server.destroyForcibly();
		}
	}

	/**
	 * With noRedirect set, the request carries the x-jazz-welcome-noredirect header. The body is
	 * discarded because only the status and headers are checked.
	 */
	private static HttpResponse<Void> send(String method, String language, boolean noRedirect) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(help + "welcomeFinder"))
				.timeout(Duration.ofSeconds(30)).header("Accept-Language", language)
				.method(method, HttpRequest.BodyPublishers.noBody());
		if (noRedirect)
			request.header("x-jazz-welcome-noredirect", "true");
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.discarding());
	}

	private static void assertAnswer(int status, String page, HttpResponse<Void> response) {
		// The request method is the failure message, so a failing assertion names the method.
		assertEquals(status, response.statusCode(), response.request().method());
		assertEquals(help + "welcome/" + page, response.headers().firstValue("Location").orElse(null));
	}

	@Test
	public void redirectsToTheLocalizedPage() throws Exception {
		for (String method : METHODS)
			assertAnswer(302, "nl/de/index.html", send(method, "de-DE", false));
	}

	@Test
	public void fallsBackToTheEnglishPage() throws Exception {
		for (String method : METHODS)
			assertAnswer(302, "index.html", send(method, "fr", false));
	}

	@Test
	public void reportsThePageInLocationWithoutRedirecting() throws Exception {
		for (String method : METHODS) {
			// Even with the header, the answer is 200 and Location still names the page.
			assertAnswer(200, "nl/de/index.html", send(method, "de-DE", true));
			assertAnswer(200, "index.html", send(method, "fr", true));
		}
	}
}
