/*
 * Sends usage statistics to the cloud API on a background thread while the user is signed in to
 * the public cloud. Each helper puts its fields into a new JSON content object and passes it to
 * report with a fixed stat type. report adds device and account fields, wraps the content with the
 * app name and stat type, and posts the serialized JSON string to a HandlerThread. That thread's
 * handler passes the string to CloudApi.reportDataStat. initThread runs at class load and again
 * whenever report finds the thread missing or not alive, and it creates only the thread, handler
 * and client that are absent.
 */
package com.zalsatec.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.zalsatec.AppContext;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;
import com.zalsatec.util.helper.AppPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class StatReporter {

    private static HandlerThread statThread;
    private static StatHandler statHandler;
    private static CloudApi api;

    static {
        initThread();
    }

    /**
     * Synchronized on the class, so the null checks and creations here are not interleaved between
     * concurrent callers.
     */
    synchronized private static void initThread() {
        if (null == statThread) {
            statThread = new HandlerThread("sendlogsahara");
        }
        if (!statThread.isAlive()) {
            statThread.start();
            statHandler = new StatHandler(statThread.getLooper());
        } else {
            if (null == statHandler) {
                statHandler = new StatHandler(statThread.getLooper());
            }
        }

        if (null == api) {
            api = new ApiRequestClient();
        }
    }

    public static void report(String statType, JSONObject content) {
        if (AppPreferences.getInstance().isLoginPublicCloud()) {
            if (statThread == null || !statThread.isAlive())
                initThread();
            String deviceId = AppPreferences.getInstance().getAndroidId();
            JSONObject data = new JSONObject();
            try {
                // These fields are put into the caller's own content object, so that object still
                // holds them afterwards.
                content.put("device_id", deviceId);
                content.put("user_agent", RequestParser.getUserAgent());
                content.put("account_id", AppContext.accountId);
                content.put("uid", AppContext.userId);

                // The posted envelope has the form
                // {"app":"android","stat_type":"login","content":{...}}.
                data.put("app", "android");
                data.put("stat_type", statType);
                data.put("content", content);

                // The JSON is serialized here on the caller's thread, so the handler gets a fixed
                // string even if content changes later. A JSONException skips sending.
                Message.obtain(statHandler, 0, data.toString()).sendToTarget();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    static class StatHandler extends Handler {
        private StatHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only what code 0 with a non-null string is sent; anything else is ignored.
            if (null == msg.obj) {
                return;
            }
            switch (msg.what) {
                case 0: {
                    // This runs on the stat thread, so the network call does not block the caller.
                    String data = (String) msg.obj;
                    api.reportDataStat(data);
                }
                break;

                default:
                    break;
            }
        }
    }

    public static void reportStart() {
        // The content starts empty, and report adds only the device and account fields.
        StatReporter.report("mobile_start", new JSONObject());
    }

    public static void reportElapse(long elapseTime) {
        JSONObject content = new JSONObject();
        try {
            // The elapsed time is sent as a JSON number under elapse_time, in whatever unit the
            // caller passes.
            content.put("elapse_time", elapseTime);
            StatReporter.report("mobile_elapse", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void reportPathType(String pathType) {
        JSONObject content = new JSONObject();
        try {
            content.put("path_type", pathType);
            StatReporter.report("path_type_hit", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void reportActHit(String type) {
        JSONObject content = new JSONObject();
        try {
            // This helper and the hit helpers below each send a single type field under their own
            // stat type, so the server tells them apart by stat_type.
            content.put("type", type);
            StatReporter.report("box_act_hit", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void reportFileListHit(String type) {
        JSONObject content = new JSONObject();
        try {
            content.put("type", type);
            StatReporter.report("box_file_list_hit", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void reportFileBrowserHit(String type) {
        JSONObject content = new JSONObject();
        try {
            content.put("type", type);
            StatReporter.report("box_file_browser_hit", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void reportPicBrowserHit(String type) {
        JSONObject content = new JSONObject();
        try {
            content.put("type", type);
            StatReporter.report("box_pic_browser_hit", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void reportFileActHit(String type) {
        JSONObject content = new JSONObject();
        try {
            content.put("type", type);
            StatReporter.report("box_file_act_hit", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void reportFolderActHit(String type) {
        JSONObject content = new JSONObject();
        try {
            content.put("type", type);
            StatReporter.report("box_folder_act_hit", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void reportTransportHit(String type) {
        JSONObject content = new JSONObject();
        try {
            content.put("type", type);
            StatReporter.report("transport_hit", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void reportCommonUseHit(String type) {
        JSONObject content = new JSONObject();
        try {
            content.put("type", type);
            StatReporter.report("common_use_hit", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void reportInstallation(String versionCode, String type) {
        JSONObject content = new JSONObject();
        try {
            content.put("type", type);
            StatReporter.report("installation", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void reportLogin() {
        JSONObject content = new JSONObject();
        try {
            // The login type is always the fixed value guest.
            content.put("type", "guest");
            StatReporter.report("login", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void reportLinkToApp(String appName) {
        JSONObject content = new JSONObject();
        try {
            // The app name is sent under the generic type key.
            content.put("type", appName);
            StatReporter.report("link_to_app", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Generic form of the helpers above: reportTyped("transport_hit", t) sends the same data as
     * reportTransportHit(t).
     */
    public static void reportTyped(String statType, String type) {
        JSONObject content = new JSONObject();
        try {
            content.put("type", type);
            StatReporter.report(statType, content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
