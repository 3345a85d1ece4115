/*
 * Performs one api.newboxAuth request from client credentials, a redirect URI, a state value and a
 * force-refresh flag, and delivers the JSON reply through a ResultCallback. Both constructors
 * funnel into init, which fills every field and creates the ApiRequestClient. doExecute then
 * stores the reply in result and doPost reads it back, so doPost depends on doExecute having run.
 */
package com.zalsatec.api.login;

import android.util.Log;

import com.zalsatec.model.listener2.ResultCallback;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;
import com.zalsatec.net.AbstractAsyncOperation;

import org.json.JSONObject;

public class BoxAuthTask extends AbstractAsyncOperation {

    public BoxAuthTask(int type, String clientId, String clientSecret, String redirectUri, String state2, boolean forceRefresh, ResultCallback callback) {
        init(type, clientId, clientSecret, redirectUri, state2, forceRefresh, callback);
    }

    /**
     * Behaves the same as the full constructor, with forceRefresh fixed to false.
     */
    public BoxAuthTask(int type, String clientId, String clientSecret, String redirectUri, String state2, ResultCallback callback) {
        init(type, clientId, clientSecret, redirectUri, state2, false, callback);
    }

    private int type;
    private String clientId;
    private String clientSecret;
    private String redirectUri;
    private String state2;
    /**
     * This initializer is declared below the constructors but runs before any constructor body, so
     * the value init assigns always wins.
     */
    private boolean forceRefresh = false;

    private JSONObject result;
    ResultCallback callback;

    private CloudApi api;

    private void init(int type, String clientId, String clientSecret, String redirectUri, String state2, boolean forceRefresh, ResultCallback callback) {
        // Logs at error level under tag LOGIN on every construction, not only on failure.
        Log.e("LOGIN", "New Box Auth");
        this.type = type;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.redirectUri = redirectUri;
        this.state2 = state2;
        this.forceRefresh = forceRefresh;

        api = new ApiRequestClient();
        this.callback = callback;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {
        result = api.newboxAuth(type, clientId,
                clientSecret, redirectUri, state2, forceRefresh);
    }

    @Override
    protected void doPost() throws Exception {
        if (callback != null) {
            if (result != null) {
                callback.onResult(result.optInt(RequestParser.responseCodeKey), result);
            } else {
                // Code 0 with a null response means no JSON object came back.
                callback.onResult(0, null);
            }
        }
    }
}
