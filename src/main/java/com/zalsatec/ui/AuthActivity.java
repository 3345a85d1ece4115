/*
 * Login screen for enterprise accounts (email or phone) and domain accounts; ServerConfig picks
 * the mode, and onResume forces enterprise when switching is disabled. attemptLogin checks the
 * network, validates the fields for the current mode, prefixes enterprise accounts with mobile: or
 * email:, and passes them to CacheManager with a LoginCallback. onCreate fills in the saved
 * credentials and tries an automatic login when both are stored. Pressing Enter in the password
 * field starts a manual login.
 */
package com.zalsatec.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.R;
import com.zalsatec.core.AccountValidator;
import com.zalsatec.core.ConfigManager;
import com.zalsatec.core.NetworkUtils;
import com.zalsatec.util.LogUploader;
import com.zalsatec.util.ServerConfig;
import com.zalsatec.util.http.CacheManager;

public class AuthActivity extends Activity implements View.OnKeyListener {
	private Button loginButton;
	TextView signUpText;
	boolean enterpriseMode;
	EditText userInput;
	ConfigManager settings;
	EditText passwordInput;
	ProgressBar progressBar;
	Toast toast;
	View splashView;

	TextView forgotPasswordText;
	TextView settingsText;

	ServerConfig appConfig;
	TextView authSwitcherText;

    /**
     * True when either saved field is empty, so onCreate tries an automatic login only when both
     * the user name and the password are stored.
     */
    private boolean hasSavedCredentials() {
        return TextUtils.isEmpty(settings.getUserName())
                || TextUtils.isEmpty(settings
                .getPassword());
    }

    /**
     * 填充上次保存的帐号、密码
     */
    private void fillSavedCredentials() {
        userInput.setText(settings.getUserName());
        passwordInput.setText(settings.getPassword());
    }

    /**
     * enterpriseMode picks the CacheManager login call; isFromAutoLogin is passed to the callback
     * unchanged.
     */
    private void login(String account, String password, boolean isFromAutoLogin) {
        if (this.enterpriseMode) {
            CacheManager.loginEnterprise(account, password, new LoginCallback(this, isFromAutoLogin));
        } else {
            CacheManager.loginDomain(account, password, new LoginCallback(this, isFromAutoLogin));
        }
    }

    /**
     * 尝试登录。
     *
     * @param isFromAutoLogin 是否从自动登录触发
     */
    final void attemptLogin(boolean isFromAutoLogin) {
        // Network type 3 blocks the attempt and shows an info dialog.
        if (NetworkUtils.getNetworkType(this) == 3) {
            NetworkUtils.showDialog(this, this.getString(R.string.info), this.getString(R.string.error_catch));
        } else {
            String account = this.userInput.getEditableText().toString();
            String password = this.passwordInput.getEditableText().toString();

            if (enterpriseMode) {
                if (!validateInput(account, password)) {
                    return;
                }

                if (AccountValidator.isPhoneNumber(account)) {
                    account = String.format("mobile:%1$s", account);
                } else if (AccountValidator.isEmail(account)) {
                    account = String.format("email:%1$s", account);
                }

            } else {
                // Domain mode only requires both fields to be non-empty; it applies no format or
                // length check.
                if (TextUtils.isEmpty(account)) {
                    this.showToastText("域帐户不能为空", Toast.LENGTH_SHORT);
                    return;
                }

                if (TextUtils.isEmpty(password)) {
                    this.showToastText("密码不能为空", Toast.LENGTH_SHORT);
                    return;
                }
            }

            this.login(account, password, isFromAutoLogin);
        }
    }

    /**
     * Checks run in order and only the first failure is toasted: empty account, account that is
     * neither email nor phone, empty password, then a length outside 6 to 16 inclusive. For
     * example, a valid email with a 5-character password fails at the last check.
     */
    private boolean validateInput(String account, String password) {
        boolean ret = false;
        if (TextUtils.isEmpty(account)) {
            this.showToastRes(R.string.login_username_null, Toast.LENGTH_SHORT);
        } else if (!AccountValidator.isEmail(account)
                && !AccountValidator.isPhoneNumber(account)) {
            this.showToastRes(R.string.login_username_error, Toast.LENGTH_SHORT);
        } else if (TextUtils.isEmpty(password)) {
            this.showToastRes(R.string.login_password_null, Toast.LENGTH_SHORT);
        } else if (password.length() < 6 || password.length() > 16) {
            this.showToastRes(R.string.login_password_error, Toast.LENGTH_SHORT);
        } else {
            ret = true;
        }
        return ret;
    }

    /**
     * toast 一个指定的资源ID字符串
     */
    public void showToastRes(int resId, int duration) {
        // Posted through runOnUiThread so that callers off the UI thread can use it.
        this.runOnUiThread(new ResToastRunnable(this, resId, duration));
    }

    /**
     * toast一个指定的字符串
     */
    public void showToastText(CharSequence text, int duration) {
        // Same threading as showToastRes, for literal text.
        this.runOnUiThread(new TextToastRunnable(this, text, duration));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_auth);
        this.appConfig = ServerConfig.getInstance();
        this.settings = ConfigManager.getInstance();

        this.enterpriseMode = this.appConfig.isEnterpriseMode();

        this.userInput = (EditText) this.findViewById(R.id.edit_user);
        // Sets only the user name; fillSavedCredentials later sets it again along with the
        // password.
        this.userInput.setText(this.settings.getUserName());

        this.passwordInput = (EditText) this.findViewById(R.id.edit_password);
        this.progressBar = (ProgressBar) this
                .findViewById(R.id.login_progressBar);
        this.splashView = this.findViewById(R.id.splash);

        this.passwordInput.setOnKeyListener(this);

        this.loginButton = (Button) this.findViewById(R.id.btn_login);
        this.loginButton.setOnClickListener(new LoginClickListener(this));

        this.signUpText = (TextView) this.findViewById(R.id.txt_sign);
        this.signUpText.setOnClickListener(new SignUpClickListener(this));

        this.forgotPasswordText = (TextView) this
                .findViewById(R.id.forgot_password);
        this.forgotPasswordText
                .setOnClickListener(new ForgotClickListener(this));

        this.settingsText = (TextView) this.findViewById(R.id.txt_set);
        this.settingsText.setOnClickListener(new SetClickListener(this));

        this.authSwitcherText = (TextView) this.findViewById(R.id.btn_auth_switcher);
        this.authSwitcherText.setOnClickListener(new SwitcherClickListener(this));

        this.fillSavedCredentials();
        if (!hasSavedCredentials()) {
            // An automatic attempt also reports the autologin event through LogUploader.
            this.attemptLogin(true);
            LogUploader.reportEvent(
                    this.getString(R.string.category_login_or_cancel),
                    this.getString(R.string.action_autologin), "");
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean ret = false;
        // Acts only on the key-down Enter and returns true just then, so every other key keeps its
        // normal handling.
        if (KeyEvent.KEYCODE_ENTER == keyCode
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            this.attemptLogin(false);
            LogUploader.reportEvent(
                    this.getString(R.string.category_login_or_cancel),
                    this.getString(R.string.action_login), "");
            ret = true;
        }
        return ret;
    }

    @Override
    public void onPause() {
        super.onPause();
		// toast may still be null; cancelling hides a toast that is still on screen when the
		// screen is left.
		if(toast!=null){
			this.toast.cancel();
		}
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the label and hint follow the current mode. With switching off,
        // the mode is forced to enterprise, overriding the ServerConfig value read in onCreate.
        if (this.appConfig.isAuthSwitchEnabled()) {
            this.authSwitcherText.setVisibility(View.VISIBLE);
            if (enterpriseMode) {
                this.authSwitcherText.setText("企业账户登录");
                this.userInput.setHint("邮箱/手机号");
            } else {
                this.authSwitcherText.setText("网盘账户登录");
                this.userInput.setHint("域帐户");
            }
        } else {
            this.authSwitcherText.setVisibility(View.INVISIBLE);
            this.authSwitcherText.setText("企业账户登录");
            this.userInput.setHint("邮箱/手机号");
            this.enterpriseMode = true;
        }
    }
}
