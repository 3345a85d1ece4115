/*
 * Runs the sign-in flow. It validates the credentials locally, starts one of two asynchronous
 * login tasks depending on the auth type, and reads the JSON reply in one shared callback. On
 * success the callback fills global app state and preferences, installs the session and starts
 * follow-up tasks. It reports success to the listener only after the account-settings fetch
 * returns. Error codes are mapped to specific listener events, and each failure path ends with
 * onLoginFailed. setAuthType must be called before login, because login calls equals on authType.
 */
package com.zalsatec.controller.file;

import android.text.TextUtils;
import android.util.Log;

import com.zalsatec.AppConstants;
import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.model.listener2.LoginListener;
import com.zalsatec.model.listener2.ResultCallback;
import com.zalsatec.model.task.DomainFetcher;
import com.zalsatec.model.trans.TransmissionManager;
import com.zalsatec.network.request.AccountInfoTask2;
import com.zalsatec.network.request.FetchAccountTask;
import com.zalsatec.network.request.LoginEnterpriseTask;
import com.zalsatec.api.login.BoxAuthTask;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.network.RequestParser;
import com.zalsatec.util.ServerConfig;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.CustomImageCache;
import com.zalsatec.util.helper.StringUtils;
import com.zalsatec.util.session.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginController {

    /**
     * Preferences singleton taken at construction. It decides which validation mode applies and
     * receives everything persisted after a successful login.
     */
    private AppPreferences settings;
    /**
     * These two fields hold the credentials of the latest attempt. The success callback persists
     * these values, not anything taken from the reply.
     */
    private String username;
    private String password;
    private LoginListener listener;
    /**
     * Holds either auth_type_ent or auth_type_box once setAuthType has run, and is null before
     * that.
     */
    private String authType;
    /**
     * Only the box login task receives this flag. The enterprise task never sees it.
     */
    private boolean rememberLogin = false;

    public LoginController() {
        settings = AppPreferences.getInstance();
    }

    public void setAuthType(String authType) {
        // Any value other than auth_type_ent selects box mode, including an unexpected string. A
        // null argument throws here.
        if (authType.equals("auth_type_ent")) {
            this.authType = "auth_type_ent";
        } else {
            this.authType = "auth_type_box";
        }
    }

    public void setRememberLogin(boolean rememberLogin) {
        this.rememberLogin = rememberLogin;
    }

    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the stored domain and password into the fields without starting a login.
     */
    public void loadSavedAccount() {
        username = settings.getDomain();
        password = settings.getPasswd();

        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            return;
        }
    }

    /**
     * Starts a login only when both stored values are non-empty, and always passes an empty
     * current password. If either value is missing, nothing happens and the listener is not
     * called.
     */
    public void loginWithSavedAccount(String clientId) {
        username = settings.getDomain();
        password = settings.getPasswd();

        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            login(username, password, "", clientId);
        }
    }

    /**
     * The fields are assigned before validation so the callback can persist exactly what was
     * submitted.
     */
    public void login(String username, String password, String currentPassword, String clientId) {
        this.username = username;
        this.password = password;

        // Box mode runs the full check and reports onLoginFailed on rejection. Enterprise mode
        // only checks for empty values, shows a toast and returns without notifying the listener.
        if (authType.equals("auth_type_box")) {
            if (!validateCredentials(username, password)) {
                notifyLoginFailed();
                return;
            }
        } else {
            if (TextUtils.isEmpty(username)) {
                AppContext.getInstance().showToast(R.string.domain_account_not_null, 0);
                return;
            }
            if (TextUtils.isEmpty(password)) {
                AppContext.getInstance().showToast(R.string.password_cant_be_null, 0);
                return;
            }
        }

        // Both tasks report to responseCallback. Only the box task gets currentPassword, clientId
        // and rememberLogin.
        if (authType.equals("auth_type_box")) {
            AsyncOperationEngine.execute(new BoxAuthTask(0, username, password, currentPassword, clientId, rememberLogin,
                    responseCallback));
        } else {
            AsyncOperationEngine.execute(new LoginEnterpriseTask(username, password, responseCallback));
        }
    }

    /**
     * Stops at the first problem and shows one toast for it. Public cloud also requires the
     * username to be an email, a mobile number or a phone number with a code, and the password
     * length to be 6 to 32 inclusive. Private cloud accepts any non-empty values. For example, a
     * 5-character password passes on private cloud but fails on public cloud.
     */
    private boolean validateCredentials(String username, String password) {
        if (TextUtils.isEmpty(username)) {
            if (settings.isLoginPublicCloud()) {
                AppContext.getInstance().showToast(R.string.login_username_null, 0);
            } else {
                AppContext.getInstance().showToast(R.string.login_username_null_privatecloud, 0);
            }
            return false;
        } else {
            if (settings.isLoginPublicCloud()) {
                if (!StringUtils.isValidEmail(username) && !StringUtils.isMobilePhone(username)
                        && !StringUtils.isValidPhoneWithCode(username)) {
                    AppContext.getInstance().showToast(R.string.login_username_error, 0);
                    return false;
                }
            }
        }

        if (TextUtils.isEmpty(password)) {
            AppContext.getInstance().showToast(R.string.login_password_null, 0);
            return false;
        } else {
            if (settings.isLoginPublicCloud()) {
                if (password.length() < 6 || password.length() > 32) {
                    AppContext.getInstance().showToast(R.string.login_password_error, 0);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Each notify helper forwards to the listener and does nothing when no listener is set.
     */
    private void notifyLoginSuccess() {
        if (listener != null) {
            listener.onLoginSuccess();
        }
    }

    private void notifyEmailUnchecked() {
        if (listener != null) {
            listener.onEmailUnchecked();
        }
    }

    private void notifyAccountInvalid() {
        if (listener != null) {
            listener.onAccountInvalid();
        }
    }

    private void notifyNeedAuth(String authId, String mobile) {
        if (listener != null) {
            listener.onNeedAuth(authId, mobile);
        }
    }

    private void notifyLoginFailed() {
        if (listener != null) {
            listener.onLoginFailed();
        }
    }

    private void notifyAgentOutOfDate() {
        if (listener != null) {
            listener.onAgentOutOfDate();
        }
    }

    private void notifyAutoLoginDisallowed() {
        if (listener != null) {
            listener.onAutoLoginDisallowed();
        }
    }

    private void notifyDeviceNeedBind(String message) {
        if (listener != null) {
            listener.onDeviceNeedBind(message);
        }
    }

    /**
     * On status 200 the body's keys choose the branch, in this order. code means a refusal,
     * user_id means success, a true need_auth means a second factor is required, and anything else
     * is treated as a wrong server address. The body must be non-null on status 200, because has
     * is called on it directly. Any other status goes to error-code mapping.
     */
    private ResultCallback responseCallback = new ResultCallback() {
        @Override
        public void onResult(int result, JSONObject data) {
            if (result == 200) {
                if (data.has("code")) {
                    AppContext.getInstance().showToast(data.optString("message"), 0);
                    notifyLoginFailed();
                } else if (data.has("user_id")) {
                    // Missing numeric and boolean fields fall back to 0 or false, and account_id
                    // falls back to an empty string.
                    String accountId = data.optString("account_id", "");
                    String userId = data.optString("user_id");
                    String userName = data.optString("user_name");
                    String role = data.optString("role");
                    long used = data.optLong("used", 0);
                    long quota = data.optLong("quota", 0);
                    boolean isPreView = data.optBoolean("preview_support", false);
                    boolean secondaryAuthSupport = data.optBoolean("second_auth", false);
                    int secondaryAuthType = data.optInt("second_auth_type", 0);
                    String profileColor = data.optString("profile_color");

                    AppContext.userId = userId;
                    AppContext.accountId = accountId;
                    AppContext.isLogin = true;
                    settings.setUserColor(profileColor);
                    settings.setUserName(userName);

                    // The role comes from the reply on public cloud. On private cloud it does so
                    // only when the server address equals one fixed address, and otherwise it is
                    // forced to member. An empty role also becomes member. So a private server at
                    // another address that answers admin still stores member.
                    if (!settings.isLoginPublicCloud()) {
                        if (ServerConfig.getInstance().getServerAddress().equals("https://box.lenovo.com")) {
                            if (TextUtils.isEmpty(role)) {
                                settings.setUserRole("member");
                            } else {
                                settings.setUserRole(role);
                            }
                        } else {
                            settings.setUserRole("member");
                        }
                    } else {
                        if (TextUtils.isEmpty(role)) {
                            settings.setUserRole("member");
                        } else {
                            settings.setUserRole(role);
                        }
                    }

                    // Saving the submitted credentials here is what lets loginWithSavedAccount
                    // reuse them later. Space used, quota and preview support are stored per user
                    // id.
                    settings.setDomain(username);
                    settings.setPasswd(password);
                    settings.setUserId(AppContext.userId);
                    settings.setSpaceUsed(AppContext.userId, used);
                    settings.setSpaceAll(AppContext.userId, quota);
                    settings.setPreviewSupport(AppContext.userId, isPreView);
                    settings.setSecondaryAuthSupport(secondaryAuthSupport);
                    settings.setSecondaryAuthType(secondaryAuthType);

                    // The session id from the reply goes to both SessionManager and RequestParser
                    // before any follow-up task below is started.
                    String sessionId = data.optString("X-LENOVO-SESS-ID");
                    SessionManager.setSession(SessionManager.createSession(sessionId), sessionId);
                    RequestParser.setSessionId(sessionId);

                    TransmissionManager.getInstance()
                            .setUid(AppPreferences.getInstance().getDownloadPosition(AppContext.userId));
                    AppContext.getInstance().registerPush(userId);
                    AppContext.getInstance().registerDevice();

                    // DomainFetcher.run is called directly on the callback's thread rather than
                    // through the engine. checkAccountAuthStatus runs independently and nothing
                    // waits for it.
                    CustomImageCache.getInstance().ensureCustomFiles();
                    DomainFetcher domainFetcher = new DomainFetcher();
                    domainFetcher.run();
                    checkAccountAuthStatus();

                    // Success is reported only from inside this callback. The listener therefore
                    // hears onLoginSuccess only after the account-settings request finishes,
                    // whether that request succeeded or failed. Box mode on ServerConfig is set
                    // from authType just before success is reported.
                    AsyncOperationEngine.execute(new FetchAccountTask(new FetchAccountTask.InfoCallback() {
                        @Override
                        public void onResult(int result, JSONObject data) {
                            if (result == 200) {
                                if (data != null) {
                                    boolean disablePersonalSpace = data.optBoolean("disable_personal_space");
                                    AppPreferences.getInstance().setPersonalSpaceDisabled(disablePersonalSpace);

                                    boolean isOpenFts = data.optBoolean("open_fts");
                                    AppPreferences.getInstance().setFtsOpen(isOpenFts);
                                    AppConstants.videoView = data.optBoolean("video_view");
                                } else {
                                    Log.e("DisableUserSpace", "Get disable user space state failed!");
                                }
                            } else {
                                Log.e("DisableUserSpace", "Get disable user space state failed!");
                            }

                            if (authType.equals("auth_type_box")) {
                                ServerConfig.getInstance().setBoxMode(true);
                            } else {
                                ServerConfig.getInstance().setBoxMode(false);
                            }

                            notifyLoginSuccess();
                        }
                    }));
                } else if (data.has("need_auth") && data.optBoolean("need_auth", false)) {
                    String authId = data.optString("X-LENOVO-TFA-ID");
                    String mobile = data.optString("mobile");
                    notifyNeedAuth(authId, mobile);
                    notifyLoginFailed();
                } else {
                    AppContext.getInstance().showToast(R.string.input_right_ServerAddress, 0);
                    notifyLoginFailed();
                }
            } else {
                // With a null body, all code mapping is skipped and only the final failure
                // notification and notification cancelling run.
                if (data != null) {
                    String code = data.optString(RequestParser.responseCodeKey);
                    // The unauthorized code returns early, after cancelling notifications itself,
                    // so none of the mapping below applies to it.
                    if (code.equals(RequestParser.runtimeErrorPrefix + "ERROR_1008")) {
                        AppContext.getInstance().showToast(R.string.login_unauthorized, 0);
                        notifyLoginFailed();
                        AppContext.getInstance().cancelAllNotification();
                        return;
                    }

                    String msg = data.optString("message");
                    String errorcode = data.optString("code");
                    // When a message is present, two codes become listener events instead of a
                    // toast, and any other code shows the message. Without a message a generic
                    // toast is shown whatever the code.
                    if (!TextUtils.isEmpty(msg)) {
                        if ("auto_login_not_allow".equals(errorcode)) {
                            notifyAutoLoginDisallowed();
                        } else if ("device_need_bind".equals(errorcode)) {
                            notifyDeviceNeedBind(msg);
                        } else {
                            AppContext.getInstance().showToast(msg, 0);
                        }
                    } else {
                        AppContext.getInstance().showToast(R.string.login_error, 0);
                    }

                    // These checks run independently of the toast choice above. A code like
                    // email_unchecked therefore produces its toast and its event, followed by
                    // onLoginFailed.
                    if (errorcode.equals("login:agent is out of date")) {
                        // The out-of-date event is sent only when the global update flag is on.
                        // Otherwise this code leads only to the toast and the failure event.
                        if (AppConstants.agentUpdateEnabled) {
                            notifyAgentOutOfDate();
                        }
                    }

                    if (errorcode.equals("email_unchecked")) {
                        notifyEmailUnchecked();
                    }
                    if (errorcode.equals("account_not_exist_or_invalid") || errorcode.equals("invalid user\\/password")) {
                        notifyAccountInvalid();
                    }
                    if (errorcode.equals("password is expired")) {
                        // The token is nested as a JSON string inside extra_info. If that string
                        // does not parse, onPasswordExpired is skipped but onLoginFailed still
                        // fires below.
                        String extra_info = data.optString("extra_info");
                        try {
                            JSONObject extra_info_obj = new JSONObject(extra_info);
                            String token = extra_info_obj.optString("token");
                            notifyPasswordExpired(token);
                        }catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Runs for every non-200 reply except the unauthorized code, which performed the
                // same two steps before returning.
                notifyLoginFailed();
                AppContext.getInstance().cancelAllNotification();
            }
        }
    };

    /**
     * Nothing waits for this request. A 200 reply stores account_auth_status, and any other status
     * leaves the stored flag unchanged.
     */
    private void checkAccountAuthStatus() {
        AsyncOperationEngine.execute(new AccountInfoTask2(new AccountInfoTask2.AccountInfoCallback() {
            @Override
            public void onResult(int result, JSONObject data) {
                if (result == 200) {
                    boolean isAccountAuth = data.optBoolean("account_auth_status");
                    AppPreferences.getInstance().setRealNameAuthentication(isAccountAuth);
                }
            }
        }));
    }

    /**
     * Like the other notify helpers, this does nothing when no listener is set.
     */
    private void notifyPasswordExpired(String token) {
        if (listener != null) {
            listener.onPasswordExpired(token);
        }
    }
}
