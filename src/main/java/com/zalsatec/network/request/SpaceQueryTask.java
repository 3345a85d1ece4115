/*
 * Calls the API's updateMilestone with an int id and two strings and reports the reply to a
 * callback. doExecute stores the reply in the result field and doPost reads it. A present reply
 * gives its code and body, and a null reply gives code 0 with no body.
 */
package com.zalsatec.network.request;

import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

public class SpaceQueryTask extends AbstractAsyncOperation {

    private CloudApi api;
    private JSONObject result;
    SpaceQueryCallback callback;

    /**
     * Passed as the first argument of updateMilestone.
     */
    private int id;

    private String first;

    private String second;


    public interface SpaceQueryCallback{
        void onResult(int code, JSONObject result);
    }


    public  SpaceQueryTask(int id, String first, String second, SpaceQueryCallback callback){
        this.callback = callback;
        api = new ApiRequestClient();

        this.id = id;

        this.first = first;

        this.second = second;

    }

    @Override
    protected void doExecute() throws Exception {

        // The arguments go to updateMilestone in constructor order.
        result = api.updateMilestone(this.id, this.first, this.second);

    }

    @Override
    protected void doPost() throws Exception {
        if(callback != null) {

            if(result != null) {
                // optInt gives 0 when the body lacks the response code key.
                callback.onResult(result.optInt(RequestParser.responseCodeKey), result);
            }
            else {
                // No reply gives code 0 and a null body.
                callback.onResult(0, null);
            }

        }
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }
}
