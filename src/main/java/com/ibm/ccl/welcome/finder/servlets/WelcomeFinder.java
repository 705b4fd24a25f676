/*
 * Finds the URL of a welcome page named by a plugin extension point and sends the client to it,
 * preferring a locale-specific copy when one answers. doGet and doHead run the same steps: read
 * the request locale and normalise it with processLocale, take the welcome_page attribute from the
 * extension registry, then build a localized URL and an English fallback from the part of the
 * request URL before /welcomeFinder. doesWelcomeExist probes each candidate over HTTP(S), retrying
 * a localhost address as [::1]. The first candidate that answers is returned either as a redirect
 * or as a Location header with status 200; if neither answers the reply is 404, and any exception
 * gives 500.
 */
package com.ibm.ccl.welcome.finder.servlets;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.help.internal.base.BaseHelpSystem;
import org.eclipse.help.internal.webapp.data.UrlUtil;

/**
 * Servlet implementation class WelcomeFinder
 */

public class WelcomeFinder extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * Default constructor.
	 */
	public WelcomeFinder() {
	}

	/**
	 * @see GenericServlet#init()
	 */
	public void init() throws ServletException {
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		resp.setContentType("text/plain");
		// The answer depends on the caller's locale and on which pages are reachable at that
		// moment, so intermediaries are told not to keep it.
		resp.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
		final String EXT_PT = "com.ibm.ccl.welcome.finder.welcomefinder";
		String welcomeURL = ""; //$NON-NLS-1$
		String enURL = ""; //$NON-NLS-1$
		try {
			BaseHelpSystem.checkMode();
			String locale = UrlUtil.getLocale(req, resp);
			locale = processLocale(locale);
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			IExtensionPoint extPt = registry.getExtensionPoint(EXT_PT);
			IExtension extension[] = extPt.getExtensions();
			String welcomePath = "";
			// With no contributions the loops never run, welcomePath stays empty and both URLs end
			// in /welcome/.
			int totalContributers = extension.length;
			for (int i = 0; i < totalContributers; i++) {
				IExtension extn = extension[i];
				IConfigurationElement celems[] = extn.getConfigurationElements();
				for (int j = 0; j < celems.length; j++) {
					IConfigurationElement ce = celems[j];
					// Every element of every extension overwrites welcomePath, so the last one
					// read in registry order wins.
					welcomePath = ce.getAttribute("welcome_page"); //$NON-NLS-1$
				}
			}
			
			String requestURL = req.getRequestURL().toString();
			// If the request URL does not contain this segment, indexOf gives -1 and the substring
			// calls below throw, which the catch turns into a 500.
			int servletIndex = requestURL.indexOf("/welcomeFinder"); //$NON-NLS-1$
			welcomeURL = enURL = requestURL.substring(0, servletIndex) + "/welcome/" + welcomePath; //$NON-NLS-1$
			// Any processed locale containing "en", such as "en" or "en/GB", takes the unlocalized
			// path, so both candidates are the same URL.
			if (locale.contains("en")) { //$NON-NLS-1$
				welcomeURL = requestURL.substring(0, servletIndex) + "/welcome/" + welcomePath; //$NON-NLS-1$
			} else {
				welcomeURL = requestURL.substring(0, servletIndex) + "/welcome/nl/" +locale +"/" + welcomePath; //$NON-NLS-1$
			}
			
			welcomeURL = welcomeURL.replace("127.0.0.1", "localhost"); //$NON-NLS-1$ //$NON-NLS-2$
			
			final String NO_REDIRECT_HEADER = "x-jazz-welcome-noredirect"; //$NON-NLS-1$
			// Presence alone counts: any value, even an empty one, selects the header reply.
			final boolean REDIRECT_AS_HEADER = req.getHeader(NO_REDIRECT_HEADER) != null;
			if(REDIRECT_AS_HEADER) {
				// Report the target in the Location header instead of redirecting
				if(doesWelcomeExist(welcomeURL)) {
					resp.setHeader("Location", welcomeURL); //$NON-NLS-1$
					// Status 200 plus Location lets the client read the target without an
					// automatic redirect being followed.
					resp.setStatus(HttpServletResponse.SC_OK);
					return;
				} else if(doesWelcomeExist(enURL)){
					resp.setHeader("Location", enURL); //$NON-NLS-1$
					resp.setStatus(HttpServletResponse.SC_OK);
					return;
				} else {
					resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
					return;
				}
			} else {
				// The localized page is tried before English; each doesWelcomeExist call may open
				// two connections, so a missing page costs up to four probes before the 404.
				if(doesWelcomeExist(welcomeURL)) {
					resp.sendRedirect(welcomeURL);
					return;
				} else if(doesWelcomeExist(enURL)){
					resp.sendRedirect(enURL);
					return;
				} else {
					resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
					return;
				}
			}
		} catch (Exception e) {
			// Any failure, including a null locale or a missing extension point, ends here with no
			// body written.
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}
	}
	
	/**
	 * Repeats the doGet resolution so a HEAD request gets the same status and Location as GET
	 * would.
	 */
	@Override
	protected void doHead(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		resp.setContentType("text/plain");
		resp.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
		final String EXT_PT = "com.ibm.ccl.welcome.finder.welcomefinder";
		String welcomeURL = ""; //$NON-NLS-1$
		String enURL = ""; //$NON-NLS-1$
		try {
			BaseHelpSystem.checkMode();
			String locale = UrlUtil.getLocale(req, resp);
			locale = processLocale(locale);
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			IExtensionPoint extPt = registry.getExtensionPoint(EXT_PT);
			IExtension extension[] = extPt.getExtensions();
			String welcomePath = "";
			int totalContributers = extension.length;
			for (int i = 0; i < totalContributers; i++) {
				IExtension extn = extension[i];
				IConfigurationElement celems[] = extn.getConfigurationElements();
				for (int j = 0; j < celems.length; j++) {
					IConfigurationElement ce = celems[j];
					welcomePath = ce.getAttribute("welcome_page"); //$NON-NLS-1$
				}
			}
			
			String requestURL = req.getRequestURL().toString();
			int servletIndex = requestURL.indexOf("/welcomeFinder"); //$NON-NLS-1$
			welcomeURL = enURL = requestURL.substring(0, servletIndex) + "/welcome/" + welcomePath; //$NON-NLS-1$
			if (locale.contains("en")) { //$NON-NLS-1$
				welcomeURL = requestURL.substring(0, servletIndex) + "/welcome/" + welcomePath; //$NON-NLS-1$
			} else {
				welcomeURL = requestURL.substring(0, servletIndex) + "/welcome/nl/" +locale +"/" + welcomePath; //$NON-NLS-1$
			}
			
			welcomeURL = welcomeURL.replace("127.0.0.1", "localhost"); //$NON-NLS-1$ //$NON-NLS-2$
			
			final String NO_REDIRECT_HEADER = "x-jazz-welcome-noredirect"; //$NON-NLS-1$
			final boolean REDIRECT_AS_HEADER = req.getHeader(NO_REDIRECT_HEADER) != null;
			if(REDIRECT_AS_HEADER) {
				// Report the target in the Location header instead of redirecting
				if(doesWelcomeExist(welcomeURL)) {
					resp.setHeader("Location", welcomeURL); //$NON-NLS-1$
					resp.setStatus(HttpServletResponse.SC_OK);
					return;
				} else if(doesWelcomeExist(enURL)){
					resp.setHeader("Location", enURL); //$NON-NLS-1$
					resp.setStatus(HttpServletResponse.SC_OK);
					return;
				} else {
					resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
					return;
				}
			} else {
				if(doesWelcomeExist(welcomeURL)) {
					resp.sendRedirect(welcomeURL);
					return;
					
				} else if(doesWelcomeExist(enURL)){
					resp.sendRedirect(enURL);
					return;
				} else {
					resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
					return;
				}
			}
		} catch (Exception e) {
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// POST is answered exactly as GET; the request body is not read.
		doGet(req,resp);
	}
	
	/**
	 * Checks if the welcome file exists
	 * @param welcomeURL
	 * @return true if the welcome URL exists
	 */

	public static boolean doesWelcomeExist(String welcomeURL) {
		// Starts true and only the catch blocks clear it, so a probe succeeds when connect and
		// getContent both return without throwing.
		boolean doesExist = true;
		try {
			if(welcomeURL.startsWith("https")) { //$NON-NLS-1$
			 // Create a trust manager that does not validate certificate chains
		    TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
		            public X509Certificate[] getAcceptedIssuers() {
		                return null;
		            }
		            public void checkClientTrusted(X509Certificate[] certs, String authType) {
		            }
		            public void checkServerTrusted(X509Certificate[] certs, String authType) {
		            }
		        }
		    };
		    // Create an SSL context with the all-trusting trust manager
		    SSLContext sc = SSLContext.getInstance("SSL"); //$NON-NLS-1$
		    // No key managers are passed, so no client certificate is offered.
		    sc.init(null, trustAllCerts, new SecureRandom());
		    // Create all-trusting host name verifier
		    HostnameVerifier hv = new HostnameVerifier() {
		        public boolean verify(String urlHostName, SSLSession session) {
		            return true;
		        }
		    };
			HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(welcomeURL).openConnection();
		    // Install the all-trusting trust manager and host verifier on this connection alone
		    urlConnection.setSSLSocketFactory(sc.getSocketFactory());
		    urlConnection.setHostnameVerifier(hv);
				
			// Waiting for response data is bounded by 5000 ms.
			urlConnection.setReadTimeout(5000);
			urlConnection.connect();
			try {
				// For an HTTP connection, an error status such as 404 makes the content read
				// throw, which lands in the catch and yields false.
				urlConnection.getContent();
			} finally {
				urlConnection.disconnect();
			}
			} else {
				URLConnection urlConnection = new URL(welcomeURL).openConnection();
				urlConnection.setReadTimeout(5000);
				urlConnection.connect();
				try {
					urlConnection.getContent();
				} finally {
					((HttpURLConnection) urlConnection).disconnect();
				}
			}
		} catch (Exception urle) {
			doesExist = false;
		}
		if(!doesExist) {
			try {
				welcomeURL = welcomeURL.replace("localhost", "[::1]"); //$NON-NLS-1$ //$NON-NLS-2$
			// Reset before the retry so only a second failure, caught below, makes the result
			// false.
			doesExist = true;
			if(welcomeURL.startsWith("https")) { //$NON-NLS-1$
				 // Create a trust manager that does not validate certificate chains
			   TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
			           public X509Certificate[] getAcceptedIssuers() {
			               return null;
			           }
			           public void checkClientTrusted(X509Certificate[] certs, String authType) {
			           }
			           public void checkServerTrusted(X509Certificate[] certs, String authType) {
			           }
			       }
			   };
			   // Create an SSL context with the all-trusting trust manager
			   SSLContext sc = SSLContext.getInstance("SSL"); //$NON-NLS-1$
			   sc.init(null, trustAllCerts, new SecureRandom());
			   // Create all-trusting host name verifier
			   HostnameVerifier hv = new HostnameVerifier() {
			       public boolean verify(String urlHostName, SSLSession session) {
			           return true;
			       }
			   };
			HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(welcomeURL).openConnection();
			   // Install the all-trusting trust manager and host verifier on this connection alone
			   urlConnection.setSSLSocketFactory(sc.getSocketFactory());
			   urlConnection.setHostnameVerifier(hv);
				
			urlConnection.setReadTimeout(5000);
			urlConnection.connect();
			try {
				urlConnection.getContent();
			} finally {
				urlConnection.disconnect();
			}
			} else {
				URLConnection urlConnection = new URL(welcomeURL).openConnection();
				urlConnection.setReadTimeout(5000);
				urlConnection.connect();
				try {
					urlConnection.getContent();
				} finally {
					((HttpURLConnection) urlConnection).disconnect();
				}
			}
			} catch(Exception e) {
				doesExist = false;
			}
		}
		// True if either the original address or the [::1] rewrite answered.
		return doesExist;
	}
	
	/**
	 * Turns a locale such as "de_DE" into "de", and one such as "pt_BR" into "pt/BR".
	 * @param currLocale
	 */
	public String processLocale(String currLocale){
		String locale = ""; //$NON-NLS-1$
		int underscoreIndex = -1;
		// Only the first underscore splits language from country; a null argument throws here,
		// which doGet turns into a 500.
		underscoreIndex = currLocale.indexOf("_"); //$NON-NLS-1$
		if (underscoreIndex!= -1){
			String language = currLocale.substring(0, underscoreIndex);
			// The country is lowercased so that "de_DE" compares equal to its language "de".
			String country = currLocale.substring(underscoreIndex+1, currLocale.length()).toLowerCase();
			// With more parts, "sr_RS_Latn" gives country "rs_latn", not equal to "sr", and the
			// replace covers every underscore, producing "sr/RS/Latn".
			if (language.equals(country))
				locale = language;
			else
				locale = currLocale.replace("_","/"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else{
			// A locale without an underscore, such as "fr", is returned unchanged.
			locale = currLocale;
		}
		return (locale);
	}

}
