/*
 * Fetches metadata from a given URL through RequestParser.request and turns a 200 reply into a
 * list of FileEntity objects for a FileListCallback. doExecute fetches and parses, storing result
 * and items, and doPost reports the code with the list. Unlike FileListTask, it overrides no
 * matching and prepares or saves no entries.
 */
package com.zalsatec.network.request;

import android.util.Log;

import com.zalsatec.model.FileEntity;
import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.RequestParser;
import com.zalsatec.network.ServiceException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MetadataTask extends AbstractAsyncOperation {
    private JSONObject result;
    private String url;
    private List<FileEntity> items;
    private FileListTask.FileListCallback callback;

    public MetadataTask(String url, FileListTask.FileListCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    @Override
    protected void doExecute() throws Exception {
        try {
            // A ServiceException is printed and turned into a null result, so the callback later
            // gets code 0. Other exceptions leave doExecute.
            result = RequestParser.request(url, null, 1);
        } catch (ServiceException e) {
            e.printStackTrace();
            result = null;
        }
        Log.d("CloudBox:Metadata", "Metadata url:" + url);
        this.parseMetadata(result);
    }

    @Override
    protected void doPost() throws Exception {
        if (callback == null) return;
        if (result != null) {
            callback.onResult(result.optInt(RequestParser.responseCodeKey), items);
        } else {
            callback.onResult(0, null);
        }
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    private void parseMetadata(JSONObject response) {
        // Only a 200 reply is parsed. Otherwise items stays null while the code is still reported.
        if (response == null || result.optInt(RequestParser.responseCodeKey) != 200) return;

        List<FileEntity> newItems = new ArrayList<FileEntity>();
        FileEntity metaEntry = FileEntity.fromJson(response);
        // The reply object becomes item 0, followed by one entry per content element.
        newItems.add(metaEntry);

        JSONArray array = response.optJSONArray("content");
        if (array == null) {
            items = newItems;
            return;
        }
        int count = array.length();
        for (int i = 0; i < count; ++i) {
            newItems.add(FileEntity.fromJson(array.optJSONObject(i)));
        }
        items = newItems;
    }
}
