/*
 * Verifies a phone number with an SMS code and then sets up the logged-in session. onCreate reads
 * the number and the device id, watches the SMS provider and starts the 60-second resend
 * countdown. When a new inbox message matches the code pattern, its six code characters are
 * written into the input. Reaching six characters sends BoxAuthTask, whose loginCallback stores
 * user, quota, role and session data and fetches account flags before closing with result 501.
 * Resend uses SearchTask, and the exit dialog closes with result 502.
 */
package com.zalsatec.controller.activity.auth;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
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
import com.zalsatec.model.listener2.ResultCallback;
import com.zalsatec.model.task.DomainFetcher;
import com.zalsatec.model.trans.TransmissionManager;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.network.RequestParser;
import com.zalsatec.network.request.FetchAccountTask;
import com.zalsatec.api.login.BoxAuthTask;
import com.zalsatec.api.login.SearchTask;
import com.zalsatec.util.ServerConfig;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.DialogUtils;
import com.zalsatec.util.session.SessionManager;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SendSmsActivity extends BaseKickActivity {

    private String phoneNumber;
    private AppPreferences userSettings;
    /**
     * Device id from AppPreferences, passed with every BoxAuthTask.
     */
    private String accountKey;
    private ImageView backButton;
    private TextView phoneText;
    private TextView checkTypeText;
    private EditText captchaInput;
    private Button resendButton;
    private SmsObserver smsObserver;
    /**
     * Stays true until the first matching SMS fills the input; after that later messages are
     * ignored for this activity instance.
     */
    private boolean captchaFilled = true;

    @Override protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.layout_sendsmsactivity);
        Intent intent = getIntent();
        phoneNumber = intent.getStringExtra("box_intent_check_sms");
        userSettings = AppPreferences.getInstance();
        accountKey = userSettings.getAndroidId();
        // The observer is built with smsHandler, so each onChange is delivered on that Handler's
        // thread and the body it reads is sent back to the same Handler.
        smsObserver = new SmsObserver(smsHandler);
        //注册监听短信数据库的变化
        getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, smsObserver);
        initViews();
        // The countdown starts here without a send request, so resend stays disabled for the first
        // 60 seconds.
        runTimer();
    }

    private Handler smsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only a body that starts with the text_captcha_pattern string is used. The 6
            // characters right after that prefix are taken as the code. For example, a prefix of
            // length 10 gives substring(10, 16). A body shorter than prefix plus 6 is not the code
            // and is passed over.
            String msgs = msg.getData().getString("body");
            String key = getResources().getString(R.string.text_captcha_pattern);
            if (msgs.startsWith(key) && msgs.length() >= key.length() + 6) {
                if (captchaFilled) {
                    captchaFilled = false;
                    String code = msgs.substring(key.length(), key.length() + 6);
                    // setText triggers the TextWatcher, so a filled code goes straight to
                    // verifyCaptcha.
                    captchaInput.setText(code);
                }
            }
        }
    };

    @Override protected void onDestroy() {
        super.onDestroy();
        // Without this the provider would keep calling an observer whose activity is gone.
        getContentResolver().unregisterContentObserver(smsObserver);

    }

    /**
     * 通过内容解析者,监听短信信息,读取短信内容
     */
    class SmsObserver extends ContentObserver {

        private Handler smsHandler;

        public SmsObserver(Handler handler) {
            super(handler);
            smsHandler = handler;
        }

        /**
         * Waits 2000 ms, then reads only the newest inbox row, sorted by date descending, on a
         * thread of its own so the main thread is not held. The body is handed to the Handler so
         * the field is updated on its thread.
         */
        @Override public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            new Thread() {
                @Override public void run() {
                    //读取收件箱中最新的短信
                    Cursor cursor = null;
                    try {
                        Thread.sleep(2000);
                        cursor =
                                getContentResolver().query(Uri.parse("content://sms/inbox"), null, null, null, "date desc");
                        if (cursor != null) {
                            // A fresh cursor sits before the first row, so this one call moves to
                            // the newest message; an empty inbox sends nothing.
                            if (cursor.moveToNext()) {
                                String smsbody = cursor.getString(cursor.getColumnIndex("body"));
                                Message message = Message.obtain();
                                Bundle bundle = new Bundle();
                                bundle.putString("body", smsbody);
                                message.setData(bundle);
                                // The message keeps its default what of 0; smsHandler ignores what
                                // and reads only the "body" key.
                                smsHandler.sendMessage(message);
                            }
                        }
                    } catch (Exception e) {
                        // Any failure, including an interrupted sleep, is only printed, and no
                        // message is sent.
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

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.back);
        phoneText = (TextView) findViewById(R.id.tv_send_email);
        checkTypeText = (TextView) findViewById(R.id.tv_check_type);
        checkTypeText.setText(R.string.text_check_phonenum);
        // The number is shown after a fixed colon-and-spaces prefix.
        phoneText.setText(":  " + phoneNumber);
        captchaInput = (EditText) findViewById(R.id.et_captcha);
        resendButton = (Button) findViewById(R.id.btn_resend);

        captchaInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override public void afterTextChanged(Editable s) {
                if (s.length() == 6) {
                    verifyCaptcha(phoneNumber, s.toString());
                }
            }
        });

        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                sendCaptcha();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                showExitDialog();
            }
        });
    }

    private void verifyCaptcha(String user, String captcha) {
        AsyncOperationEngine.execute(
                new BoxAuthTask(1, user, captcha, "", accountKey, loginCallback));
    }

    private void sendCaptcha() {
        // A 200 reply restarts the countdown at 60; any other reply with a body shows its
        // "message" text.
        AsyncOperationEngine.execute(new SearchTask(phoneNumber, 1, new SearchTask.Callback() {
            @Override public void onResult(int statusCode, JSONObject json) {
                if (statusCode == 200) {
                    Toast.makeText(SendSmsActivity.this, R.string.text_captcha_sended, Toast.LENGTH_SHORT).show();
                    runTimer();
                } else if (json != null) {
                    String message = json.optString("message");
                    Toast.makeText(SendSmsActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }
        }));
    }

    private ResultCallback loginCallback = new ResultCallback() {
        @Override
        public void onResult(int statusCode, JSONObject content) {
            // A 200 reply is not enough by itself: a "code" field means rejection, and only a
            // "user_id" field means success.
            if (statusCode == 200) {//验证成功走验证成功的流程
                if (content.has("code")) {//验证失败
                    AppContext.getInstance().showToast(content.optString("message"), Toast.LENGTH_SHORT);
                    return;
                }
                if (content.has("user_id")) {//验证成功

                    // A missing account_id becomes an empty string, and a missing used or quota
                    // becomes 0.
                    String account_id = content.optString("account_id", "");
                    String userid = content.optString("user_id");
                    String username_string = content.optString("user_name");
                    String role_string = content.optString("role");

                    long used = content.optLong("used", 0L);
                    long space = content.optLong("quota", 0L);

                    boolean isSupportPreview = content.optBoolean("preview_support", false);
                    boolean isOpenSecAuth = content.optBoolean("second_auth", false);
                    int secondAuthType = content.optInt("second_auth_type", 0);
                    String userColor = content.optString("profile_color");

                    AppContext.userId = userid;
                    AppContext.isLogin = true;
                    AppContext.accountId = account_id;

                    userSettings.setUserColor(userColor);
                    userSettings.setUserName(username_string);
                    // The server role is kept only for the public cloud flag or the fixed public
                    // server address, and an empty role there becomes "member". Any other server
                    // always stores "member", so a returned role of "admin" is stored as "member".
                    if (userSettings.isLoginPublicCloud() || ServerConfig.getInstance().getServerUrl().equals("https://cloud.example")) {
                        if (TextUtils.isEmpty(role_string)) {
                            userSettings.setUserRole("member");
                        } else {
                            userSettings.setUserRole(role_string);
                        }
                    } else {
                        userSettings.setUserRole("member");
                    }
                    userSettings.setUserId(AppContext.userId);
                    // Space and preview values are stored per user id, so they must come after
                    // AppContext.userId is set.
                    userSettings.setSpaceUsed(AppContext.userId, used);
                    userSettings.setSpaceAll(AppContext.userId, space);
                    userSettings.setPreviewSupport(AppContext.userId, isSupportPreview);
                    userSettings.setSecondaryAuthSupport(isOpenSecAuth);
                    userSettings.setSecondaryAuthType(secondAuthType);

                    // One session id from the response is set on the session cookie, the
                    // SessionManager and the RequestParser, so later requests all carry the same
                    // id.
                    String sessionid = content.optString("X-LENOVO-SESS-ID");
                    okhttp3.Cookie session = SessionManager.createSession(sessionid);
                    SessionManager.setSession(session, sessionid);
                    RequestParser.setSessionId(sessionid);

                    TransmissionManager.getInstance().setUid(AppPreferences.getInstance().getDownloadPosition(AppContext.userId));
                    AppContext.getInstance().registerPush(userid);
                    AppContext.getInstance().registerDevice();
                    new DomainFetcher().run();

                    // The screen closes with 501 only after this fetch returns, whether or not it
                    // succeeds; on failure the three flags keep their stored values.
                    AsyncOperationEngine.execute(new FetchAccountTask(new FetchAccountTask.InfoCallback() {
                        @Override
                        public void onResult(int statusCode, JSONObject json) {
                            if (statusCode == 200) {
                                if (json != null) {
                                    boolean isDisabled = json.optBoolean("disable_personal_space");
                                    AppPreferences.getInstance().setPersonalSpaceDisabled(isDisabled);

                                    boolean isOpenFts = json.optBoolean("open_fts");
                                    AppPreferences.getInstance().setFtsOpen(isOpenFts);

                                    AppConstants.videoViewEnabled = json.optBoolean("video_view");
                                } else {
                                    Log.e("DisableUserSpace", "Get disable user space state failed!");
                                }
                            } else {
                                Log.e("DisableUserSpace", "Get disable user space state failed!");
                            }
                            setResult(501);
                            finish();
                        }
                    }));
                } else {
                    // A 200 reply with neither "code" nor "user_id" closes the screen without
                    // setting a result.
                    AppContext.getInstance().showToast(R.string.input_right_ServerAddress, Toast.LENGTH_SHORT);
                    finish();
                }
            } else {//返回验证错误
                // With a null body only the notifications are cancelled.
                if (content != null) {
                    if (content.optString(RequestParser.responseCodeKey)
                            .equals(RequestParser.runtimeErrorPrefix + "ERROR_1008")) {
                        AppContext.getInstance().showToast(R.string.login_unauthorized, Toast.LENGTH_SHORT);
                        return;
                    }
                    String message = content.optString("message");
                    if (!TextUtils.isEmpty(message)) {
                        AppContext.getInstance().showToast(message, Toast.LENGTH_SHORT);
                    } else {
                        AppContext.getInstance().showToast(R.string.login_error, Toast.LENGTH_SHORT);
                    }
                    // Only this code ends the screen, with 503; other errors leave it open for
                    // another try.
                    if (content.optString("code").equals("login:agent is out of date")) {
                        setResult(503);
                        finish();
                    }
                }
                AppContext.getInstance().cancelAllNotification();
            }
        }
    };

    private int countdown = 60;

    /**
     * Same countdown as the email screen: 60 ticks 1000 ms apart, the first at once, and the timer
     * cancels itself when the value hits 0.
     */
    public void runTimer() {
        final Timer timer = new Timer();
        countdown = 60;
        timer.schedule(new TimerTask() {
            @Override public void run() {
                if (countdown > 0) {
                    countdown--;
                    Message message = timerHandler.obtainMessage();
                    message.what = 1;
                    timerHandler.sendMessage(message);
                    if (countdown == 0) {
                        timer.cancel();
                    }
                }
            }
        }, 0, 1000);
    }

    /**
     * A positive countdown shows the seconds left on a disabled button, and 0 re-enables it with
     * the plain resend text.
     */
    private Handler timerHandler = new Handler() {
        @Override public void handleMessage(Message msg) {
            super.handleMessage(msg);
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

    private void showExitDialog() {
        // Uses the SMS back text, and its cancel action closes with 502 instead of the 402 used on
        // the email screen.
        DialogUtils.showDialog(this, false, R.string.check_msg_wait, R.string.main_btn_return, 0, R.string.check_sms_back, R.color.check_back_wait, new DialogUtils.ConfirmListener() {
            @Override public void onConfirm() {
            }

            @Override public void onCancel() {
                setResult(502);
                finish();
            }
        });
    }

    /**
     * Back goes through the same dialog as the arrow, so the screen cannot be left without it.
     */
    @Override public void onBackPressed() {
        showExitDialog();
    }
}
