/*
 * Runs a two-step sign-up screen: the first page collects email, mobile number and captcha, and
 * the second collects password, its confirmation, enterprise and contact. On start it requests a
 * session and reads an SMS token and an encrypted captcha from the reply. Each field checks itself
 * when it loses focus, and again through the validate methods when a button is pressed. A shared
 * bitmask, errorFlags, records which fields are failing, and refreshErrorState uses it to choose
 * between a page's action button and its error text. A passed captcha check swaps the first page
 * for the second, and a successful registration stores the credentials and finishes with a result
 * code.
 */
package com.zalsatec.controller.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.R;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.network.RequestParser;
import com.zalsatec.network.request.CreateFolderTask;
import com.zalsatec.network.request.CreateShareTask;
import com.zalsatec.network.request.FileInfoTask;
import com.zalsatec.network.request.QuotaTask;
import com.zalsatec.controller.BaseKickActivity;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.CommonUtils;
import com.zalsatec.util.helper.HexUtils;
import com.zalsatec.util.helper.StringUtils;
import com.zalsatec.util.helper.XxteaCipher;
import com.zalsatec.util.session.SessionManager;
import com.zalsatec.view.dialog.ResDialog;

import org.json.JSONObject;

public class RegisterAccountActivity extends BaseKickActivity implements View.OnClickListener {

    private ImageView backButton;
    private EditText emailEdit;
    private EditText mobileEdit;
    private EditText captchaEdit;
    private TextView captchaButton;
    private TextView nextButton;
    private RelativeLayout verifyLayout;
    private RelativeLayout detailLayout;
    private EditText passwordEdit;
    private EditText verifyPasswordEdit;
    private EditText enterpriseEdit;
    private EditText contactEdit;
    private TextView beginButton;
    private TextView verifyErrorView;
    private TextView detailErrorView;
    private TextView usernameView;
    private TextView agreementView;

    /**
     * These hold the trimmed field text as last read by a focus listener or a validate method; the
     * network calls send these values, not the live EditText contents.
     */
    private String email;
    private String mobile;
    private String captchaText;
    private String password;
    private String verifyPassword;
    private String enterprise;
    private String contact;
    /**
     * Stays null until fetchSessionToken gets a 200 reply, and so do smsToken and captchaCode;
     * submitVerifyCode is then handed those nulls.
     */
    private String sessionId;
    private String smsToken;
    /**
     * Holds the hex captcha string from the session reply, then is overwritten with its decrypted,
     * trimmed text, which is sent back in submitVerifyCode.
     */
    private String captchaCode;

    private View emailLine;
    private View mobileLine;
    private View captchaLine;
    private View passwordLine;
    private View verifyPasswordLine;
    private View enterpriseLine;
    private View contactLine;

    /**
     * One show and one hide animation are shared by all seven underline views; showFlags and
     * hideFlags record which line the next animation end should act on.
     */
    private ScaleAnimation showAnimation;
    private ScaleAnimation hideAnimation;

    // One bit per input field
    private final int FLAG_EMAIL = 0X01;
    private final int FLAG_MOBILE = 0X02;
    private final int FLAG_CAPTCHA = 0X4;
    private final int FLAG_PASSWORD = 0X8;
    private final int FLAG_VERIFY_PASSWORD = 0X10;
    private final int FLAG_ENTERPRISE = 0X20;
    private final int FLAG_CONTACT = 0X40;

    /**
     * Bitmask of the FLAG_ values, where a set bit means that field is currently failing; it
     * changes only through the toggle methods. For example, failing email and captcha gives 0x01 |
     * 0x04 = 0x05.
     */
    private int errorFlags = 0;

    /**
     * Holds exactly one FLAG_ value, not a combination, because showFocusedLine compares it with
     * ==; each focus gain that starts showAnimation replaces it.
     */
    private int showFlags = 0;
    private int hideFlags = 0;

    /**
     * Passed to setResult: 200 after a successful registration and 300 when the user confirms
     * leaving; the caller reads them in its result handling.
     */
    private final int RESULT_OK_CODE = 200;
    private final int RESULT_LOGOUT_CODE = 300;

    private AppPreferences accountPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // bindViews wires listeners that use the animations, but only when an event fires, so
        // building the animations after it still comes first in practice.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_register_account);
        bindViews();
        initAnimations();
        // The session request starts as soon as the screen opens, so the SMS token and captcha can
        // arrive before the user asks for a code; its callback does not use accountPrefs, which is
        // assigned after it.
        fetchSessionToken();
        accountPrefs = AppPreferences.getInstance();
    }

    private void initAnimations() {
        // Scales only along X, from 0 to full width (or back for hide), with the pivot at the
        // horizontal centre and the bottom edge, so an underline grows out of or shrinks into its
        // midpoint over 200 ms.
        showAnimation = new ScaleAnimation(0, 1, 1, 1, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 1);
        showAnimation.setDuration(200);
        hideAnimation = new ScaleAnimation(1, 0, 1, 1, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 1);
        hideAnimation.setDuration(200);

        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The line is only set VISIBLE once the grow animation ends; which line depends on
                // showFlags at that moment.
                showFocusedLine();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removes the line only after the shrink finishes, so the animation stays visible
                // while it plays; hideFlags picks which line.
                hideFocusedLine();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * All views must be looked up before bindListeners runs, because its listeners close over
     * these fields.
     */
    private void bindViews() {
        backButton = (ImageView) findViewById(R.id.iv_back);
        usernameView = (TextView) findViewById(R.id.tv_login_username);
        agreementView = (TextView) findViewById(R.id.tv_box_agreement);

        nextButton = (TextView) findViewById(R.id.tv_regist_nextpage);
        verifyErrorView = (TextView) findViewById(R.id.tv_regist_verifyerror);
        verifyLayout = (RelativeLayout) findViewById(R.id.view_regist_verify);
        emailEdit = (EditText) findViewById(R.id.et_regist_email);
        mobileEdit = (EditText) findViewById(R.id.et_regist_mobile);
        captchaEdit = (EditText) findViewById(R.id.et_input_captcha);
        captchaButton = (TextView) findViewById(R.id.tv_getCaptcha);

        detailLayout = (RelativeLayout) findViewById(R.id.view_regist_detail);
        passwordEdit = (EditText) findViewById(R.id.et_password);
        verifyPasswordEdit = (EditText) findViewById(R.id.et_verify_password);
        enterpriseEdit = (EditText) findViewById(R.id.et_enterprise);
        contactEdit = (EditText) findViewById(R.id.et_contact);
        beginButton = (TextView) findViewById(R.id.tv_begin_play);
        detailErrorView = (TextView) findViewById(R.id.tv_detail_error);

        emailLine = findViewById(R.id.line_email_blue);
        mobileLine = findViewById(R.id.line_mobile_blue);
        captchaLine = findViewById(R.id.line_captcha_blue);
        passwordLine = findViewById(R.id.line_password_blue);
        verifyPasswordLine = findViewById(R.id.line_verify_password_blue);
        enterpriseLine = findViewById(R.id.line_enterprise_blue);
        contactLine = findViewById(R.id.line_contact_blue);

        bindListeners();
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        captchaButton.setOnClickListener(this);
        beginButton.setOnClickListener(this);
        agreementView.setOnClickListener(this);

        // Every field below uses the same pattern: on focus gain with empty text, the underline
        // animates in; on focus loss with empty text, it animates out, and then the field is
        // validated so the error bit and error text are updated.
        emailEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The text is read on both gain and loss, so the email field always holds the last
                // trimmed value the user left behind.
                email = emailEdit.getText().toString().trim();
                if (!hasFocus) {
                    if (StringUtils.isEmpty(email)) {
                        hideFlags = FLAG_EMAIL;
                        emailLine.startAnimation(hideAnimation);
                    }

                    if (!StringUtils.isValidEmail(email)) {
                        // The guard matters because toggling flips the bit; an unguarded call on
                        // an already-failing field would clear its error instead of keeping it.
                        if (!hasEmailError()) {
                            toggleEmailError();
                        }
                        showFieldError();
                    } else {
                        if (hasEmailError()) {
                            toggleEmailError();
                        }
                        // After clearing this field's bit, refreshErrorState shows the action
                        // button again only if no other field on the visible page is still
                        // failing.
                        refreshErrorState();
                    }
                } else {
                    if (StringUtils.isEmpty(email)) {
                        showFlags = FLAG_EMAIL;
                        emailLine.startAnimation(showAnimation);
                    }
                }
            }
        });

        // The watcher only clears an error once the text becomes valid; it never sets one, so
        // errors appear only on focus loss or when a button is pressed.
        emailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // This checks the raw, untrimmed text, unlike the focus listener, so surrounding
                // spaces can keep the error shown until focus leaves the field.
                if (StringUtils.isValidEmail(editable.toString())) {
                    if (hasEmailError()) {
                        toggleEmailError();
                    }
                    refreshErrorState();
                }
            }
        });

        // Same show, hide and validate pattern as email, using isMobilePhone and FLAG_MOBILE.
        mobileEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                mobile = mobileEdit.getText().toString().trim();
                if (!hasFocus) {
                    if (StringUtils.isEmpty(mobile)) {
                        hideFlags = FLAG_MOBILE;
                        mobileLine.startAnimation(hideAnimation);
                    }

                    if (!StringUtils.isMobilePhone(mobile)) {
                        if (!hasMobileError()) {
                            toggleMobileError();
                        }
                        showFieldError();
                    } else {
                        if (hasMobileError()) {
                            toggleMobileError();
                        }
                        refreshErrorState();
                    }
                } else {
                    if (StringUtils.isEmpty(mobile)) {
                        showFlags = FLAG_MOBILE;
                        mobileLine.startAnimation(showAnimation);
                    }
                }
            }
        });

        mobileEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (StringUtils.isMobilePhone(editable.toString())) {
                    if (hasMobileError()) {
                        toggleMobileError();
                    }
                    refreshErrorState();
                }
            }
        });

        // Same pattern for the captcha, where isFourChars decides validity and FLAG_CAPTCHA tracks
        // the error.
        captchaEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                captchaText = captchaEdit.getText().toString().trim();
                if (!hasFocus) {
                    if (StringUtils.isEmpty(captchaText)) {
                        hideFlags = FLAG_CAPTCHA;
                        captchaLine.startAnimation(hideAnimation);
                    }

                    if (!StringUtils.isFourChars(captchaText)) {
                        if (!hasCaptchaError()) {
                            toggleCaptchaError();
                        }
                        showFieldError();
                    } else {
                        if (hasCaptchaError()) {
                            toggleCaptchaError();
                        }
                        refreshErrorState();
                    }
                } else {
                    if (StringUtils.isEmpty(captchaText)) {
                        showFlags = FLAG_CAPTCHA;
                        captchaLine.startAnimation(showAnimation);
                    }
                }
            }
        });

        captchaEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (StringUtils.isFourChars(editable.toString())) {
                    if (hasCaptchaError()) {
                        toggleCaptchaError();
                    }
                    refreshErrorState();
                }
            }
        });

        // Same pattern, with isPasswordValid: 6 to 32 characters and no space.
        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                password = passwordEdit.getText().toString().trim();
                if (!hasFocus) {
                    if (StringUtils.isEmpty(password)) {
                        hideFlags = FLAG_PASSWORD;
                        passwordLine.startAnimation(hideAnimation);
                    }

                    if (!isPasswordValid(password)) {
                        if (!hasPasswordError()) {
                            togglePasswordError();
                        }
                        showFieldError();
                    } else {
                        if (hasPasswordError()) {
                            togglePasswordError();
                        }
                        refreshErrorState();
                    }
                } else {
                    if (StringUtils.isEmpty(password)) {
                        showFlags = FLAG_PASSWORD;
                        passwordLine.startAnimation(showAnimation);
                    }
                }
            }
        });

        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Untrimmed text is checked here: "abcdef " contains a space and fails, while the
                // focus listener trims it to "abcdef" and passes.
                if (isPasswordValid(editable.toString())) {
                    if (hasPasswordError()) {
                        togglePasswordError();
                    }
                    refreshErrorState();
                }
            }
        });

        // Confirmation is compared with the password field as last captured, not with the live
        // password text, so editing the password without leaving its field leaves a stale value
        // here.
        verifyPasswordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                verifyPassword = verifyPasswordEdit.getText().toString().trim();
                if (!hasFocus) {
                    if (StringUtils.isEmpty(verifyPassword)) {
                        hideFlags = FLAG_VERIFY_PASSWORD;
                        verifyPasswordLine.startAnimation(hideAnimation);
                    }

                    if (!isVerifyPasswordValid(verifyPassword, password)) {
                        if (!hasVerifyPasswordError()) {
                            toggleVerifyPasswordError();
                        }
                        showFieldError();
                    } else {
                        if (hasVerifyPasswordError()) {
                            toggleVerifyPasswordError();
                        }
                        refreshErrorState();
                    }
                } else {
                    if (StringUtils.isEmpty(verifyPassword)) {
                        showFlags = FLAG_VERIFY_PASSWORD;
                        verifyPasswordLine.startAnimation(showAnimation);
                    }
                }
            }
        });

        verifyPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Because the comparison uses the stored password, changing the password
                // afterwards does not re-flag a confirmation that already cleared; only a later
                // focus loss or validateVerifyPasswordInput catches it.
                if (isVerifyPasswordValid(editable.toString(), password)) {
                    if (hasVerifyPasswordError()) {
                        toggleVerifyPasswordError();
                    }
                    refreshErrorState();
                }
            }
        });

        // Enterprise and contact only require non-empty text.
        enterpriseEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                enterprise = enterpriseEdit.getText().toString().trim();
                if (!hasFocus) {
                    if (StringUtils.isEmpty(enterprise)) {
                        hideFlags = FLAG_ENTERPRISE;
                        enterpriseLine.startAnimation(hideAnimation);
                    }

                    if (!isEnterpriseValid(enterprise)) {
                        if (!hasEnterpriseError()) {
                            toggleEnterpriseError();
                        }
                        showFieldError();
                    } else {
                        if (hasEnterpriseError()) {
                            toggleEnterpriseError();
                        }
                        refreshErrorState();
                    }
                } else {
                    if (StringUtils.isEmpty(enterprise)) {
                        showFlags = FLAG_ENTERPRISE;
                        enterpriseLine.startAnimation(showAnimation);
                    }
                }
            }
        });

        enterpriseEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (isEnterpriseValid(editable.toString())) {
                    if (hasEnterpriseError()) {
                        toggleEnterpriseError();
                    }
                    refreshErrorState();
                }
            }
        });

        contactEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                contact = contactEdit.getText().toString().trim();
                if (!hasFocus) {
                    if (StringUtils.isEmpty(contact)) {
                        hideFlags = FLAG_CONTACT;
                        contactLine.startAnimation(hideAnimation);
                    }

                    if (!isContactValid(contact)) {
                        if (!hasContactError()) {
                            toggleContactError();
                        }
                        showFieldError();
                    } else {
                        if (hasContactError()) {
                            toggleContactError();
                        }
                        refreshErrorState();
                    }
                } else {
                    if (StringUtils.isEmpty(contact)) {
                        showFlags = FLAG_CONTACT;
                        contactLine.startAnimation(showAnimation);
                    }
                }
            }
        });

        contactEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (isContactValid(editable.toString())) {
                    if (hasContactError()) {
                        toggleContactError();
                    }
                    refreshErrorState();
                }
            }
        });
    }

    /**
     * Used by both the back arrow and the system back key. OK reports RESULT_LOGOUT_CODE and
     * finishes; Cancel only dismisses the dialog.
     */
    private void showExitDialog() {
        ResDialog.Builder alertDialog = new ResDialog.Builder(this);
        alertDialog.setTitle(R.string.info);
        alertDialog.setMessage(R.string.message_out_regist);
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                setResult(RESULT_LOGOUT_CODE);
                finish();
            }
        });
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        alertDialog.create().show();
    }

    @Override
    public void onClick(View view) {
        // Dispatch is by view id; only the five views registered in bindListeners reach this
        // method.
        switch (view.getId()) {
            case R.id.iv_back:
                showExitDialog();
                break;
            case R.id.tv_begin_play:
                tryRegister();
                break;
            case R.id.tv_box_agreement:
                startActivity(new Intent(this, UserAgreementActivity.class));
                break;
            case R.id.tv_getCaptcha:
                requestCaptcha();
                break;
            case R.id.tv_regist_nextpage:
                tryNextPage();
                break;
            default:
                break;
        }
    }

    /**
     * Each validate method returns true on failure, so this chain stops at the first bad field and
     * leaves later fields unchecked. Password is validated first so that the confirmation check
     * compares against freshly read text.
     */
    private void tryRegister() {
        if (!validatePasswordInput() && !validateVerifyPasswordInput() && !validateEnterpriseInput()
                && !validateContactInput()) {
            // email, mobile and captchaText were captured on the first page by tryNextPage, so
            // they are the values that passed the captcha check.
            registerAccount(email, mobile, captchaText, password,  enterprise, contact);
        }
    }

    /**
     * Builds a CreateShareTask with the six form values and a callback, then hands it to
     * AsyncOperationEngine; the result arrives through the callback, not as a return value.
     */
    private void registerAccount(final String email, String mobile, String captcha, final String password,  String enterprise, String contact) {
        CreateShareTask task = new CreateShareTask(email, mobile, captcha, password, enterprise, contact, new CreateShareTask.CreateShareCallback() {
            @Override
            public void onResult(int i, JSONObject json) {
                if (i == 200) {
                    // On 200, the email is saved as the domain and the password is saved for later
                    // use, and the screen finishes with RESULT_OK_CODE so the caller can continue.
                    accountPrefs.setDomain(email);
                    accountPrefs.setPasswd(password);
                    setResult(RESULT_OK_CODE);
                    finish();
                } else {
                    // Any other code shows the reply's message in place of the begin button; an
                    // absent message makes optString return an empty string, which is shown as is.
                    String message = json.optString("message");
                    showError(beginButton, detailErrorView, message);
                }
            }
        });
        AsyncOperationEngine.execute(task);
    }

    /**
     * Only email and mobile need to be valid to request a code; the captcha field is not checked
     * here.
     */
    private void requestCaptcha() {
        if (!validateEmailInput() && !validateMobileInput()) {
            sendCaptcha(this.email, this.mobile);
        }
    }

    /**
     * All three first-page fields must pass, in this order, before the server check runs.
     */
    private void tryNextPage() {
        if (!validateEmailInput() && !validateMobileInput() && !validateCaptchaInput()) {
            checkCaptchaAndNext(email, mobile, captchaText);
        }
    }

    /**
     * Returns true when the field is invalid, which is the opposite of the isXxxValid helpers. It
     * also refreshes the stored value and shows the error text.
     */
    private boolean validateEmailInput() {
        email = emailEdit.getText().toString().trim();
        if (!StringUtils.isValidEmail(email)) {
            if (!hasEmailError()) {
                toggleEmailError();
            }
            showFieldError();
            return true;
        }
        return false;
    }

    /**
     * Same inverted contract as validateEmailInput, for the mobile field.
     */
    private boolean validateMobileInput() {
        mobile = mobileEdit.getText().toString().trim();
        if (!StringUtils.isMobilePhone(mobile)) {
            if (!hasMobileError()) {
                toggleMobileError();
            }
            showFieldError();
            return true;
        }
        return false;
    }

    /**
     * Same inverted contract, for the four-character captcha.
     */
    private boolean validateCaptchaInput() {
        captchaText = captchaEdit.getText().toString().trim();
        if (!StringUtils.isFourChars(captchaText)) {
            if (!hasCaptchaError()) {
                toggleCaptchaError();
            }
            showFieldError();
            return true;
        }
        return false;
    }

    /**
     * Stores the trimmed password that validateVerifyPasswordInput compares against, so it must
     * run first.
     */
    private boolean validatePasswordInput() {
        password = passwordEdit.getText().toString().trim();
        if (!isPasswordValid(password)) {
            if (!hasPasswordError()) {
                togglePasswordError();
            }
            showFieldError();
            return true;
        }
        return false;
    }

    /**
     * Same inverted contract, for the confirmation field.
     */
    private boolean validateVerifyPasswordInput() {
        verifyPassword = verifyPasswordEdit.getText().toString().trim();
        if (!isVerifyPasswordValid(verifyPassword, password)) {
            if (!hasVerifyPasswordError()) {
                toggleVerifyPasswordError();
            }
            showFieldError();
            return true;
        }
        return false;
    }

    /**
     * Same inverted contract, for the enterprise field.
     */
    private boolean validateEnterpriseInput() {
        enterprise = enterpriseEdit.getText().toString().trim();
        if (!isEnterpriseValid(enterprise)) {
            if (!hasEnterpriseError()) {
                toggleEnterpriseError();
            }
            showFieldError();
            return true;
        }
        return false;
    }

    /**
     * Same inverted contract, for the contact field.
     */
    private boolean validateContactInput() {
        contact = contactEdit.getText().toString().trim();
        if (!isContactValid(contact)) {
            if (!hasContactError()) {
                toggleContactError();
            }
            showFieldError();
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * Serves two flows: with a real captcha, a 200 reply moves to the second page; with an empty
     * captcha (from sendCaptcha), a 200 reply triggers submitVerifyCode using the stored mobile,
     * SMS token and decrypted captcha.
     */
    private void checkCaptchaAndNext(final String username, final String mobile, final String captcha) {
        // When getNetworkType returns 3, only a toast is shown and no request is made; the same
        // check guards the other two requests.
        if (CommonUtils.getNetworkType(this) == 3) {
            Toast.makeText(this, R.string.error_net, Toast.LENGTH_LONG).show();
        } else {
            CreateFolderTask nextTask = new CreateFolderTask(username, mobile, captcha, new CreateFolderTask.CreateFolderCallback() {
                @Override
                public void onResult(int i, JSONObject json) {
                    if (i == 200) {
                        // Switching pages hides the verify layout, which also changes which flags
                        // refreshErrorState looks at from then on.
                        if (!StringUtils.isEmpty(captcha)) {
                            verifyLayout.setVisibility(View.GONE);
                            detailLayout.setVisibility(View.VISIBLE);
                            // The username parameter carries the email here, so the second page
                            // shows the email entered on the first page.
                            usernameView.setText(username);
                        } else {
                            // Empty captcha means only an SMS code was requested
                            submitVerifyCode(RegisterAccountActivity.this.mobile, RegisterAccountActivity.this.smsToken, RegisterAccountActivity.this.captchaCode);
                        }
                    } else {
                        // Non-200 errors are shown only when the reply has a non-empty message;
                        // otherwise the screen is left unchanged.
                        String errorMessage = json.optString("message");
                        if (!StringUtils.isEmpty(errorMessage)) {
                            showError(nextButton, verifyErrorView, errorMessage);
                        }
                    }
                }
            });
            AsyncOperationEngine.execute(nextTask);
        }
    }

    /**
     * Passing an empty captcha is what makes checkCaptchaAndNext take its SMS branch instead of
     * moving to the next page.
     */
    private void sendCaptcha(String username, String mobile) {
        checkCaptchaAndNext(username, mobile, "");
    }

    /**
     * Hides both pages' action buttons and shows both error views whatever page is visible, then
     * fills in the text for the first failing field in a fixed order: email, mobile, captcha,
     * password, confirmation, enterprise, contact.
     */
    private void showFieldError() {
        nextButton.setVisibility(View.GONE);
        verifyErrorView.setVisibility(View.VISIBLE);
        beginButton.setVisibility(View.GONE);
        detailErrorView.setVisibility(View.VISIBLE);
        if (hasEmailError()) {
            if (!StringUtils.isEmpty(email)) {
                verifyErrorView.setText(R.string.message_error_email);
            } else {
                verifyErrorView.setText(R.string.message_email_isnull);
            }
        } else if (hasMobileError()) {
            if (!StringUtils.isEmpty(mobile)) {
                verifyErrorView.setText(R.string.message_error_mobile);
            } else {
                verifyErrorView.setText(R.string.message_mobile_isnull);
            }
        } else if (hasCaptchaError()) {
            if (!StringUtils.isEmpty(captchaText)) {
                verifyErrorView.setText(R.string.message_error_captcha);
            } else {
                verifyErrorView.setText(R.string.message_captcha_isnull);
            }
        } else if (hasPasswordError()) {
            if (!StringUtils.isEmpty(password)) {
                // Stored values are trimmed, so a space here can only be inside the password, such
                // as "ab cdef", and it gets its own message.
                if (password.contains(" ")) {
                    detailErrorView.setText(R.string.message_error_password_has_null);
                } else {
                    detailErrorView.setText(R.string.message_error_password);
                }
            } else {
                detailErrorView.setText(R.string.message_password_isnull);
            }
        } else if (hasVerifyPasswordError()) {
            if (!StringUtils.isEmpty(verifyPassword)) {
                detailErrorView.setText(R.string.message_error_verify_password);
            } else {
                detailErrorView.setText(R.string.message_verify_password_isnull);
            }
        } else if (hasEnterpriseError()) {
            // An enterprise or contact error can only mean empty text, since non-empty is the only
            // rule, so only the empty-field message is set.
            if (StringUtils.isEmpty(enterprise)) {
                detailErrorView.setText(R.string.message_enterprise_isnull);
            }
        } else if (hasContactError()) {
            if (StringUtils.isEmpty(contact)) {
                detailErrorView.setText(R.string.message_contact_isnull);
            }
        }
    }

    /**
     * The parameters shadow the fields of the same name, so either page's button and error view
     * can be passed; registerAccount passes the begin button and the detail error view.
     */
    private void showError(TextView nextButton, TextView verifyErrorView, String errorMessage) {
        nextButton.setVisibility(View.GONE);
        verifyErrorView.setVisibility(View.VISIBLE);
        verifyErrorView.setText(errorMessage);
    }

    /**
     * Each has-method tests its single bit, for example errorFlags 0x05 & 0x01 == 0x01 means the
     * email is failing.
     */
    private boolean hasEmailError() {
        return (errorFlags & FLAG_EMAIL) == FLAG_EMAIL;
    }

    private boolean hasMobileError() {
        return (errorFlags & FLAG_MOBILE) == FLAG_MOBILE;
    }

    private boolean hasCaptchaError() {
        return (errorFlags & FLAG_CAPTCHA) == FLAG_CAPTCHA;
    }

    private boolean hasPasswordError() {
        return (errorFlags & FLAG_PASSWORD) == FLAG_PASSWORD;
    }

    private boolean hasVerifyPasswordError() {
        return (errorFlags & FLAG_VERIFY_PASSWORD) == FLAG_VERIFY_PASSWORD;
    }

    private boolean hasEnterpriseError() {
        return (errorFlags & FLAG_ENTERPRISE) == FLAG_ENTERPRISE;
    }

    private boolean hasContactError() {
        return (errorFlags & FLAG_CONTACT) == FLAG_CONTACT;
    }

    private void showNextButton() {
        nextButton.setVisibility(View.VISIBLE);
        verifyErrorView.setVisibility(View.GONE);
    }

    private void showBeginButton() {
        beginButton.setVisibility(View.VISIBLE);
        detailErrorView.setVisibility(View.GONE);
    }

    /**
     * Only the flags of the visible page decide whether the error stays or the action button
     * returns, so a stale error on the hidden page does not block the current one.
     */
    private void refreshErrorState() {
        if (verifyLayout.getVisibility() == View.VISIBLE) {
            if (hasMobileError() || hasCaptchaError() || hasEmailError()) {
                showFieldError();
            } else {
                showNextButton();
            }
        } else {
            if (hasPasswordError() || hasVerifyPasswordError()
                    || hasEnterpriseError() || hasContactError()) {
                showFieldError();
            } else {
                showBeginButton();
            }
        }
    }

    /**
     * The XOR flips one bit, for example 0x05 ^ 0x01 = 0x04; callers always check hasXxxError
     * first, so a toggle sets the bit only when it is clear and clears it only when it is set.
     */
    private void toggleEmailError() {
        errorFlags = errorFlags ^ FLAG_EMAIL;
    }

    private void toggleMobileError() {
        errorFlags = errorFlags ^ FLAG_MOBILE;
    }

    private void toggleCaptchaError() {
        errorFlags = errorFlags ^ FLAG_CAPTCHA;
    }

    private void togglePasswordError() {
        errorFlags = errorFlags ^ FLAG_PASSWORD;
    }

    private void toggleVerifyPasswordError() {
        errorFlags = errorFlags ^ FLAG_VERIFY_PASSWORD;
    }

    private void toggleEnterpriseError() {
        errorFlags = errorFlags ^ FLAG_ENTERPRISE;
    }

    private void toggleContactError() {
        errorFlags = errorFlags ^ FLAG_CONTACT;
    }

    /**
     * Sends a QuotaTask and, on a 200 reply, spreads the session id to SessionManager and
     * RequestParser so later requests carry it, and keeps the SMS token and captcha for the SMS
     * flow. Non-200 replies are ignored, and the fields stay null.
     */
    private void fetchSessionToken() {
        if (CommonUtils.getNetworkType(this) == 3) {
            Toast.makeText(this, R.string.error_net, Toast.LENGTH_LONG).show();
        } else {
            QuotaTask quotaTask = new QuotaTask(new QuotaTask.QuotaCallback() {
                @Override
                public void onResult(int i, JSONObject json) {
                    if (i == 200) {
                        // optString returns an empty string when the key is missing, so the
                        // session can be set up with an empty id.
                        sessionId = json.optString("X-LENOVO-SESS-ID=");
                        SessionManager.setSession(SessionManager.createSession(sessionId), sessionId);
                        RequestParser.setSessionId(sessionId);
                        smsToken = json.optString("SMS_TOKEN");
                        captchaCode = json.optString("captcha");
                        // The captcha arrives as a hex string. It is turned into bytes, decrypted
                        // with XxteaCipher and the key, and then made into a String with the
                        // platform default charset and trimmed.
                        byte[] result = XxteaCipher.decrypt(HexUtils.hexToBytes(captchaCode), getCaptchaKey());
                        captchaCode = new String(result).trim();
                    }
                }
            });
            AsyncOperationEngine.execute(quotaTask);
        }
    }

    /**
     * Sends the mobile number, SMS token and decrypted captcha in a FileInfoTask. A 200 reply
     * shows its text as a toast; anything else replaces the next button with that text.
     */
    private void submitVerifyCode(String username, String smsToken, String captchaCode) {
        if (CommonUtils.getNetworkType(this) == 3) {
            Toast.makeText(this, R.string.error_net, Toast.LENGTH_LONG).show();
        } else {
            FileInfoTask task = new FileInfoTask(username, smsToken, captchaCode, new FileInfoTask.FileInfoCallback() {
                @Override
                public void onResult(int i, JSONObject json) {
                    // This reply's text is read from "msg", unlike the other replies, which use
                    // "message".
                    final String message = json.optString("msg");
                    if (i == 200) {
                        Toast.makeText(RegisterAccountActivity.this, message, Toast.LENGTH_SHORT).show();
                    } else {
                        showError(nextButton, verifyErrorView, message);
                    }
                }
            });
            AsyncOperationEngine.execute(task);
        }
    }

    // Key for decrypting the captcha sent by the server
    private byte[] getCaptchaKey() {
        // getBytes() with no charset uses the platform default and returns a new array on each
        // call.
        return "1234567890123456".getBytes();
    }

    /**
     * The length range is inclusive: "abcdef" (6) passes, "abcde" (5) fails, a 33-character string
     * fails, and any space fails.
     */
    private boolean isPasswordValid(String password) {
        return !StringUtils.isEmpty(password) && password.length() >= 6
                && password.length() <= 32 && !password.contains(" ");
    }

    /**
     * Valid only when the confirmation itself meets the password rules and matches exactly; a null
     * password never matches, because equals(null) is false.
     */
    protected boolean isVerifyPasswordValid(String verifyPassword, String password) {
        return isPasswordValid(verifyPassword)
                && verifyPassword.equals(password);
    }

    /**
     * Any non-empty text is accepted; no length or character rule applies.
     */
    protected boolean isEnterpriseValid(String enterpriseString) {
        return !StringUtils.isEmpty(enterpriseString);
    }

    /**
     * Any non-empty text is accepted, as for enterprise.
     */
    protected boolean isContactValid(String contactString) {
        return !StringUtils.isEmpty(contactString);
    }

    /**
     * Maps the single FLAG value in showFlags to its underline through a chain of conditional
     * expressions and makes that view VISIBLE.
     */
    private void showFocusedLine() {
        (showFlags == FLAG_EMAIL ? emailLine :
                (showFlags == FLAG_MOBILE ? mobileLine :
                        (showFlags == FLAG_CAPTCHA ? captchaLine :
                                (showFlags == FLAG_PASSWORD ? passwordLine :
                                        (showFlags == FLAG_VERIFY_PASSWORD ? verifyPasswordLine :
                                                (showFlags == FLAG_ENTERPRISE ? enterpriseLine :
                                                        (showFlags == FLAG_CONTACT ? contactLine : null))))))).setVisibility(View.VISIBLE);
    }

    /**
     * Mirror of showFocusedLine: maps hideFlags to its underline and sets it GONE when the hide
     * animation ends.
     */
    private void hideFocusedLine() {
        (hideFlags == FLAG_EMAIL ? emailLine :
                (hideFlags == FLAG_MOBILE ? mobileLine :
                        (hideFlags == FLAG_CAPTCHA ? captchaLine :
                                (hideFlags == FLAG_PASSWORD ? passwordLine :
                                        (hideFlags == FLAG_VERIFY_PASSWORD ? verifyPasswordLine :
                                                (hideFlags == FLAG_ENTERPRISE ? enterpriseLine :
                                                        (hideFlags == FLAG_CONTACT ? contactLine : null))))))).setVisibility(View.GONE);
    }
}
