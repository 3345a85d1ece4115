/*
 * Reads the status code and body text from an HttpURLConnection and packages them in one object.
 * fromConnection returns early with status -1 when no code is available. Otherwise it reads the
 * whole input stream into memory and decodes it with the charset named in Content-Type, or
 * ISO-8859-1 when none is given. It then closes the streams and disconnects.
 */
package com.lenovo.lps.reaper.sdk.http;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

/**
 * Response from the HTTP request.
 */
public final class HttpResponse2 {

    private int statusCode = -1;
    private String body = null;
	
    private HttpResponse2() {
        // Hide the constructor.
    }
	
    public static HttpResponse2 fromConnection(HttpURLConnection connection)
            throws IOException {
        
        HttpResponse2 rv = new HttpResponse2();
		
        // -1 is returned by getResponseCode() if the response code could not be 
        // retrieved; the status code then stays -1.
        if (connection.getResponseCode() == -1) {
            connection.disconnect();
            return rv;
        }
		
        rv.setStatusCode(connection.getResponseCode());
		
        int len = connection.getContentLength();    // -1 if the length is unknown;
                                                // the body is then still read to end of stream.
        BufferedInputStream in = null;
        ByteArrayOutputStream os = null;
        
        try {
            // The content length presizes the buffer; an unknown length of -1 becomes an initial
            // capacity of 0, and the buffer grows as bytes arrive.
            os 
                = new ByteArrayOutputStream(Math.max(len, 0));
            
            in 
                = new BufferedInputStream(connection.getInputStream());
            
            byte[] buffer = new byte[1024];
				
            int bytesRead;				
            while ((bytesRead = in.read(buffer)) != -1) {
                os.write(buffer, 0, bytesRead);
            }

            rv.setBody(os.toString(parseCharset(connection.getContentType())));
        } catch (UnsupportedEncodingException uee) {
            // If the named charset is not supported, the bytes already read are decoded with the
            // platform default charset instead.
            if (os != null) {
                rv.setBody(os.toString());
            }
        } finally {
            if (os != null) {
                os.close();
            }
            
            if (in != null) {
                in.close();
            }
            
            if (connection != null) {
                // The streams are closed and the connection disconnected even when reading fails;
                // any IOException still propagates to the caller.
                connection.disconnect();
            }
        }
        
        return rv;
    }

    /**
     * @return Status code returned from the server.
     */
    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
    
    public void setBody(String body) {
        this.body = body;
    }
    
    /**
     * @return Content of the response.
     */
    public String getBody() {
        return body;
    }
    
    /**
     * Scans the parts after the media type for an exact, case-sensitive charset key: text/html;
     * charset=UTF-8 splits into text/html and charset=UTF-8, giving UTF-8.
     */
    private static String parseCharset(String type) {
        if (type != null) {
            final String[] parts = type.split(";");
            
            for (int i = 1; i < parts.length; i++) {
                final String t = parts[i].trim();
                final String[] keyValue = t.split("=");
                
                if (keyValue.length == 2 && keyValue[0].equals("charset")) {
                    return keyValue[1];
                }
            }
        }
        
        return "ISO-8859-1";
    }
}
