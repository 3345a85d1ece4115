/*
 * Submits a list of ImPowerInfo entries for one account and numeric type through
 * api.batchCreateAuth, then reports the outcome. doExecute stores the JSON reply in result, and
 * doPost turns it into a response code plus the raw object for the caller's Callback.
 */
package com.zalsatec.api.impower;

import com.zalsatec.model.impower.ImPowerInfo;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;
import com.zalsatec.net.AbstractAsyncOperation;

import java.util.List;

import org.json.JSONObject;

public class ImPowerListTask extends AbstractAsyncOperation {
    private int type;
    /**
     * The constructor stores the list reference as passed, and doExecute reads it only when it
     * runs. Entries the caller adds or removes before then are therefore what get sent.
     */
    private List<ImPowerInfo> powerInfos;
    private String account;

    private JSONObject result;
    private Callback callback;

    private CloudApi api;

    public ImPowerListTask(String account, int type, List<ImPowerInfo> powerInfos, Callback callback) {
        this.type = type;
        this.account = account;
        this.powerInfos = powerInfos;
        this.callback = callback;

        api = new ApiRequestClient();
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {
        result = api.batchCreateAuth(account, type, powerInfos);
    }

    @Override
    protected void doPost() throws Exception {
        if (callback != null) {
            if (result != null) {
                callback.onResult(result.optInt(RequestParser.responseCodeKey), result);
            } else {
                callback.onResult(0, null);
            }
        }
    }

    public interface Callback {
        void onResult(int code, JSONObject response);
    }
}
