/*
 * Turns one HttpRequest into a single HttpURLConnection exchange and returns the resulting
 * HttpResponse2. execute opens the connection, adding a TLS socket factory when the request is
 * secure, then sets fixed options and timeouts. It copies the Content-Type and any extra headers,
 * sets the method and, for POST, writes the body. Reading the response and disconnecting are left
 * to HttpResponse2.fromConnection.
 */
package com.lenovo.lps.reaper.sdk.http;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * HTTP executor.
 */
public final class HttpExecutor {

	/**
	 * Sends the HTTP request.
	 * 
	 */
	public static HttpResponse2 execute(HttpRequest request)
			throws IOException, KeyManagementException, NoSuchAlgorithmException {

		HttpURLConnection connection = openConnection(request.getUrl(),
				request.isSecure());

		connection.setDoInput(true);
		connection.setUseCaches(false);
		// The connect timeout is fixed at 300000 ms (five minutes); only the read timeout comes
		// from the request.
		connection.setConnectTimeout(300000);
		connection.setReadTimeout(request.getTimeout());
		// Make sure keep alive connection is off.
		connection.setRequestProperty("Connection", "close");

		// Headers are applied after the Connection: close property, so a Connection entry in the
		// request's header map replaces it.
		applyHeaders(connection, request);
		// Setting the method and writing the body must happen before fromConnection asks for the
		// response, since both need a connection that has not yet connected.
		applyMethod(connection, request);

		return HttpResponse2.fromConnection(connection);
	}

	private static HttpURLConnection openConnection(URL url, boolean secure)
			throws IOException, KeyManagementException, NoSuchAlgorithmException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		if (secure) {
			// TLS with the platform's default certificate and hostname checks
			SSLContext context = SSLContext.getInstance("TLS");
			// Null key managers, trust managers and random source make init fall back to the
			// installed default providers.
			context.init(null, null, null);
			HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
			httpsConnection.setSSLSocketFactory(context.getSocketFactory());
		}
		return connection;
	}

	private static void applyHeaders(HttpURLConnection connection,
			HttpRequest request) {
		connection.setRequestProperty("Content-Type", request.getContentType());

		Map headers = request.getHeaders();
		if (headers != null) {
			Iterator it = headers.keySet().iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				connection.setRequestProperty(key, (String) headers.get(key));
			}
		}
	}

	private static void applyMethod(HttpURLConnection connection,
			HttpRequest request) throws IOException {

		int m = request.getMethod();
		switch (m) {
		case 0:
			connection.setRequestMethod("GET");
			break;
		case 1:
			connection.setRequestMethod("POST");
			writeBody(connection, request);
			break;
		default:
			throw new IllegalStateException("Unknown method type.");
		}
	}

	private static void writeBody(HttpURLConnection connection,
			HttpRequest request) throws IOException {
		byte[] body = request.getBodyBytes();
		if (body != null) {
			connection.setDoOutput(true);
			if (request.isRawUpload()) {
				// With raw upload the body length is declared up front, so the connection streams
				// the bytes rather than buffering them to work out Content-Length.
				connection.setFixedLengthStreamingMode(body.length);
			}
			DataOutputStream out = new DataOutputStream(
					connection.getOutputStream());
			out.write(body);
			out.close();
		}
	}

}
