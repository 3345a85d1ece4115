/*
 * Sends three strings, source, target and name, to api.confirmLogin and hands the JSON reply, with
 * its response code, to a CopyCallback.
 */
package com.zalsatec.network.request;

import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

public class CopyTask extends AbstractAsyncOperation {
    private JSONObject result;
    private CloudApi api;
    private String source;
    private String target;
    private String name;
    /**
     * Package-private, unlike the other fields, so code in this package can read or replace the
     * callback before doPost runs.
     */
    CopyCallback callback;

    public interface CopyCallback {
        void onResult(int responseCode, JSONObject response);
    }

    public CopyTask(String source, String target, String name, CopyCallback callback) {
        api = new ApiRequestClient();
        this.source = source;
        this.target = target;
        this.name = name;
        this.callback = callback;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {
        result = api.confirmLogin(source, target, name);
    }

    @Override
    protected void doPost() throws Exception {
        if (callback == null) return;
        if (result != null) {
            callback.onResult(result.optInt(RequestParser.responseCodeKey), result);
        } else {
            // Reached when doExecute left result null, as when the call gave back null. The caller
            // then sees code 0 and no response.
            callback.onResult(0, null);
        }
    }
}
