/*
 * Keeps a process-wide list of privilege definitions fetched from the server and resolves
 * privilege ids by linear search. The first getInstance call creates the single instance and
 * starts an asynchronous load; reload starts another. Until a successful response arrives the list
 * is empty, so findById returns null.
 */
package com.zalsatec.model.impower;

import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.network.request.PageListTask;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivilegeCache {
    private static PrivilegeCache instance = null;

    private List<PrivilegeInfo> privileges = new ArrayList<>();

    private PrivilegeCache() {
        loadFromServer();
    }

    public static PrivilegeCache getInstance() {
        // Locking on the class object stops two threads from each creating an instance and firing
        // two loads.
        synchronized (PrivilegeCache.class) {
            if (instance == null) {
                instance = new PrivilegeCache();
            }
            return instance;
        }
    }

    public void reload() {
        loadFromServer();
    }

    /**
     * Returns the held list itself, so callers see the contents change after later loads.
     */
    public List<PrivilegeInfo> getPrivileges() {
        return privileges;
    }

    public PrivilegeInfo findById(int id) {
        for (PrivilegeInfo pi : privileges) {
            if (pi.id == id) {
                return pi;
            }
        }
        return null;
    }

    private void loadFromServer() {
        PageListTask pageTask = new PageListTask(new PageListTask.PageListCallback() {
            @Override
            public void onResult(int code, JSONObject result) {
                if(code == HttpsURLConnection.HTTP_OK){
                    try {
                        // Cleared only after an HTTP 200, so a failed request keeps the previous
                        // contents; a JSON error partway through leaves only the entries parsed
                        // before it.
                        privileges.clear();
                        JSONArray array = result.getJSONArray("content");
                        for (int i = 0; i < array.length(); ++i) {
                            PrivilegeInfo pi = PrivilegeInfo.fromJson(array.getJSONObject(i));
                            privileges.add(pi);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        AsyncOperationEngine.execute(pageTask);
    }


}
