package com.lenovo.lps.reaper.sdk.http;

import android.os.Build;
import android.util.ArrayMap;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Builder for http requests.
 * 
 */
public final class HttpRequestBuilder {

	/* package */URL url;
	/* package */Map headers;
	/* package */Map params;
	/* package */byte[] body;
	/* package */int method = 0;
	/* package */String contentType = "text/plain; charset=ISO-8859-1";
	/* package */boolean secure = false;
	/* package */int timeout = 300000;
	/* package */boolean rawUpload = false;

	/**
	 * Returns a HTTP request. Method setUrl should be called in order to make
	 * this builder valid.
	 * 
	 */
	public HttpRequest build() {
		return new HttpRequest(this);
	}

	/**
	 * Sets HTTP method. By default, GET is set.
	 */
	public HttpRequestBuilder setMethod(int method) {
		this.method = method;
		return this;
	}

	/**
	 * Sets Content-Type. By default, text/plain; charset=ISO-8859-1 is set.
	 */
	public HttpRequestBuilder setContentType(String contentType) {
		this.contentType = contentType;
		return this;
	}

	/**
	 * Add headers to the request. If the key already existed, then the value
	 * will be overridden.
	 * 
	 */
	public HttpRequestBuilder addHeader(String key, String value) {

		if (this.headers == null) {
			// Headers use ArrayMap from API 19 on, params only above 19; either way the iteration
			// order of entries is not insertion order guaranteed.
			if (Build.VERSION.SDK_INT >= 19) {
				this.headers = new ArrayMap();
			} else {
				this.headers = new HashMap();
			}
		}

		// Removing first is not needed for put to replace the value; put alone overwrites.
		if (this.headers.containsKey(key)) {
			this.headers.remove(key);
		}

		this.headers.put(key, value);

		return this;
	}

	/**
	 * Sets URL as the destination this request is going to send to. This method
	 * cannot be omitted.
	 */
	public HttpRequestBuilder setUrl(URL url) {
		this.url = url;
		return this;
	}

	/**
	 * Sets secure or not. If true then the connection is set up with a TLS
	 * socket factory.
	 * 
	 */
	public HttpRequestBuilder setSecure(boolean secure) {
		this.secure = secure;
		return this;
	}

	/**
	 * Sets body. If set, it is sent instead of the parameters.
	 * 
	 */
	public HttpRequestBuilder setBody(byte[] content) {
		// The body wins over params for any POST, and params are then never sent.
		this.body = content;
		return this;
	}

	/**
	 * Sets HTTP read timeout in milliseconds. If not set, the default
	 * value is used.
	 * 
	 */
	public HttpRequestBuilder setTimeout(int timeout) {
		// Used only as the read timeout; the connect timeout is fixed separately.
		this.timeout = timeout;
		return this;
	}

	/**
	 * Adds a parameter for HTTP request.
	 */
	public HttpRequestBuilder addParam(String key, String value) {
		if (this.params == null) {
			if (Build.VERSION.SDK_INT > 19) {
				this.params = new ArrayMap();
			} else {
				this.params = new HashMap();
			}
		}

		if (this.params.containsKey(key)) {
			this.params.remove(key);
		}

		this.params.put(key, value);

		return this;
	}

	/**
	 * Sets raw upload: the body is streamed as it is, in fixed-length mode, without buffering.
	 */
	public HttpRequestBuilder setRawUpload(boolean rawUpload) {
		this.rawUpload = rawUpload;
		return this;
	}

}
