/*
 * Completes a sign-in whose session was set elsewhere: start fetches the session's user and sorts
 * the reply into one of four callback outcomes. On success, saveUser fills AppContext and
 * AppPreferences, installs the session id and registers push and device for the user. The callback
 * is read when the reply arrives, so it may be set after start, but a reply that arrives with no
 * callback is dropped.
 */
package com.zalsatec.controller.login;

import android.text.TextUtils;

import com.zalsatec.AppContext;
import com.zalsatec.model.callback.LoginCallback;
import com.zalsatec.model.trans.TransmissionManager;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.network.RequestParser;
import com.zalsatec.network.request.RootListTask;
import com.zalsatec.util.ServerConfig;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.session.SessionManager;

import org.json.JSONObject;

/**
 * Finishes a sign-in made on another party's page: the session id is already set, so it reads the
 * session's user from the server, stores it as a password sign-in does, and reports the outcome.
 */
public class LoginFlow {
    private LoginCallback callback;

    public void setCallback(LoginCallback callback) {
        this.callback = callback;
    }

    public void start() {
        AsyncOperationEngine.execute(new RootListTask(new RootListTask.RootListCallback() {
            @Override
            public void onResult(int responseCode, JSONObject data) {
                if (callback == null) return;
                // A null body is taken as a network failure, whatever the code.
                if (data == null) {
                    callback.onNetworkError();
                } else if (responseCode == 200 && data.has("user_id")) {
                    saveUser(data);
                    callback.onLoginSuccess();
                } else if (responseCode == 401) {
                    callback.onSessionExpired();
                } else {
                    callback.onLoginFailed();
                }
            }
        }));
    }

    /**
     * Stores the signed-in user; the account id defaults to "" and the role to "member" when
     * absent.
     */
    private void saveUser(JSONObject data) {
        AppPreferences settings = AppPreferences.getInstance();
        String userId = data.optString("user_id");
        String role = data.optString("role");
        AppContext.userId = userId;
        AppContext.accountId = data.optString("account_id", "");
        AppContext.isLogin = true;
        settings.setUserColor(data.optString("profile_color"));
        settings.setUserName(data.optString("user_name"));
        settings.setUserRole(TextUtils.isEmpty(role) ? "member" : role);
        settings.setUserId(userId);
        // Quota values default to 0 when the reply omits them.
        settings.setSpaceUsed(userId, data.optLong("used", 0));
        settings.setSpaceAll(userId, data.optLong("quota", 0));
        settings.setPreviewSupport(userId, data.optBoolean("preview_support", false));
        // The session id is read from the header-style key first, then from "session"; if both are
        // empty, the existing session is kept unchanged.
        String sessionId = data.optString("X-LENOVO-SESS-ID", data.optString("session"));
        if (!TextUtils.isEmpty(sessionId)) {
            SessionManager.setSession(SessionManager.createSession(sessionId), sessionId);
            RequestParser.setSessionId(sessionId);
        }
        // Box mode is turned off for this kind of sign-in.
        ServerConfig.getInstance().setBoxMode(false);
        // Transfers are keyed by the user's download location, so this runs after the user id is
        // stored.
        TransmissionManager.getInstance().setUid(settings.getDownloadPosition(userId));
        AppContext.getInstance().registerPush(userId);
        AppContext.getInstance().registerDevice();
    }
}
