/*
 * Second-factor SMS check screen. On create it reads the check target, the tfa id and the login
 * credentials from the intent, starts watching the SMS store and asks the server for a code. A
 * six-character code, typed or filled in from an incoming message, is sent for a token. On success
 * the user's data is written to AppContext and AppPreferences, the session is set up, and account
 * settings are fetched before the screen finishes with result 701. The back button and back key
 * ask before leaving with 702, and an out-of-date agent ends it with 703. Resend stays disabled
 * for a 60-second countdown that a Timer drives through a main-thread handler.
 */
package com.zalsatec.controller.activity.auth;

import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.AppConstants;
import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.controller.BaseKickActivity;
import com.zalsatec.model.task.DomainFetcher;
import com.zalsatec.model.trans.TransmissionManager;
import com.zalsatec.network.request.FetchAccountTask;
import com.zalsatec.api.login.GetTokenTask;
import com.zalsatec.api.login.SearchTask;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.network.RequestParser;
import com.zalsatec.util.Permissions;
import com.zalsatec.util.ServerConfig;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.DialogUtils;
import com.zalsatec.util.session.SessionManager;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Hosts two flows that meet at the code field: manual entry through the TextWatcher and auto-fill
 * through SmsObserver, smsHandler and setText.
 */
public class SecondAuthSmsActivity extends BaseKickActivity {

    private EditText captchaInput;
    private TextView emailText;
    private TextView checkTypeText;
    private ImageView backButton;
    private Button resendButton;

    private AppPreferences userPrefs;
    /**
     * Set as a cookie before every code request in sendCaptcha.
     */
    private String tfaId;
    /**
     * Both shown on screen and passed as the target of the SearchTask that sends the code.
     */
    private String smsCheckValue;
    /**
     * Kept only to be stored in preferences once verification succeeds.
     */
    private String username;
    private String password;

    /**
     * Cleared after the first auto-fill, so later messages that match the prefix neither overwrite
     * the field nor start another verification.
     */
    private boolean autoFillPending = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_sendsmsactivity);

        // Each extra is null if the starting intent did not supply it.
        smsCheckValue = getIntent().getStringExtra("box_intent_check_sms");
        tfaId = getIntent().getStringExtra("box_intent_check_tfaid");
        username = getIntent().getStringExtra("box_intent_check_username");
        password = getIntent().getStringExtra("box_intent_check_password");
        userPrefs = AppPreferences.getInstance();
        // smsHandler is passed both as the observer's dispatch handler and as the target for the
        // SMS body read on a worker thread.
        smsObserver = new SmsObserver(smsHandler);
        // Registered on the whole SMS tree with descendants included; onDestroy unregisters it.
        getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, smsObserver);

        initViews();
        // A code is requested as soon as the screen opens, without waiting for the resend button.
        sendCaptcha();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.back);
        emailText = (TextView) findViewById(R.id.tv_send_email);
        checkTypeText = (TextView) findViewById(R.id.tv_check_type);
        checkTypeText.setText(R.string.text_input_captcha);
        emailText.setText(":  " + smsCheckValue);
        captchaInput = (EditText) findViewById(R.id.et_captcha);
        resendButton = (Button) findViewById(R.id.btn_resend);

        captchaInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only exactly six characters trigger a check; typing a seventh does nothing, but
                // deleting back to six sends the six again.
                if (s.length() == 6) {
                    verifyCaptcha(s.toString());
                }
            }
        });

        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCaptcha();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmCancel();
            }
        });
    }

    private void verifyCaptcha(String captcha) {
        GetTokenTask getTokenTask = new GetTokenTask(captcha, new GetTokenTask.Callback() {

            @Override
            public void onResult(int status, JSONObject response) {
                // A 200 reply can still carry an error; the presence of "code" marks it and only
                // its message is shown.
                if (status == 200) {
                    if (response.has("code")) {
                        AppContext.getInstance().showToast(response.optString("message"), Toast.LENGTH_SHORT);
                    } else if (response.has("user_id")) {
                        String accountId = response.optString("account_id", "");
                        String userId = response.optString("user_id");
                        String userName = response.optString("user_name");
                        String userRole = response.optString("role");
                        long quotaUsed = response.optLong("used", 0);
                        long quotaAll = response.optLong("quota", 0);
                        boolean previewSupport = response.optBoolean("preview_support", false);
                        boolean asSupport = response.optBoolean("second_auth", false);
                        int authType = response.optInt("second_auth_type", 0);
                        String profileColor = response.optString("profile_color");
                        AppContext.userId = userId;
                        AppContext.accountId = accountId;
                        AppContext.isLogin = true;

                        userPrefs.setUserColor(profileColor);
                        userPrefs.setUserName(userName);
                        // The server's role is kept only for a public-cloud login or that exact
                        // domain, with an empty role becoming "member"; every other server gets
                        // "member".
                        if (userPrefs.isLoginPublicCloud() || ServerConfig.getInstance().getDomain().equals("https://public.filecloud.example")) {
                            if(TextUtils.isEmpty(userRole)) {
                                userPrefs.setUserRole("member");
                            } else {
                                userPrefs.setUserRole(userRole);
                            }
                        } else {
                            userPrefs.setUserRole("member");
                        }
                        // The login name given through the intent is stored with setDomain, next
                        // to the password.
                        userPrefs.setDomain(username);
                        userPrefs.setPasswd(password);
                        userPrefs.setUserId(AppContext.userId);

                        // Quota and preview settings are stored under the user id just set in
                        // AppContext, so it must be assigned first.
                        userPrefs.setSpaceUsed(AppContext.userId, quotaUsed);
                        userPrefs.setSpaceAll(AppContext.userId, quotaAll);
                        userPrefs.setPreviewSupport(AppContext.userId, previewSupport);
                        userPrefs.setSecondaryAuthSupport(asSupport);
                        userPrefs.setSecondaryAuthType(authType);

                        // The same session id is handed to SessionManager and RequestParser so
                        // later requests carry it.
                        String sessionId = response.optString("X-LENOVO-SESS-ID");
                        SessionManager.setSession(SessionManager.createSession(sessionId), sessionId);
                        RequestParser.setSessionId(sessionId);
                        // The transfer manager's uid comes from the stored download position for
                        // this user.
                        TransmissionManager.getInstance().setUid(AppPreferences.getInstance().getDownloadPosition(AppContext.userId));
                        AppContext.getInstance().registerPush(userId);
                        AppContext.getInstance().registerDevice();

                        // run() is called directly, so DomainFetcher runs on the thread delivering
                        // this callback before the account fetch is queued.
                        new DomainFetcher().run();

                        // The account fetch decides when the screen closes; its result only
                        // adjusts feature flags.
                        FetchAccountTask fetchAccountTask = new FetchAccountTask(new FetchAccountTask.InfoCallback() {
                                                                                     @Override
                                                                                     public void onResult(int httpStatus, JSONObject response) {
                                                                                         if (httpStatus == 200) {
                                                                                             if (response != null) {
                                                                                                 boolean disableUserSpace = response.optBoolean("disable_personal_space");

                                                                                                 AppPreferences.getInstance().setPersonalSpaceDisabled(disableUserSpace);

                                                                                                 // 全文检索状态
                                                                                                 boolean isFts = response.optBoolean("open_fts");
                                                                                                 AppPreferences.getInstance().setFtsOpen(isFts);

                                                                                                 // 视频预览
                                                                                                 AppConstants.videoViewEnabled = response.optBoolean("video_view");
                                                                                             } else {
                                                                                                 Log.e("DisableUserSpace", "Get disable user space state failed!");
                                                                                             }
                                                                                         } else {
                                                                                             Log.e("DisableUserSpace", "Get disable user space state failed!");
                                                                                         }
                                                                                         // Box mode and result 701 are set whether the fetch
                                                                                         // succeeded or not, so a failed fetch still
                                                                                         // completes the login.
                                                                                         ServerConfig.getInstance().setBoxMode(true);
                                                                                         setResult(701);
                                                                                         finish();
                                                                                     }
                                                                                 }
                        );
                        AsyncOperationEngine.execute(fetchAccountTask);
                    } else {
                        AppContext.getInstance().showToast(R.string.input_right_ServerAddress, Toast.LENGTH_SHORT);
                        finish();
                    }
                } else {
                    if (response != null) {
                        // The error code is compared with RequestParser's prefix plus
                        // "ERROR_1008"; that case shows the unauthorized message and returns
                        // before notifications are cleared.
                        String errorCode = response.optString(RequestParser.responseCodeKey);
                        if (errorCode.equals(RequestParser.runtimeErrorPrefix + "ERROR_1008")) {
                            int errorId = R.string.login_unauthorized;
                            AppContext.getInstance().showToast(errorId, Toast.LENGTH_SHORT);
                            return;
                        } else {
                            String errorMessage = response.optString("message");
                            if (!TextUtils.isEmpty(errorMessage)) {
                                AppContext.getInstance().showToast(errorMessage, Toast.LENGTH_SHORT);
                            } else {
                                AppContext.getInstance().showToast(R.string.login_error, Toast.LENGTH_SHORT);
                            }
                            // Only the out-of-date agent code closes the screen, with 703; other
                            // errors keep it open so the user can retry.
                            String errorCode2 = response.optString("code");
                            if (errorCode2.equals("login:agent is out of date")) {
                                setResult(703);
                                finish();
                            }
                        }
                    }
                    // Reached for every non-200 reply except the ERROR_1008 case, including a null
                    // response.
                    AppContext.getInstance().cancelAllNotification();
                }
            }
        });
        AsyncOperationEngine.execute(getTokenTask);
    }


    private void sendCaptcha() {
        // The tfa id cookie is set again on each send, so a resend carries it too.
        RequestParser.setCookie("X-LENOVO-TFA-ID", tfaId);
        SearchTask sendSMSCodeTask = new SearchTask(smsCheckValue, 5, new SearchTask.Callback() {

            @Override
            public void onResult(int status, JSONObject response) {
                if (status == 200) {
                    Toast.makeText(SecondAuthSmsActivity.this, R.string.text_captcha_sended, Toast.LENGTH_SHORT).show();
                    // Only a successful send starts the resend countdown.
                    runTimer();
                } else {
                    if (response != null) {
                        String message = response.optString("message");
                        Toast.makeText(SecondAuthSmsActivity.this, message, Toast.LENGTH_SHORT).show();
                        String code = response.optString("code");
                        // When the server reports the send limit, the code field is disabled; the
                        // resend button is left as it is.
                        if (code.equals("verifycode:send times to line")) {
                            captchaInput.setEnabled(false);
                        }
                    }
                }
            }
        });
        AsyncOperationEngine.execute(sendSMSCodeTask);
    }

    /**
     * Written on the Timer thread and read when countdownHandler handles each tick on the main
     * thread.
     */
    private int countdown = 60;

    /**
     * Example: ticks start at once and come every 1000 ms, so the first shows 59 and the sixtieth
     * brings countdown to 0, cancels the timer and lets the handler restore the button. Each call
     * makes a new Timer and resets countdown to 60.
     */
    public void runTimer() {
        final Timer timer = new Timer();
        countdown = 60;
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                if (countdown > 0) {
                    countdown--;
                    Message message = countdownHandler.obtainMessage();
                    message.what = 1;
                    countdownHandler.sendMessage(message);
                    if (countdown == 0) {
                        timer.cancel();
                    }
                }
            }
        };
        // A delay of 0 makes the first decrement and button update immediate.
        timer.schedule(task, 0, 1000);
    }

    /**
     * The no-argument Handler binds to the looper of the thread creating the activity, so the
     * button is touched on the main thread.
     */
    private Handler countdownHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // The button shows the remaining seconds while countdown is above zero and is
            // re-enabled with its plain label once it reaches zero.
            if (msg.what == 1) {
                if (countdown > 0) {
                    resendButton.setEnabled(false);
                    resendButton.setText(getString(R.string.text_time_sresend, countdown));
                } else {
                    resendButton.setEnabled(true);
                    resendButton.setText(R.string.text_time_resend);
                }
            }
        }
    };

    private Handler smsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The body comes from the bundle built in readLatestSms.
            String pushSucceedString = msg.getData().getString("body");
            // The code is taken as the six characters right after this prefix; with a 10-character
            // prefix, a body of at least 16 characters gives substring(10, 16).
            String captchaFromSms = getResources().getString(R.string.text_captcha_pattern);
            // A message too short to hold the six-digit code after the prefix is not the code.
            if (pushSucceedString.startsWith(captchaFromSms) && autoFillPending
                    && pushSucceedString.length() >= captchaFromSms.length() + 6) {
                // Cleared before setText, because setText fires the TextWatcher, which calls
                // verifyCaptcha for six characters.
                autoFillPending = false;
                String captcha = pushSucceedString.substring(captchaFromSms.length(), captchaFromSms.length() + 6);
                captchaInput.setText(captcha);
            }
        }
    };

    /**
     * The dialog is not cancelable; only its onCancel choice leaves, with 702, while onConfirm
     * leaves the screen open.
     */
    private void confirmCancel() {
        DialogUtils.showDialog(this, false, R.string.check_msg_wait,
                R.string.main_btn_return, 0, R.string.check_sms_back, R.color.check_back_wait,
                new DialogUtils.ConfirmListener() {

                    @Override
                    public void onCancel() {
                        setResult(702);
                        finish();
                    }

                    @Override
                    public void onConfirm() {

                    }
                });
    }

    /**
     * The back key goes through the same confirmation instead of finishing at once.
     */
    @Override
    public void onBackPressed() {
        confirmCancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops SMS changes from reaching an activity that is being destroyed.
        getContentResolver().unregisterContentObserver(smsObserver);
    }

    private SmsObserver smsObserver;

    /**
     * Turns any change in the SMS store into a read of the newest inbox message, posted back
     * through the handler it was built with.
     */
    class SmsObserver extends ContentObserver {
        private Handler handler;

        public SmsObserver(Handler handler) {
            super(handler);
            this.handler = handler;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // When permission is missing, checkSMSPermission asks for it and returns false; the
            // read then happens through onRequestPermissionsResult and onPermissionResult.
            if (checkSMSPermission()) {
                readLatestSms();
            }
        }

        /**
         * Called with the first grant result; any value other than granted drops this change.
         */
        public void onPermissionResult(int permission) {
            if (PackageManager.PERMISSION_GRANTED == permission) {
                readLatestSms();
            }
        }

        private void readLatestSms() {
            // The read waits for the message to be stored, so it runs off the main thread; the
            // body reaches the screen through the handler.
            new Thread() {
                @Override
                public void run() {
                    Cursor cursor = null;
                    try {
                        // Waits 1.5 seconds before querying the inbox.
                        Thread.sleep(1500);
                        // Sorted by date descending, so the first row is the newest message and
                        // only that row is read.
                        cursor = getContentResolver().query(Uri.parse("content://sms/inbox"), null, null, null, "date desc");
                        if (cursor != null && cursor.moveToNext()) {
                            String body = cursor.getString(cursor.getColumnIndex("body"));
                            Message message = Message.obtain();
                            Bundle bundle = new Bundle();
                            bundle.putString("body", body);
                            message.setData(bundle);
                            // Delivered to the observer's handler, which is smsHandler, so parsing
                            // and setText run on the main thread.
                            handler.sendMessage(message);
                        }
                    } catch (Exception e) {
                        // A failed query or an interrupted sleep is only printed, and no message
                        // is posted.
                        e.printStackTrace();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * On API 23 and above, the first missing permission triggers a request for the whole SMS set
     * with request code 0 and returns false; below 23 the method always returns true.
     */
    public boolean checkSMSPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] readSMSPermissions = Permissions.SMS_PERMISSIONS;
            for (String readSMS : readSMSPermissions) {
                int hasSelfPermission = checkSelfPermission(readSMS);
                if (hasSelfPermission != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(Permissions.SMS_PERMISSIONS, 0);
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked, and the request code is ignored; an empty result
        // array sends nothing on.
        if (grantResults.length > 0) {
            int read = grantResults[0];
            smsObserver.onPermissionResult(read);
        }
    }
}
