/*
 * Static helpers that open an HttpURLConnection for a URL and method, then read its response. They
 * follow a 3xx reply that has a Location header by opening a new GET connection and recursing.
 */
package com.pelnobex.campusm.object;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the HTTP connections of the web service calls.
 */
public class HttpClientGenerator {

	/**
	 * @param method - "GET" or "POST"; a POST connection takes output
	 */
	public static HttpURLConnection getHttpURLConnection(String url, String method) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			connection.setDoOutput(method.equals("POST"));
			return connection;
		} catch (IOException e) {
			// An IOException from opening the connection or setting the method becomes an
			// unchecked RuntimeException, so callers declare nothing.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Follows the redirects that HttpURLConnection does not follow itself (those changing protocol)
	 * and returns the answer's body, the error body for an HTTP error.
	 */
	public static InputStream openConnectionCheckRedirects(HttpURLConnection connection) throws IOException {
		int status = connection.getResponseCode();
		String location = connection.getHeaderField("Location");
		if (status >= 300 && status < 400 && location != null) {
			return openConnectionCheckRedirects(getHttpURLConnection(new URL(connection.getURL(), location).toString(), "GET"));
		}
		// A status of 400 or more returns the error stream so the error body stays readable. A 3xx
		// without Location falls through to getInputStream.
		return status >= 400 ? connection.getErrorStream() : connection.getInputStream();
	}
}
