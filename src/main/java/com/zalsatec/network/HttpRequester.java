/*
 * Sends HTTP requests through HttpURLConnection and wraps each result as an HttpResponse2 holding
 * the status code, a body stream and the headers. doPost writes the parameters as a URL-encoded
 * form body and doGet appends them as a query string, both built by buildQueryString and both
 * turning zero timeouts into 60 seconds. download first makes a cookie-carrying request through
 * resolveDownloadUrl to get a redirect target, then fetches that target and records its
 * Content-Length. The last connection and stream are kept in fields that each call overwrites, so
 * one instance serves one request at a time.
 */
package com.zalsatec.network;

import android.util.Log;

import com.zalsatec.model.trans.TaskInfo;
import com.zalsatec.model.trans.internal.TransferException;
import com.zalsatec.util.FileUtils;
import com.zalsatec.util.Logger;
import com.zalsatec.util.helper.StringUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequester {
    /**
     * Passed on to the returned HttpResponse2 and not closed by this class.
     */
    private InputStream inputStream = null;
    private HttpURLConnection connection = null;

    public HttpResponse2 doPost(Map<String, Object> params, HttpRequest request, Map<String, String> property, String cookie)
            throws IOException {
        String parameters = buildQueryString(params);

        String url = request.getUrl();
        URL realUrl = new URL(url);
        connection = (HttpURLConnection) realUrl.openConnection();
        connection.setRequestMethod("POST");

        int connTimeout = request.getConnectTimeout();
        // A timeout of 0 from the request becomes 60 000 ms, so 0 cannot select
        // HttpURLConnection's wait-forever setting.
        if (connTimeout == 0) {
            connTimeout = 60 * 1000;
        }

        int readTimeout = request.getReadTimeout();
        if (readTimeout == 0) {
            readTimeout = 60 * 1000;
        }

        connection.setConnectTimeout(connTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setDoInput(true);
        connection.setDoOutput(true);

        // The cookie argument is sent as the User-Agent header, and applyHeaders runs after it, so
        // an entry in property with the same name replaces it.
        if (cookie != null) {
            connection.setRequestProperty("User-Agent", cookie);
        }
        if (property != null) {
            applyHeaders(property, connection);
        }

        // the body may carry credentials, so it is not logged
        Log.d(LOG_TAG, formatLogMessage(POST, url, null));
        // With no parameters the output stream is still opened and closed, sending a POST with an
        // empty body.
        if (parameters != null) {
            byte[] bytes = parameters.getBytes();
            connection.getOutputStream().write(bytes, 0, bytes.length);
        }
        connection.getOutputStream().flush();
        connection.getOutputStream().close();
        // getResponseCode sends the request and waits for the status.
        int responseCode = connection.getResponseCode();

        // Any status other than 200, other 2xx codes included, is returned with the error stream,
        // which HttpURLConnection gives as null when the server sent no body.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            Log.e(LOG_TAG, "responseCode:" + responseCode);
            inputStream = connection.getErrorStream();
        } else {
            Log.d(LOG_TAG, "HTTP doPost Method: [responseCode = " + responseCode
                    + "]  URL= " + url);
            inputStream = connection.getInputStream();
        }
        return new HttpResponse2(responseCode,
                inputStream,
                connection.getHeaderFields());
    }

    public HttpResponse2 doGet(Map<String, Object> params, HttpRequest request, Map<String, String> property, String cookie)
            throws IOException {
        String parameters = null;

        String url = request.getUrl();
        if (params != null) {
            // Example: {"q":"a b"} turns a URL ending in /x into /x?q=a+b.
            url = url + "?" + buildQueryString(params);
        }

        URL realUrl = new URL(url);
        connection = (HttpURLConnection) realUrl.openConnection();
        connection.setRequestMethod(GET);
        // Redirects are not followed, so a 3xx reply comes back as a non-200 status with the error
        // stream.
        connection.setInstanceFollowRedirects(false);

        int connTimeout = request.getConnectTimeout();
        if (connTimeout == 0) {
            connTimeout = 60 * 1000;
        }

        int readTimeout = request.getReadTimeout();
        if (readTimeout == 0) {
            readTimeout = 60 * 1000;
        }

        connection.setConnectTimeout(connTimeout);
        connection.setReadTimeout(readTimeout);

        connection.setRequestProperty("Accept", "application/json");
        if (cookie != null) {
            connection.setRequestProperty("User-Agent", cookie);
        }
        connection.setRequestProperty("Charset", "UTF-8");

        if (property != null) {
            applyHeaders(property, connection);
        }

        // The query is already part of url, so the PARAM field logs null.
        Log.d(LOG_TAG, formatLogMessage(GET, url, parameters));
        int responseCode = connection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            Log.e(LOG_TAG, "responseCode:" + responseCode);
            inputStream = connection.getErrorStream();
        } else {
            Log.d(LOG_TAG, "HTTP doGet Method: [responseCode = " + responseCode
                    + "]  URL= " + url);
            inputStream = connection.getInputStream();
        }

        return new HttpResponse2(responseCode,
                inputStream,
                connection.getHeaderFields());
    }

    /**
     * for redirect.
     */
    public HttpResponse2 download(HttpRequest request, Map<String, String> property, String postHttpAgent) throws IOException,
            FileNotFoundException, KeyManagementException, NoSuchAlgorithmException, TransferException {
        HttpResponse2 result = null;

        // Holds a redirect target, the text "404", or null when the first reply's error body was
        // not JSON; other failures arrive as TransferException.
        String url = resolveDownloadUrl(request);

        // "404" is the marker resolveDownloadUrl returns for a missing file, turned here into
        // FileNotFoundException.
        if (Integer.toString(HttpURLConnection.HTTP_NOT_FOUND).equals(url)) {
            throw new FileNotFoundException();
        } else {
            URL realUrl = new URL(url);
            // This second connection sets no timeouts and sends no cookie, only the given
            // User-Agent and headers; it does not follow redirects, since resolveDownloadUrl
            // cleared the static default.
            connection = (HttpURLConnection) realUrl.openConnection();

            if (postHttpAgent != null) {
                connection.setRequestProperty("User-Agent", postHttpAgent);
            }
            if (property != null) {
                applyHeaders(property, connection);
            }

            int responseCode = connection.getResponseCode();
            long contentLength = -1;
            //responseCode is 206 when use range.
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                Log.d(DOWNLOAD_LOG_TAG, "responseCode:" + responseCode + "on download url:" + realUrl);
                inputStream = connection.getInputStream();
                contentLength = getDownloadLength(connection);
            } else {
                Log.e(DOWNLOAD_LOG_TAG, "responseCode:" + responseCode + "on download url:" + realUrl);
                // -1 marks an unknown length for a failed reply, apart from the 0
                // getDownloadLength gives when the header is absent.
                contentLength = -1;
                inputStream = connection.getErrorStream();
            }
            result = new HttpResponse2(responseCode, inputStream, connection.getHeaderFields());
            result.setContentLength(contentLength);
        }
        return result;
    }

    /**
     * Scans header keys by index because the exact-case key "Content-Length" is matched; returns
     * 0, not -1, when the header is missing. Index 0 is the status line, whose key is null.
     */
    private long getDownloadLength(HttpURLConnection conn) {
        int index = 1;
        String headerKey;
        while (true) {
            headerKey = conn.getHeaderFieldKey(index);
            if (headerKey == null) {
                return 0;
            }

            if (headerKey.equals("Content-Length")) {
                break;
            }
            index++;
        }

        // Example: keys null, "Date", "Content-Length" stop at index 2 and parse that header's
        // value; a non-numeric value throws NumberFormatException.
        return Long.parseLong(conn.getHeaderField(index));
    }

    private String resolveDownloadUrl(HttpRequest request) throws IOException, NoSuchAlgorithmException, KeyManagementException,
            TransferException {
        String url = request.getUrl();
        URL realUrl = new URL(url);
        // setFollowRedirects is static and changes the default for every HttpURLConnection created
        // afterwards in the process, the one download opens next included.
        HttpURLConnection.setFollowRedirects(false);
        HttpURLConnection connection = (HttpURLConnection) realUrl.openConnection();
        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        connection.setDoOutput(false);
        connection.setUseCaches(false);

        connection.setDefaultUseCaches(false);
        connection.setInstanceFollowRedirects(false);
        connection.setReadTimeout(10000);
        connection.setConnectTimeout(10000);
        // Only this first request carries the session cookie; the Location it yields is then
        // fetched without it.
        connection.addRequestProperty("Cookie", RequestParser.getCookieHeader());

        int responseCode = connection.getResponseCode();
        // Only 302 is read as a redirect; 301, 303 or 307 fall to the error branch below.
        if (responseCode == 302) {
            String redirectUrl = connection.getHeaderField("Location");
            Logger.debug(LOG_TAG, "redirect download url to: " + redirectUrl);
            return redirectUrl;
        } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
            return Integer.toString(HttpURLConnection.HTTP_NOT_FOUND);
        } else {
            // Any other status is read as a JSON error body: a non-empty "message" becomes the
            // TransferException text, else TaskInfo.ERROR_UNKNOWN is used; either
            // TransferException passes through the JSONException handler.
            String response = FileUtils.readStreamToString(connection.getErrorStream());
            JSONObject json;
            try {
                json = new JSONObject(response);
                String errMsg = json.optString("message");
                if (!StringUtils.isEmpty(errMsg)) {
                    throw new TransferException(errMsg);
                }

                throw new TransferException(TaskInfo.ERROR_UNKNOWN);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Reached only when the error body does not parse as JSON.
            return null;
        }
    }

    /**
     * Returns null for a null or empty map, but an empty string when every entry is skipped.
     * Example: {"a":"x y","ids":["1","2"]} gives "a=x+y&ids=1&ids=2", in the map's iteration
     * order.
     */
    private String buildQueryString(Map<String, Object> params) throws UnsupportedEncodingException {
        if (params == null || params.size() < 1) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        Set<Entry<String, Object>> entries = params.entrySet();
        for (Entry<String, Object> entry : entries) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Entries with a null key or value are dropped without a log line.
            if (key == null || value == null) {
                continue;
            }

            if (value instanceof String) {
                builder.append(key);
                builder.append("=");
                builder.append(URLEncoder.encode((String) value,
                        "UTF-8"));
                builder.append("&");
            } else if (value instanceof List<?>) {
                String listStr = buildListParams(key, (List<?>) value);
                if (listStr != null) {
                    builder.append(listStr);
                }
            } else if (value instanceof String[]) {
                String arrayStr = buildArrayParams(key, (String[]) value);
                if (arrayStr != null) {
                    builder.append(arrayStr);
                }
            } else {
                builder.append(key);
                builder.append("=");
                builder.append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
                builder.append("&");
            }
        }
        // drop the trailing "&"
        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }

    /**
     * Null keys are skipped and a null value is sent as an empty header; setRequestProperty
     * replaces any value already set under the same name.
     */
    public static void applyHeaders(Map<String, String> property, HttpURLConnection conn) {
        if (property != null) {
            Set<Entry<String, String>> iter = property.entrySet();
            for (Entry<String, String> entry : iter) {
                String key = entry.getKey();
                String val = entry.getValue();

                if (key != null) {
                    conn.setRequestProperty(key, val != null ? val : "");
                }
            }
        } else {
            Log.w(LOG_TAG, "extra headers is null.");
        }
    }


    private String buildListParams(String key, List<?> lst) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();

        if (lst != null && lst.size() > 0) {
            for (Object o : lst) {
                // Non-String elements are skipped, so a list holding only numbers yields an empty
                // string and adds nothing.
                if (o instanceof String) {
                    builder.append(key);
                    builder.append("=");
                    builder.append(URLEncoder.encode((String) o, "UTF-8"));
                    builder.append("&");
                }
            }

            return builder.toString();
        } else {
            return null;
        }
    }

    private String buildArrayParams(String key, String[] array) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();

        if (array != null && array.length > 0) {
            for (Object o : array) {
                builder.append(key);
                builder.append("=");
                builder.append(URLEncoder.encode((String) o, "UTF-8"));
                builder.append("&");
            }

            return builder.toString();
        } else {
            return null;
        }
    }

    /**
     * paraString may be null, which StringBuilder appends as the text "null".
     */
    private String formatLogMessage(String method, String URL, String paraString) {
        StringBuilder value = new StringBuilder();
        value.append("HTTP ");
        value.append(method);
        value.append(" URL:");
        value.append(URL);
        value.append("---PARAM:");
        value.append(paraString);
        return value.toString();
    }

    private final static String GET = "GET";
    private final static String POST = "POST";
    private final static String LOG_TAG = "ZalsaTec:NetConnect";
    private final static String DOWNLOAD_LOG_TAG = "ZalsaTec:Download";
}
