/*
 * Requests one page from api.getDeliveryHistory using integer offset, limit and sort-order values,
 * and keeps the JSON reply in result. doPost then reports it to the nested Callback, with the
 * response code pulled from the reply.
 */
package com.zalsatec.api.query;

import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;
import com.zalsatec.net.AbstractAsyncOperation;

import org.json.JSONObject;

public class GetListTask extends AbstractAsyncOperation {
    private int offset;
    private int limit;
    private int sortOrder;

    private JSONObject result;
    Callback callback;

    private CloudApi api = new ApiRequestClient();

    public GetListTask(int offset, int limit, int sortOrder, Callback callback) {
        this.offset = offset;
        this.limit = limit;
        this.sortOrder = sortOrder;
        this.callback = callback;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {
        // Values are sent exactly as given, with no range check here. The caller decides which
        // offset and limit make sense and how sortOrder is encoded.
        result = api.getDeliveryHistory(offset, limit, sortOrder);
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
