/*
 * Sends HTTP requests through HttpRequester and turns the replies into JSONObjects, with the
 * status code stored under ResponseCode. A single static session cookie, set by setSessionId or
 * setCookie and joined with the device language, goes out as the Cookie header. The thread-local
 * execFlag, set by AbstractAsyncOperation.execute, decides whether errors carry the RUNTIME_
 * prefix. request repeats failed network attempts up to httpRetryTimes and broadcasts a
 * session-timeout intent when the server rejects the session. getDownloadData sends a download
 * request, with a byte Range header when one is asked for.
 */
package com.zalsatec.network;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.util.FileUtils;
import com.zalsatec.util.Logger;
import com.zalsatec.util.ServerConfig;
import com.zalsatec.util.helper.CommonUtils;
import com.zalsatec.model.trans.internal.TransferException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestParser {
    /**
     * Put in front of an error code when execFlag is explicitly false, giving codes such as
     * RUNTIME_ERROR_1003.
     */
    public static String runtimeErrorPrefix = "RUNTIME_";
    public static String responseCodeKey = "ResponseCode";

    private static String separator = "_";

    public static String getUserAgent() {
        Context context = AppContext.getInstance();
        String version = FileUtils.getVersionName(context);
        // Joins the app version name, device model and SDK level with underscores after the fixed
        // client prefix.
        return "LDClientAndroid" + separator + version + separator + Build.MODEL + separator + "SDK" +
                Build.VERSION.SDK_INT;
    }

    /**
     * Counts total attempts, not extra retries: the loop runs with time 0 and 1, so a timeout is
     * tried again once.
     */
    private static int httpRetryTimes = 2;
    /**
     * Null until setSessionId or setCookie is called; each call replaces the whole value, so only
     * one name=value pair is held.
     */
    public static String sessionCookie = null;

    /**
     * Copies in 512-byte chunks until read returns -1; neither stream is closed here.
     */
    public static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        int bytesRead;
        byte[] buffer = new byte[512];
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }
    }

    public static void setSessionId(String sessionId) {
        sessionCookie = "X-LENOVO-SESS-ID" + "=" + sessionId;
    }

    public static void setCookie(String key, String value) {
        sessionCookie = key + "=" + value;
    }

    public static String getLanguageParam() {
        // Gives for example "language=en", taken from the current configuration locale.
        return "language" + "=" + AppContext.getInstance().getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * Joins with "&" in query-string form, while getCookieHeader joins the same parts with ";".
     */
    public static String getCookieWithLanguage() {
        String language = getLanguageParam();

        if (sessionCookie != null) {
            return sessionCookie + "&" + language;
        } else
            return language;
    }

    public static String getCookieHeader() {
        String language = getLanguageParam();

        if (sessionCookie != null) {
            return sessionCookie + ";" + language;
        } else
            return language;
    }

    public static final ThreadLocal<Boolean> threadFlag = new ThreadLocal<>();
    /**
     * Use a thread-local flag to determine whether current http transfer is to execute operation.
     */
    public static final ThreadLocal<Boolean> execFlag = new ThreadLocal<>();

    /**
     * make a http request
     *
     * @param url    request url
     * @param params request params
     * @param type   1 for get, 2 for post
     * @return JSONObject respose
     */
    public static JSONObject request(String url, Map<String, Object> params, int type) throws ServiceException {
        HttpRequester requester = new HttpRequester();

        // An empty URL is rejected with ERROR_1001 before any network check or request.
        if (url == null || url.isEmpty()) {
            Log.e("ZalsaTec:RequestParser", "HTTP url is null !!! ");
            throw new ServiceException("ERROR_1001", "Http url null");
        }

        String userAgent = getUserAgent();
        String cookie = getCookieHeader();
        Map<String, String> extra = null;

        // getCookieHeader always returns at least the language pair, so extra is always created
        // and always carries a Cookie header.
        if (cookie != null) {
            extra = new HashMap<>();
            extra.put("Cookie", cookie);
        }

        Context mContext = AppContext.getInstance();
        HttpRequest mHttpRequest = null;
        HttpResponse2 hr2 = null;
        for (int time = 0; time < httpRetryTimes; time++) {
            try {
                int network = CommonUtils.getNetworkType(mContext);
                if (network == 3) {
                    throw new ServiceException("ERROR_1003", mContext.getString(R.string.network_error));
                }
                // A new HttpRequest is built on each attempt.
                mHttpRequest = new HttpRequest(url, 0, 0);
                long start = System.currentTimeMillis();
                // A type other than 1 or 2 leaves hr2 null on the first attempt, so request
                // returns null.
                if (type == 1) {//get
                    hr2 = requester.doGet(params, mHttpRequest, extra, userAgent);
                } else if (type == 2) {//post
                    hr2 = requester.doPost(params, mHttpRequest, extra, userAgent);
                }
                if (hr2 == null)
                    return null;

                JSONObject resp;
                if (hr2.getContent() != null) {
                    InputStream is = hr2.getContent();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    copyStream(is, bos);
                    // ByteArrayOutputStream.toString decodes with the platform default charset.
                    String result = bos.toString();
                    Log.d("ZalsaTec:RequestParser", "url:[" + url + "],time spent:[" + (System.currentTimeMillis() - start) + "],result:[" + result + "]");
                    if (result.length() > 0) {
                        // A body starting with "{" is used as is, one starting with "[" is wrapped
                        // under "result", and any other text is dropped so that only the status is
                        // kept.
                        if (result.startsWith("{")) {
                            resp = new JSONObject(result);
                            resp.put(responseCodeKey, hr2.getStatusCode());
                            // A 401 whose code field is "Invalid session" broadcasts the timeout
                            // intent and returns null instead of the parsed body.
                            if (hr2.getStatusCode() == 401 && resp.has("code") && resp.optString("code").equals("Invalid session")) {
                                Intent intent = new Intent("box.zalsatec.session.timeout");
                                AppContext.getInstance().sendBroadcast(intent);
                                return null;
                            }
                            // Only replies from the auth endpoints update the saved login cookie.
                            if (url.contains(ApiEndpoint.NEWBOXAUTH.getPath()) || url.contains(ServerConfig.getInstance().getAuthPath()) || url.contains(ServerConfig.getInstance().getAltAuthPath())) {
                                saveSessionCookie(hr2.getHeaders(), resp);
                            }
                        } else if (result.startsWith("[")) {
                            JSONArray respArray = new JSONArray(result);
                            resp = new JSONObject();
                            resp.put("result", respArray);
                            resp.put(responseCodeKey, hr2.getStatusCode());
                        } else {
                            resp = new JSONObject();
                            resp.put(responseCodeKey, hr2.getStatusCode());
                        }
                    } else {
                        // An empty body is ERROR_1001 when execFlag is unset or true. When it is
                        // false, a non-200 status is RUNTIME_ERROR_1003 and a 200 gives only the
                        // status; for example, a 204 with the flag false throws
                        // RUNTIME_ERROR_1003.
                        if (null == execFlag.get() || execFlag.get()) {
                            throw new ServiceException("ERROR_1001", "Host null data");
                        } else {
                            if (hr2.getStatusCode() != 200) {
                                throw new ServiceException(runtimeErrorPrefix + "ERROR_1003", "Host null data");
                            } else {
                                resp = new JSONObject();
                                resp.put(responseCodeKey, hr2.getStatusCode());
                            }
                        }
                    }
                } else {
                    // With no content stream only the status is returned, and for a 302 the first
                    // Location header value is copied into the result.
                    resp = new JSONObject();
                    int statusCode = hr2.getStatusCode();
                    resp.put(responseCodeKey, statusCode);
                    if (statusCode == 302) {
                        String url1 = hr2.getHeaders().get("Location").get(0);
                        if (url1 != null && !url1.equals("")) {
                            resp.put("Location", url1);
                        }
                    }
                }

                return resp;
            } catch (JSONException e) {
                Log.e("ZalsaTec:RequestParser", "Json parse fail, " + url, e);
                if (null != execFlag.get() && !execFlag.get()) {
                    throw new ServiceException(runtimeErrorPrefix + "ERROR_1003", e.getMessage());
                }
                throw new ServiceException("ERROR_1004", e.getMessage());
            } catch (SocketTimeoutException e) {
                // On any attempt before the last, a timeout is swallowed and the loop tries again;
                // on the last attempt it throws ERROR_1002, or RUNTIME_ERROR_1003 when execFlag is
                // false.
                if (time == httpRetryTimes - 1) {
                    Log.e("ZalsaTec:RequestParser", "Socket timeout!!!" + url, e);

                    if (null != execFlag.get() && !execFlag.get()) {
                        throw new ServiceException(runtimeErrorPrefix + "ERROR_1003", e.getMessage());
                    }
                    throw new ServiceException("ERROR_1002", e.getMessage());
                }
            } catch (UnknownHostException e) {
                if (time == httpRetryTimes - 1) {
                    Log.e("ZalsaTec:RequestParser", "A UnknownHost exception, maybe network problem, " + url, e);
                    if (null != execFlag.get() && !execFlag.get())
                        throw new ServiceException(runtimeErrorPrefix + "ERROR_1003", e.getMessage());
                    throw new ServiceException("ERROR_1001", e.getMessage());
                }
            } catch (IOException e) {
                // This message is treated as an expired session: the timeout intent is broadcast
                // and null is returned at once, without retrying.
                if (e.getMessage() != null && e.getMessage().contains("No authentication challenges found")) {
                    Intent intent = new Intent("box.zalsatec.session.timeout");
                    AppContext.getInstance().sendBroadcast(intent);
                    return null;
                } else if (time == httpRetryTimes - 1) {
                    Log.e("ZalsaTec:RequestParser", "Json data io fail, " + url, e);
                    if (null != execFlag.get() && !execFlag.get())
                        throw new ServiceException(runtimeErrorPrefix + "ERROR_1008", e.getMessage());
                    throw new ServiceException("ERROR_1008", e.getMessage());
                }
            }
        }

        // Reached only if httpRetryTimes is not positive, because on the last attempt every caught
        // case either returns or throws.
        return null;
    }

    /**
     * Keeps the second Set-Cookie value (index 1) in AppContext.mLoginCookieInfo. With fewer than
     * two values the exception is caught and printed, and the old value stays.
     */
    public static void saveSessionCookie(Map<String, List<String>> headers, JSONObject resp) {
        for (String key : headers.keySet()) {
            if (key.equals("Set-Cookie")) {
                try {
                    AppContext.mLoginCookieInfo = headers.get(key).get(1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 下载文件流数据
     */
    public static HttpResponse2 getDownloadData(String url, long start, long end) throws IOException, FileNotFoundException, KeyManagementException, NoSuchAlgorithmException, TransferException {

        //start>=0 end>=0 start<=end
        if (start < 0 || end < 0 || start > end) {
            // An invalid range returns null instead of throwing, for example start 200 with end
            // 100.
            Logger.error("ZalsaTec:RequestParser", "getDownloadData: start < 0 || end < 0 || start > end");
            Logger.error("ZalsaTec:RequestParser", "getDownloadData: start:" + start + "end:" + end);
            return null;
        }

        HttpRequester requester = new HttpRequester();
        Map<String, String> extra = null;
        String cookie = getCookieHeader();

        if (cookie != null) {
            extra = new HashMap<>();
            extra.put("Cookie", cookie);
        }

        // A Range header is sent only when end is non-zero, so 0 and 0 download the whole file
        // without Range; e.g. 100 and 199 give "bytes=100-199".
        if (end != 0) {
            extra.put("Range", String.format(java.util.Locale.US, "bytes=%1$d-%2$d", start, end));
        }
        HttpRequest request = new HttpRequest(url, 0, 0);
        // Uses the same Cookie header and user agent as request, but there is no retry loop, so
        // IOException and transfer errors reach the caller.
        HttpResponse2 response = requester.download(request, extra, getUserAgent());

        if (response == null) {
            Logger.error("ZalsaTec:RequestParser", "getDownloadData: null response!");
            return null;
        }

        return response;
    }
}
