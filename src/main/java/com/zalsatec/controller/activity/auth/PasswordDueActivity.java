/*
 * Runs the forced password change screen: it takes an expired-session token from the launching
 * intent, validates the old, new and confirm fields, and sends all three values through
 * RemoteNodeTask on AsyncOperationEngine. Focus-loss listeners show per-field errors, text
 * watchers only hide them, and the submit handler re-runs every check before any request is made.
 * On success the form is swapped for a success panel and a five-tick countdown closes the activity
 * with result 801. Backing out returns 801 if the password was changed and 802 otherwise.
 */
package com.zalsatec.controller.activity.auth;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.R;
import com.zalsatec.controller.BaseActivity;
import com.zalsatec.network.request.RemoteNodeTask;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.util.helper.StringUtils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PasswordDueActivity extends BaseActivity {

    private ImageView backButton;

    private EditText oldPasswordEdit;
    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;

    private TextView oldPasswordError;
    private TextView newPasswordError;
    private TextView confirmPasswordError;
    private TextView toBoxText;

    private Button submitButton;
    private Button reloginButton;

    /**
     * Token read from the launching intent and passed unchanged as the first RemoteNodeTask
     * argument; it is not checked for null here.
     */
    private String expiredToken;

    private LinearLayout settingPasswordLayout;
    private LinearLayout succeedLayout;

    /**
     * Reset to true at the start of every submit click and cleared by any failed check, so only
     * the current click's checks decide whether a request is sent.
     */
    private boolean isFormValid = true;
    /**
     * Set only in the success callback; onBackPressed reads it to choose between result codes 801
     * and 802.
     */
    private boolean passwordChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_password_due);
        expiredToken = getIntent().getStringExtra("box_intent_auth_password_expired_token");
        initViews();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.back);
        settingPasswordLayout = (LinearLayout) findViewById(R.id.ll_setting_password);
        succeedLayout = (LinearLayout) findViewById(R.id.ll_setting_password_succeed);
        oldPasswordEdit = (EditText) findViewById(R.id.et_old_password);
        newPasswordEdit = (EditText) findViewById(R.id.et_new_password);
        confirmPasswordEdit = (EditText) findViewById(R.id.et_sure_new_password);
        submitButton = (Button) findViewById(R.id.btn_submit);
        reloginButton = (Button) findViewById(R.id.btn_relogin);
        toBoxText = (TextView) findViewById(R.id.tv_to_box);
        oldPasswordError = (TextView) findViewById(R.id.tv_error_old_password);
        newPasswordError = (TextView) findViewById(R.id.tv_error_new_password);
        confirmPasswordError = (TextView) findViewById(R.id.tv_error_sure_new_password);

        // Errors appear only when a field loses focus, so nothing is flagged while the user is
        // still typing in it.
        oldPasswordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && StringUtils.isEmpty(oldPasswordEdit.getText().toString())) {
                    oldPasswordError.setVisibility(View.VISIBLE);
                    oldPasswordError.setText(R.string.text_password_setting_old_password_null);
                }
            }
        });
        // The text watchers never show an error. They only hide one once the input becomes
        // acceptable.
        oldPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!StringUtils.isEmpty(s.toString())) {
                    oldPasswordError.setVisibility(View.GONE);
                }
            }

        });
        newPasswordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && !check_password_strong(newPasswordEdit.getText().toString())) {
                    newPasswordError.setVisibility(View.VISIBLE);
                    newPasswordError.setText(R.string.text_password_setting_setpassword_error);
                }
            }
        });
        newPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Weak input leaves whatever message is already shown. Strong input hides it.
                if (!check_password_strong(s.toString())) {
                } else {
                    newPasswordError.setVisibility(View.GONE);
                }
            }

        });
        confirmPasswordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Strength is checked before equality, so a weak confirm entry shows the
                    // strength message rather than the mismatch message.
                    if (!check_password_strong(confirmPasswordEdit.getText().toString())) {
                        confirmPasswordError.setVisibility(View.VISIBLE);
                        confirmPasswordError.setText(R.string.text_password_setting_setpassword_error);
                    } else {
                        if (!confirmPasswordEdit.getText().toString().equals(newPasswordEdit.getText().toString())) {
                            confirmPasswordError.setVisibility(View.VISIBLE);
                            confirmPasswordError.setText(R.string.text_password_setting_password_different);
                        }
                    }

                }
            }
        });
        confirmPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Hides the error as soon as the confirm text is strong, even if it still differs
                // from the new password. The mismatch is reported again on focus loss or submit.
                if (!check_password_strong(s.toString())) {
                } else {
                    confirmPasswordError.setVisibility(View.GONE);
                }
            }

        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isFormValid = true;
                if (StringUtils.isEmpty(oldPasswordEdit.getText().toString())) {
                    oldPasswordError.setVisibility(View.VISIBLE);
                    oldPasswordError.setText(R.string.text_password_setting_old_password_null);
                    isFormValid = false;
                }
                // The checks do not stop at the first failure, so one click marks every invalid
                // field at the same time.
                if (!check_password_strong(newPasswordEdit.getText().toString())) {
                    newPasswordError.setVisibility(View.VISIBLE);
                    newPasswordError.setText(R.string.text_password_setting_setpassword_error);
                    isFormValid = false;
                }
                if (!check_password_strong(confirmPasswordEdit.getText().toString())) {
                    confirmPasswordError.setVisibility(View.VISIBLE);
                    confirmPasswordError.setText(R.string.text_password_setting_setpassword_error);
                    isFormValid = false;
                } else {
                    if (!confirmPasswordEdit.getText().toString().equals(newPasswordEdit.getText().toString())) {
                        confirmPasswordError.setVisibility(View.VISIBLE);
                        confirmPasswordError.setText(R.string.text_password_setting_password_different);
                        isFormValid = false;
                    }
                }
                if (isFormValid) {
                    // No request is made unless all three fields pass. The callback result decides
                    // which layout stays visible.
                    RemoteNodeTask getTokenTask = new RemoteNodeTask(expiredToken, oldPasswordEdit.getText().toString(), newPasswordEdit.getText().toString(), new RemoteNodeTask.RemoteNodeCallback() {

                        @Override
                        public void onResult(int status, JSONObject response) {
                            // Only status 200 counts as success. Any other status leaves the form
                            // editable and shows the server's "message" field, which optString
                            // turns into an empty string when it is missing.
                            if (status == 200) {
                                settingPasswordLayout.setVisibility(View.GONE);
                                succeedLayout.setVisibility(View.VISIBLE);
                                passwordChanged = true;
                                runTimer();
                            } else {
                                String message = response.optString("message");
                                Toast.makeText(PasswordDueActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    AsyncOperationEngine.execute(getTokenTask);
                }
            }
        });
        reloginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToLogin();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    /**
     * Accepts 6 to 32 characters drawn from letters, digits and the listed symbols, and the
     * lookaheads reject strings made only of digits, only of letters or only of symbols. For
     * example, "abc123" matches, "abcdef" fails as all letters, and "a1b2" fails as too short.
     */
    public static boolean check_password_strong(String passwordStr) {
        String passwordRegex = "^(?![0-9]+$)(?![A-Za-z]+$)(?![~!\\\\\\$\\^\\*\\(\\)\\+\\[\\]\\.\\{\\}\\|\\?\\,\\&@#%_;'/:\"<>=`-]+$)[[~!\\\\\\$\\^\\*\\(\\)\\+\\[\\]\\.\\{\\}\\|\\?\\,\\&@#%_;'/:\"<>=`-][a-zA-Z0-9]]{6,32}$";
        Pattern pattern = Pattern.compile(passwordRegex);
        Matcher matcher = pattern.matcher(passwordStr);
        return matcher.find();
    }

    /**
     * Written by the Timer thread and read by the main-thread handler. It is reset to 5 on each
     * runTimer call.
     */
    private int countdown = 5;

    public void runTimer() {
        // A new Timer is created on every call, and it cancels itself once countdown reaches 0.
        final Timer timer = new Timer();
        countdown = 5;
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
        // With delay 0 and period 1000 ms, the first tick fires immediately and drops countdown to
        // 4. Ticks at 1, 2 and 3 s show 3, 2 and 1, and the tick at 4 s reaches 0, which triggers
        // returnToLogin.
        timer.schedule(task, 0, 1000);
    }

    /**
     * Created without a Looper argument, so it is bound to the thread that constructs the
     * activity. The Timer thread's messages therefore update views on that thread.
     */
    private Handler countdownHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 1) {
                if (countdown > 0) {
                    toBoxText.setText(getString(R.string.text_password_setting_to_box, countdown));
                } else {
                    // Reaching 0 closes the screen the same way as the relogin button.
                    returnToLogin();
                }
            }
        }
    };

    /**
     * Always returns 801, whether called from the relogin button or from the countdown.
     */
    private void returnToLogin() {
        setResult(801, null);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Result 801 signals a completed change even when the user leaves with back during the
        // countdown.
        if (passwordChanged) {
            setResult(801, null);
        } else {
            setResult(802, null);
        }
        finish();
    }
}
