/*
 * Sends a key, an index and a name to api.restoreRevision and passes the JSON reply to a
 * KeyedCallback. An equal pending task can be recognized through matchAgainst.
 */
package com.zalsatec.network.request;

import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

public class KeyedTask extends AbstractAsyncOperation {
    private JSONObject result;
    private CloudApi api;
    private String key;
    private String name;
    private int index;
    KeyedCallback callback;

    public interface KeyedCallback {
        void onResult(int responseCode, JSONObject response);
    }

    public KeyedTask(String key, int index, String name, KeyedCallback callback) {
        api = new ApiRequestClient();
        this.callback = callback;
        this.key = key;
        this.index = index;
        this.name = name;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {
        result = api.restoreRevision(key, index, name);
    }

    @Override
    public int matchAgainst(AsyncOperation task) {
        // Returns 0 when key, name and index all equal those of the other KeyedTask, and -1
        // otherwise, including for other task types.
        if (task == null || !(task instanceof KeyedTask)) return -1;
        KeyedTask kTask = (KeyedTask) task;
        // This task's key and name are dereferenced, so both must be non-null here. The other
        // task's may be null, and then they simply do not match.
        if (key.equals(kTask.key) && name.equals(kTask.name) && index == kTask.index) return 0;
        return -1;
    }

    @Override
    protected void doPost() throws Exception {
        if (callback == null) return;
        if (result != null) {
            callback.onResult(result.optInt(RequestParser.responseCodeKey), result);
        } else {
            callback.onResult(0, null);
        }
    }
}
