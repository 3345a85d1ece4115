/*
 * Fetches the given url through the API's fetchWithTimeoutFallback and hands the response code and
 * JSON reply to a callback. doExecute stores the reply in a field that doPost reads. A null reply
 * is reported as code 0 with no body, and nothing is reported without a callback.
 */
package com.zalsatec.network.request;

import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

public class ShareLinkTask extends AbstractAsyncOperation {

    private CloudApi api = new ApiRequestClient();
    private JSONObject result;
    ShareLinkCallback callback;
    private String url;

    public interface ShareLinkCallback{
        void onResult(int code, JSONObject result);
    }


    public ShareLinkTask(String url, ShareLinkCallback callback)  {


        this.callback = callback;

        this.url = url;

    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {

        // The url is passed as given, with no checks here.
        result  = api.fetchWithTimeoutFallback(url);
    }

    @Override
    protected void doPost() throws Exception {

        if(callback != null) {

            if(result != null) {
                // optInt yields 0 when the code key is absent.
                callback.onResult(result.optInt(RequestParser.responseCodeKey), result);
            }
            else {
                // Code 0 means no reply was produced.
                callback.onResult(0, null);
            }

        }
    }
}
