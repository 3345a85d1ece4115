/*
 * Holds the builder's field values for HttpExecutor to read through getters. The body is either
 * the builder's raw bytes or, when none were set, the parameters form-encoded as UTF-8, and that
 * encoding is redone on each call to getBodyBytes.
 */
package com.lenovo.lps.reaper.sdk.http;

import com.lenovo.lps.reaper.sdk.util.GatedLog;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

/**
 * Http request object.
 */
public final class HttpRequest {

	private int method;
	private URL url;
	private String contentType;
	private Map headers;
	private Map params;
	private byte[] bodyBytes;
	private boolean secure;
	private int timeout;
	private boolean rawUpload;

	/**
	 * Creates a HTTP request from a builder.
	 * 
	 */
	public HttpRequest(HttpRequestBuilder builder) {
		this.method = builder.method;
		this.url = builder.url;
		this.contentType = builder.contentType;
		this.headers = builder.headers;
		this.params = builder.params;
		this.bodyBytes = builder.body;
		this.secure = builder.secure;
		this.timeout = builder.timeout;
		this.rawUpload = builder.rawUpload;
	}

	/**
	 * Each key and value is URL-encoded and every pair ends with '&', so {a=1, b=x y} gives
	 * a=1&b=x+y&. Pair order follows the map's iteration order, and an unsupported encoding is
	 * rethrown as an unchecked exception.
	 */
	private byte[] encodeForm(Map formFields, String encoding) {
		StringBuilder rv = new StringBuilder();
		try {
			for (Iterator iter = formFields.entrySet().iterator(); iter
					.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				rv.append(URLEncoder.encode((String) entry.getKey(), encoding));
				rv.append('=');
				rv.append(URLEncoder.encode((String) entry.getValue(), encoding));
				rv.append('&');
			}
			return rv.toString().getBytes(encoding);
		} catch (UnsupportedEncodingException uee) {
			throw new RuntimeException("Encoding not supported: " + encoding,
					uee);
		}
	}

	private byte[] encodeParams() {
		// An absent or empty parameter map yields null, so writeBody sends no body at all.
		if (this.params != null && this.params.size() > 0) {
			return encodeForm(this.params, "UTF-8");
		}

		return null;
	}

	public int getMethod() {
		return this.method;
	}

	/**
	 * @see com.lenovo.lps.reaper.sdk.util.GatedLog
	 */
	public URL getUrl() {
        // Each call logs the URL through GatedLog before returning it.
        GatedLog.debugIfEnabled("Request", this.url.toString());
		return this.url;
	}

	public String getContentType() {
		return this.contentType;
	}

	public Map getHeaders() {
		return this.headers;
	}

	public byte[] getBodyBytes() {
		// bodyBytes take precedence over the encoded params
		if (this.bodyBytes != null) {
			return this.bodyBytes;
		}

		// Nothing is cached, so the parameters are encoded again on every call.
		return encodeParams();
	}

	public boolean isSecure() {
		return secure;
	}

	public int getTimeout() {
		return timeout;
	}

	public boolean isRawUpload() {
		return rawUpload;
	}

}
