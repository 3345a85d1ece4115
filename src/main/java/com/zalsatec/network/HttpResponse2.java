/*
 * Holds one HTTP reply: status code, body stream, a copied header map and a content length that
 * stays -1 until setContentLength is called.
 */
package com.zalsatec.network;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HttpResponse2 {
    private InputStream content;
    private Map<String, List<String>> headers;
    private int statusCode;
    private long contentLength = -1;
    private String etag;

    public HttpResponse2(int statusCode, InputStream content, Map<String, List<String>> headers) {
        this.statusCode = statusCode;
        this.content = content;
        // Each header list is copied into a new map, so later changes to the connection's map do
        // not show here; the status line's null key is stored as "StatusLine".
        this.headers = new HashMap<String, List<String>>();
        Set<Map.Entry<String, List<String>>> entries = headers.entrySet();
        for (Map.Entry<String, List<String>> entry : entries) {
            List<String> newList = new ArrayList<String>();
            newList.addAll(entry.getValue());
            String key = entry.getKey();
            if (key == null) {
                key = "StatusLine";
            }
            this.headers.put(key, newList);
        }
        // Read from the original map under the key "httpETag"; etag stays null when that key is
        // absent or its list is empty.
        List<String> eTag = headers.get("httpETag");
        if (eTag != null && eTag.size() > 0) {
            this.etag = eTag.get(0);
        }
    }

    public InputStream getContent() {
        return content;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public long getContentLength() {
        return contentLength;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }
}
