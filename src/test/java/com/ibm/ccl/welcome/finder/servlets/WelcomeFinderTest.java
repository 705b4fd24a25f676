/*
 * Unit-tests WelcomeFinder's mapping of a locale to a path and its check that a welcome page
 * exists. The check runs against an in-process JDK HttpServer on a random port, then against a
 * closed port over http and https.
 */
package com.ibm.ccl.welcome.finder.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

public class WelcomeFinderTest {

	@Test
	public void processLocaleKeepsTheLanguageOrTheWholeLocaleAsAPath() {
		WelcomeFinder finder = new WelcomeFinder();
		// Two cases: for de_DE only the language is kept, while for pt_BR the country remains as a
		// second path segment.
		assertEquals("de", finder.processLocale("de_DE"));
		assertEquals("pt/BR", finder.processLocale("pt_BR"));
		assertEquals("fr", finder.processLocale("fr"));
	}

	@Test
	public void doesWelcomeExistOnlyForAPageThatAnswers() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
		server.createContext("/", exchange -> {
			byte[] page = "<html></html>".getBytes();
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			// Every other path gets a 404 with the same HTML body, so only the status code
			// separates the two cases.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/welcome/index.html") ? 200 : 404, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://localhost:" + server.getAddress().getPort() + "/welcome/";
			assertTrue(WelcomeFinder.doesWelcomeExist(base + "index.html"));
			assertFalse(WelcomeFinder.doesWelcomeExist(base + "nl/fr/index.html"));
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
		int freePort;
		try (ServerSocket socket = new ServerSocket(0)) {
			freePort = socket.getLocalPort();
		}
		// The port is closed, so the connection is refused, and the method must return false
		// rather than throw.
		assertFalse(WelcomeFinder.doesWelcomeExist("http://localhost:" + freePort + "/welcome/index.html"));
		// an https check leaves the certificate and host checks of every other connection in place
		SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
		assertFalse(WelcomeFinder.doesWelcomeExist("https://localhost:" + freePort + "/welcome/index.html"));
		// Identity is asserted, so swapping in a new but equal default would fail.
		assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
		assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
	}
}
