/*
 * Verifies an email address with a six-character code sent by the server. onCreate reads the
 * address from the launching Intent, shows it and requests a code through GetSpaceTask. Each
 * successful send starts a 60-second countdown that keeps the resend button disabled. When the
 * input reaches six characters, LoginTask checks the code, and a 200 reply closes the screen with
 * result 401. The back arrow and the Back key both open a dialog whose cancel action closes with
 * result 402.
 */
package com.zalsatec.controller.activity.auth;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.R;
import com.zalsatec.controller.BaseKickActivity;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.api.login.GetSpaceTask;
import com.zalsatec.api.login.LoginTask;
import com.zalsatec.util.helper.DialogUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SendEmailActivity extends BaseKickActivity {

    /**
     * Address from the "box_intent_check_email" extra; it is shown and sent unchanged with every
     * send and verify request.
     */
    private String email;
    private ImageView backButton;
    private TextView emailText;
    private EditText captchaInput;
    private Button resendButton;

    @Override protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.layout_sendemailactivity);
        Intent intent = getIntent();
        email = intent.getStringExtra("box_intent_check_email");
        // Views must be bound before sendCaptcha, because its callback and the countdown Handler
        // write to captchaInput and resendButton.
        initViews();
        sendCaptcha();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.back);
        emailText = (TextView) findViewById(R.id.tv_send_email);
        emailText.setText(email);
        captchaInput = (EditText) findViewById(R.id.et_captcha);
        resendButton = (Button) findViewById(R.id.btn_resend);

        captchaInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override public void afterTextChanged(Editable s) {
                // Fires on every edit that leaves exactly six characters, so deleting and retyping
                // the last character sends another verify request.
                if (s.length() == 6) {
                    verifyCaptcha(s.toString());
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

    private void showExitDialog() {
        // onConfirm is empty, so only the cancel action ends the screen.
        DialogUtils.showDialog(this, false, R.string.check_msg_wait, R.string.main_btn_return, 0, R.string.check_msg_back, R.color.check_back_wait, new DialogUtils.ConfirmListener() {
            @Override public void onConfirm() {
            }

            @Override public void onCancel() {
                setResult(402);
                finish();
            }
        });
    }

    private void verifyCaptcha(String captcha) {
        // The 4 passed here matches the 4 given to GetSpaceTask in sendCaptcha.
        AsyncOperationEngine.execute(new LoginTask(email, captcha, 4, new LoginTask.Callback() {
            @Override public void onResult(int statusCode, JSONObject json) {
                if (statusCode == 200) {
                    setResult(401);
                    finish();
                } else if (json != null) {
                    // Any status other than 200 that has a response body reads the "message"
                    // field from the response and shows it.
                    String message = json.optString("message");
                    Toast.makeText(SendEmailActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }
        }));
    }

    private void sendCaptcha() {
        AsyncOperationEngine.execute(new GetSpaceTask(this.email, 4, new GetSpaceTask.Callback() {
            @Override public void onResult(int statusCode, JSONObject json) {
                if (statusCode == 200) {
                    Toast.makeText(SendEmailActivity.this, R.string.text_captcha_sended, Toast.LENGTH_SHORT).show();
                    runTimer();
                } else if (json != null) {
                    String message = json.optString("message");
                    Toast.makeText(SendEmailActivity.this, message, Toast.LENGTH_SHORT).show();
                    // After this exact code string the input is disabled, so no further text can
                    // reach verifyCaptcha.
                    if (json.optString("code").equals("verifycode:send times to line")) {
                        captchaInput.setEnabled(false);
                    }
                }
            }
        }));
    }

    /**
     * Seconds left before resend is allowed; the Timer thread lowers it and timerHandler reads it
     * when each message is handled.
     */
    private int countdown = 60;

    /**
     * Runs with no delay and a 1000 ms period, so the first tick at once turns 60 into 59. On the
     * 60th tick the value reaches 0, the timer cancels itself, and that last message makes the
     * handler re-enable the button.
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
     * Reads countdown when the message is handled, not when it was sent: a positive value shows
     * the remaining seconds on a disabled button, and 0 restores the resend text.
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

    @Override public void onBackPressed() {
        showExitDialog();
    }
}
