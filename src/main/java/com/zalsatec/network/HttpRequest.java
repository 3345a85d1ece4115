/*
 * Immutable holder for one URL with its connect and read timeouts. The fields are set only in the
 * constructor and nothing is checked, so negative values pass through exactly as given.
 */
package com.zalsatec.network;

/**
 * One request for HttpRequester: the URL and its timeouts in milliseconds; 0 means the requester's
 * default.
 */
public class HttpRequest {
    private final String url;
    private final int connectTimeout;
    private final int readTimeout;

    public HttpRequest(String url, int connectTimeout, int readTimeout) {
        this.url = url;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    public String getUrl() {
        return url;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }
}
