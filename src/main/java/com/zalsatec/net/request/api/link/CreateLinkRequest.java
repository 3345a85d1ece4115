/*
 * Background request that sends a ShareLinkInfo to the client's createShareLink and gives the
 * resulting JSON, with its status code, to the listener.
 */
package com.zalsatec.net.request.api.link;

import com.zalsatec.model.link.ShareLinkInfo;
import com.zalsatec.model.listener2.ApiCallback;
import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

/**
 * Creates a link from the share menu's draft and hands the server's answer to the listener.
 */
public class CreateLinkRequest extends AbstractAsyncOperation {
    private ApiRequestClient api = new ApiRequestClient();
    private JSONObject result;
    private ShareLinkInfo info;
    private ApiCallback listener;

    public CreateLinkRequest(ShareLinkInfo info, ApiCallback listener) {
        this.info = info;
        this.listener = listener;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {
        result = api.createShareLink(info);
    }

    @Override
    protected void doPost() throws Exception {
        if (listener != null) {
            // With no answer, the listener is still called, with code 0 and a null object. A
            // missing code key also gives 0.
            listener.onResponse(result != null ? result.optInt(RequestParser.responseCodeKey) : 0, result);
        }
    }
}
