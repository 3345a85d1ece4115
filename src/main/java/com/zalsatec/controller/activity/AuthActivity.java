/*
 * Runs the login screen. It shows a splash or logo, restores a saved account, and either signs in
 * automatically at start or lets the user pick among a standard panel, an enterprise panel, an
 * international phone panel and an SMS fast-login panel, which slide in and out. The flags
 * showMainAuth, enterpriseMode, fastLoginMode and foreignMode record which panel is up and decide
 * what Back does, while domesticLogin picks the input pair attemptLogin reads and the auth type
 * LoginController receives. Each credential login goes through loginWithCredentials, which makes a
 * new AuthCallback that receives LoginController's outcome and may open follow-up screens whose
 * results return through onActivityResult. On success the callback either opens MainActivity
 * directly with the forwarded extras, or first fetches config values through MoveFileTask and
 * stores them in preferences.
 */
package com.zalsatec.controller.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.AppConstants;
import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.controller.BaseActivity;
import com.zalsatec.controller.activity.auth.PasswordDueActivity;
import com.zalsatec.controller.activity.auth.SecondAuthSmsActivity;
import com.zalsatec.controller.activity.auth.SendEmailActivity;
import com.zalsatec.controller.activity.auth.SendSmsActivity;
import com.zalsatec.controller.file.LoginController;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.listener2.EventMarker;
import com.zalsatec.model.listener2.LoginListener;
import com.zalsatec.model.trans.TransmissionManager;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.network.request.MoveFileTask;
import com.zalsatec.api.login.SearchTask;
import com.zalsatec.util.DateUtil;
import com.zalsatec.util.LogUploader;
import com.zalsatec.util.ServerConfig;
import com.zalsatec.util.StatReporter;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.CommonUtils;
import com.zalsatec.util.helper.CustomImageCache;
import com.zalsatec.util.helper.StringUtils;
import com.zalsatec.util.helper.UpdateTask;
import com.zalsatec.view.AccountEditText;
import com.zalsatec.view.dialog.ResDialog;
import com.zalsatec.view.menu.AuthOperationMoreMenu;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthActivity extends BaseActivity implements View.OnKeyListener, EventMarker, AuthOperationMoreMenu.OnOperationMenuListener {
    /**
     * Singleton consulted for isDomesticDefault, which sets the starting login type, and
     * isEnterpriseOnly, which hides the fast-login and forgot-password entries and controls the
     * enterprise switch; onResume and the settings result read it again so changes made in
     * settings take effect.
     */
    private ServerConfig serverConfig;

    /**
     * Config entry names that ConfigCallback matches against the "name" field of each returned
     * entry; keyDefaultNode is also passed as an argument of the MoveFileTask request that
     * produces those entries.
     */
    private final String keyCompanyZhName = "custom_company_space_zh_name";
    private final String keyCompanyEnName = "custom_company_space_en_name";
    private final String keyMySpaceZhName = "custom_my_space_zh_name";
    private final String keyMySpaceEnName = "custom_my_space_en_name";
    private final String keyDefaultNode = "custom_default_selected_node";
    private final String keyPreviewType = "custom_preview_type";

    /**
     * Device id read from preferences in onCreate and sent as the last argument of every
     * LoginController.login call.
     */
    private String androidId;
    private AppPreferences prefs;

    /**
     * Set only when the SMS login screen returns success (request 500, result 501). It makes
     * onLoginSuccess clear the gesture password and turn gestures off, instead of saving the typed
     * account into the input history.
     */
    private boolean resetGesture;

    private final int requestCodeA = 100;
    private final int requestCodeB = 200;
    private final int requestCodeC = 300;
    /**
     * Holds the most recent toast made by showToast so onPause can cancel it; each call overwrites
     * it, so only the latest one is cancelled.
     */
    private Toast toast;
    /**
     * Registered for the session-timeout action in onCreate and unregistered in onDestroy; the two
     * calls must stay paired.
     */
    private SessionTimeoutReceiver sessionReceiver;
    private LoginController loginController;
    /**
     * Listener for the latest login attempt. It is replaced by every loginWithCredentials call and
     * created on demand by requestSmsCode, and onActivityResult calls it to finish logins
     * completed on child screens (SMS, two-step check).
     */
    private AuthCallback authCallback;

    /**
     * Filled only when the activity was started with the share-to-box flag set; handed on to
     * MainActivity after a successful login together with that flag.
     */
    ArrayList<String> sharePaths = null;
    private boolean shareToBox;

    /**
     * Panel state. The click handlers below, onStart and loginForeignNumber set one mode flag true
     * and clear the others; showMainAuth is true while the standard panel is meant to be showing.
     * onBackPressed checks the mode flags in order to decide which panel to slide back.
     */
    private boolean showMainAuth = true;
    private boolean enterpriseMode = false;
    private boolean fastLoginMode = false;
    private boolean foreignMode = false;
    /**
     * Shared-link extras read from the starting intent in onCreate; they are added to the
     * MainActivity intent only when linkSave is non-empty and only on the public-cloud success
     * path.
     */
    private String linkSave;
    private String linkDate;
    private String linkPerson;

    /**
     * True makes attemptLogin read userInput/passwordInput and loginWithCredentials use
     * "auth_type_box"; false reads the enterprise pair and uses "auth_type_ent". It starts from
     * ServerConfig.isDomesticDefault and is overwritten by each login button, including the
     * international one, which sets it true.
     */
    private boolean domesticLogin;

    /**
     * The four panels. authLayout's visibility is driven by the slideInLeft/slideOutLeft
     * listeners, while the enterprise, foreign and fast-login layouts are shown or hidden directly
     * by the click handlers and onStart.
     */
    private RelativeLayout authLayout;
    private RelativeLayout fastLoginLayout;
    private RelativeLayout enterpriseLayout;
    private RelativeLayout foreignLayout;
    private Animation slideInLeft;
    private Animation slideInRight;
    private Animation slideOutLeft;
    private Animation slideOutRight;
    private AuthOperationMoreMenu operationMoreMenu;
    private AccountEditText userInput; //国内手机号邮箱输入框
    private AccountEditText passwordInput; //国内登录密码输入框
    private AccountEditText phoneInput; //快速登录手机号输入框
    private Button loginButton; //国内登录按钮
    private Button fastLoginSubmitButton; //快速登录提交按钮
    private TextView fastLoginText; //快速登录入口
    private AccountEditText enterpriseUserInput; //企业登录用户名输入框
    private AccountEditText enterprisePasswordInput; //企业登录密码输入框
    private AccountEditText foreignUserInput; //国际版手机号登录输入框
    private AccountEditText foreignPasswordInput; //国际版登录密码输入框
    private Button enterpriseLoginButton; //企业版登录button
    private Button foreignLoginButton; //国际版登录button
    private TextView enterpriseSwitchText; //登录界面切换企业版
    private TextView foreignSwitchText;
    private TextView enterpriseBackText;
    private TextView switcherDivider;
    private TextView foreignBackText;
    private TextView foreignRegionCode;
    private TextView fastRegionCode;
    private TextView signText; //注册入口
    private TextView forgotPasswordText; //找回密码入口
    private TextView foreignFindPasswordText; //国际版找回密码
    private TextView settingsText; //登录页面的设置
    private ProgressBar progressBar;
    private View splashView;
    private ImageView logoView;
    private View copyrightView;
    private TextView operationMoreText;
    private TextView guestText;
    private TextView toBoxLoginText;

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_auth);

        // The telephony service handle is only stored in this local.
        TelephonyManager telephonyMgr = (TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);
        prefs = AppPreferences.getInstance();
        androidId = prefs.getAndroidId();

        // Share mode is detected from a boolean extra; the path list is read only when that flag
        // is set, so sharePaths stays null otherwise.
        shareToBox = this.getIntent().getBooleanExtra("box.intent.share.to.box", false);
        if (shareToBox) {
            sharePaths = getIntent().getStringArrayListExtra("box.intent.share.to.box.paths");
        }

        serverConfig = ServerConfig.getInstance();
        domesticLogin = serverConfig.isDomesticDefault();

        // Listens for the session-timeout broadcast action while this activity exists.
        sessionReceiver = new SessionTimeoutReceiver();
        IntentFilter filter = new IntentFilter("box.zalsatec.session.timeout");
        registerReceiver(sessionReceiver, filter);

        loginController = new LoginController();
        linkSave = getIntent().getStringExtra("box_intent_link_save");
        linkDate = getIntent().getStringExtra("box_intent_link_date");
        linkPerson = getIntent().getStringExtra("box_intent_link_persion");
        // Views must be bound before initAnimations, whose listeners touch authLayout, and before
        // restoreSavedAccount, which writes into the input fields.
        initViews();
        initAnimations();
        restoreSavedAccount();
        // Without both a stored domain and a stored password there is nothing to auto-login with,
        // so the form simply stays on screen; onStart may then switch it to the enterprise panel.
        if (isAccountMissing()) {
            return;
        }

        // Offline with a saved account the server is skipped entirely: the stored user id becomes
        // the current one and MainActivity opens, so attemptLogin's own offline branch is not
        // reached from here.
        if (!CommonUtils.isNetworkAvailable(this)) {
            Intent intent = new Intent(this, MainActivity.class);
            AppContext.userId = prefs.getUserId();
            startActivity(intent);
            AuthActivity.this.finish();
            return;
        }

        attemptLogin(true);
    }

    /**
     * Binds every view of the four panels and wires their listeners. It also picks the splash and
     * logo images and applies the enterprise-only and locale rules that hide entries or preset
     * region codes.
     */
    private void initViews() {
        operationMoreMenu = (AuthOperationMoreMenu) findViewById(R.id.authOperationMoreMenu);
        operationMoreMenu.setOnOperationMenuListener(this);
        this.guestText = (TextView)findViewById(R.id.tv_guest_goto);
        // Guest entry turns guest mode on, reports a login statistic and stores "guest" as both
        // user id and user name before opening MainActivity and closing this screen, without
        // contacting the login server.
        this.guestText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AuthActivity.this.prefs.setGuestMode(true);
                StatReporter.reportLogin();
                AppContext.userId = "guest";
                AuthActivity.this.prefs.setUserId(AppContext.userId);
                AuthActivity.this.prefs.setUserName(AppContext.userId);
                Intent intent = new Intent(AuthActivity.this, MainActivity.class);
                AuthActivity.this.startActivity(intent);
                AuthActivity.this.finish();
            }
        });

        operationMoreText = (TextView) findViewById(R.id.tv_operation_more);
        operationMoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                operationMoreMenu.toggleMenu();
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.login_progressBar);

        splashView = findViewById(R.id.splash);
        copyrightView = findViewById(R.id.copyright_information);
        logoView = (ImageView)findViewById(R.id.logo);
        // A cached splash bitmap wins; without one the built-in background is used, possibly
        // replaced by an entry from the embedded list below.
        Bitmap loadSplashBitmap = CustomImageCache.getInstance().getSplashBitmap();
        if (loadSplashBitmap != null) {
            Drawable drawable = new BitmapDrawable(getResources(),loadSplashBitmap);
            splashView.setBackground(drawable);
        } else {
            splashView.setBackground(getResources().getDrawable(R.drawable.bg_login_splash));
            try {

                // Each entry of this embedded list names a drawable by resource name together with
                // start and end strings. The first entry whose range DateUtil.isInRange accepts
                // replaces the default background, and the loop stops there; if none match, the
                // default from the line above stays.
                JSONArray jsonArray = new JSONArray("[{\"start_time\":\"2019-01-28\",\"end_time\":\"2019-02-20\",\"resource\":\"bg_login_splash_definepage\"}]");
                for(int i=0;i<jsonArray.length();i++) {
                    JSONObject splashJsonObj = jsonArray.optJSONObject(i);
                    String start_time = splashJsonObj.optString("start_time");
                    String end_time = splashJsonObj.optString("end_time");
                    String resource = splashJsonObj.optString("resource");
                    boolean isSplash = DateUtil.isInRange(start_time,end_time);
                    if(isSplash){
                        int imageResource = getResources().getIdentifier(resource, "drawable", getPackageName());
                        splashView.setBackground(getResources().getDrawable(imageResource));
                        break;
                    }
                }
            } catch (JSONException e) {
                // A malformed list is only logged; the default splash background set above
                // remains.
                e.printStackTrace();
            }
        }
        // Logo follows the same rule as the splash: a cached bitmap if present, otherwise the
        // bundled login icon.
        Bitmap loadIconBitmap = CustomImageCache.getInstance().getIconBitmap();
        if (loadIconBitmap != null) {
            Drawable drawable = new BitmapDrawable(getResources(),loadIconBitmap);
            logoView.setImageDrawable(drawable);
        } else {
            logoView.setImageDrawable(getResources().getDrawable(R.drawable.login_icon));
        }

        authLayout = (RelativeLayout) findViewById(R.id.View_box_auth);
        userInput = (AccountEditText)findViewById(R.id.edit_user);
        passwordInput = (AccountEditText)findViewById(R.id.edit_password);
        loginButton = (Button)findViewById(R.id.btn_login);

        userInput.setDropdownState(true, true);
        userInput.setHint(R.string.hint_user_login_input);
        passwordInput.setDropdownState(false, true);
        // Combining the text class with the password variation makes the field mask what is typed.
        passwordInput.setPattern(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        passwordInput.setHint(R.string.login_password_hint);

        userInput.setOnUsernameChangeListener(passwordInput);

        passwordInput.setOnPasswordChangeListener(this);
        // The standard login button is enabled only while both fields are non-empty. Each field's
        // listener tests its own new text and the other field's current text; for example, typing
        // into the user field while the password is empty leaves the button disabled.
        userInput.setOnTextChangeListener(new AccountEditText.OnTextChangeListener() {
            @Override
            public void onTextChanged2(String text) {
                if (text.length() > 0 && passwordInput.getText().length() > 0) {
                    loginButton.setEnabled(true);
                } else {
                    loginButton.setEnabled(false);
                }
            }
        });

        passwordInput.setOnTextChangeListener(new AccountEditText.OnTextChangeListener() {
            @Override
            public void onTextChanged2(String text) {
                if (text.length() > 0 && userInput.getText().length() > 0) {
                    loginButton.setEnabled(true);
                } else {
                    loginButton.setEnabled(false);
                }
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets domesticLogin before attemptLogin so that the standard pair is read and
                // "auth_type_box" is used, whatever an earlier enterprise attempt left in the
                // flag.
                domesticLogin = true;
                attemptLogin(false);
            }
        });

        fastLoginText = (TextView) findViewById(R.id.btn_fast_login);
        fastLoginText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to fast login. The enterprise and foreign layouts are hidden at once,
                // authLayout slides out to the left (its listener hides it when the animation
                // ends) and the fast-login layout slides in from the right.
                fastLoginMode = true;
                showMainAuth = false;
                enterpriseMode = false;
                foreignMode = false;
                enterpriseLayout.setVisibility(View.GONE);
                foreignLayout.setVisibility(View.GONE);
                authLayout.startAnimation(slideOutLeft);
                fastLoginLayout.startAnimation(slideInRight);
            }
        });
        // Servers in enterprise-only mode hide the fast-login entry; the settings result (request
        // 1300) applies this rule again after the server is changed.
        if (serverConfig.isEnterpriseOnly()) {
            fastLoginText.setVisibility(View.GONE);
        }

        // The enterprise switch and its divider are shown or hidden in onResume, not here.
        enterpriseSwitchText = (TextView) findViewById(R.id.btn_auth_switcher);
        switcherDivider = (TextView) findViewById(R.id.switcher_divider);
        enterpriseSwitchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterpriseMode = true;
                showMainAuth = false;
                fastLoginMode = false;
                foreignMode = false;
                // slideInRight has no listener, so the target layout must be made visible before
                // its animation starts or it would slide in invisibly.
                enterpriseLayout.setVisibility(View.VISIBLE);

                authLayout.startAnimation(slideOutLeft);
                enterpriseLayout.startAnimation(slideInRight);
                foreignLayout.setVisibility(View.GONE);
            }
        });

        foreignSwitchText = (TextView) findViewById(R.id.btn_foreign_switcher);
        foreignSwitchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterpriseMode = false;
                showMainAuth = false;
                fastLoginMode = false;
                foreignMode = true;
                foreignLayout.setVisibility(View.VISIBLE);

                authLayout.startAnimation(slideOutLeft);
                foreignLayout.startAnimation(slideInRight);
            }
        });

        signText = (TextView) findViewById(R.id.txt_sign);
        signText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registration opens only when the network type is not 3; its result comes back as
                // request 600 and can log in with the new account at once.
                if (CommonUtils.getNetworkType(AuthActivity.this) != 3) {
                    Intent intent = new Intent(AuthActivity.this, RegistActivity.class);
                    startActivityForResult(intent, 600);
                } else {
                    CommonUtils.showErrorDialog(
                            AuthActivity.this, getString(R.string.info),
                            getString(R.string.network_error));
                }
            }
        });

        forgotPasswordText = (TextView) findViewById(R.id.forgot_password);
        forgotPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommonUtils.getNetworkType(AuthActivity.this) != 3) {
                    Intent intent = new Intent(AuthActivity.this, FindPasswordActivity.class);
                    startActivity(intent);
                } else {
                    CommonUtils.showErrorDialog(
                            AuthActivity.this, getString(R.string.info),
                            getString(R.string.network_error));
                }

            }
        });
        // Enterprise-only servers also hide the forgot-password entry and the anchor view next to
        // it.
        if (serverConfig.isEnterpriseOnly()) {
            forgotPasswordText.setVisibility(View.GONE);
            findViewById(R.id.anchor).setVisibility(View.GONE);
        }

        // Server settings open as request 1300; result 1301 makes onActivityResult reapply the
        // enterprise-only visibility rules.
        settingsText = (TextView) findViewById(R.id.txt_set);
        settingsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AuthActivity.this, ServerSettingsActivity.class);
                startActivityForResult(intent, 1300);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        enterpriseLayout = (RelativeLayout) findViewById(R.id.View_enterprise_auth);
        foreignLayout = (RelativeLayout) findViewById(R.id.view_foreign_auth);
        enterpriseUserInput = (AccountEditText)findViewById(R.id.edit_user_enterprise);
        // The enterprise pair below uses the same enable rule and password masking as the standard
        // pair.
        enterpriseUserInput.setHint(R.string.hint_enterprise_login_input);
        enterprisePasswordInput = (AccountEditText)findViewById(R.id.edit_password_enterprise);
        enterpriseLoginButton = (Button)findViewById(R.id.btn_login_enterprise);

        enterpriseUserInput.setDropdownState(true, false);
        enterprisePasswordInput.setDropdownState(false, false);
        enterprisePasswordInput.setPattern(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        enterprisePasswordInput.setHint(R.string.login_password_hint);

        enterpriseUserInput.setOnUsernameChangeListener(passwordInput);

        enterprisePasswordInput.setOnPasswordChangeListener(this);

        // Enterprise login button is enabled only while both enterprise fields are non-empty,
        // checked from whichever field changed.
        enterpriseUserInput.setOnTextChangeListener(new AccountEditText.OnTextChangeListener() {
            @Override
            public void onTextChanged2(String text) {
                if (text.length() > 0 && enterprisePasswordInput.getText().length() > 0) {
                    enterpriseLoginButton.setEnabled(true);
                } else {
                    enterpriseLoginButton.setEnabled(false);
                }
            }
        });

        enterprisePasswordInput.setOnTextChangeListener(new AccountEditText.OnTextChangeListener() {
            @Override
            public void onTextChanged2(String text) {
                if (text.length() > 0 && enterpriseUserInput.getText().length() > 0) {
                    enterpriseLoginButton.setEnabled(true);
                } else {
                    enterpriseLoginButton.setEnabled(false);
                }
            }
        });

        enterpriseLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing domesticLogin makes attemptLogin read the enterprise pair and makes
                // loginWithCredentials select "auth_type_ent".
                domesticLogin = false;
                attemptLogin(false);
            }
        });

        // Back to the standard panel: slideInLeft's listener makes authLayout visible as the slide
        // starts.
        enterpriseBackText = (TextView) findViewById(R.id.btn_auth_switcher_enterprise);
        enterpriseBackText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMainAuth = true;
                enterpriseMode = false;
                fastLoginMode = false;
                foreignMode = false;
                enterpriseLayout.startAnimation(slideOutRight);
                authLayout.startAnimation(slideInLeft);
            }
        });

        foreignRegionCode = (TextView) findViewById(R.id.foreign_region_code);
        // The region code shown on both the foreign and fast-login panels comes from the layout,
        // except that an English locale presets "+1"; language is read once here and reused for
        // the fast panel below.
        Configuration config = AppContext.getInstance().getResources().getConfiguration();
        String language = config.locale.getLanguage();
        if (language.startsWith("en")) {
            foreignRegionCode.setText("+1");
        }
        // Region picker opens as request 603; onActivityResult copies the returned "region_code"
        // into this label.
        foreignRegionCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AuthActivity.this, RegionSelectorActivity.class);
                startActivityForResult(intent, 603);
            }
        });

        foreignUserInput = (AccountEditText)findViewById(R.id.edit_user_foreign);
        foreignUserInput.setHint(R.string.hint_fast_login_input);
        foreignUserInput.setDropdownState(true, false);
        foreignUserInput.setOnUsernameChangeListener(passwordInput);
        // The foreign login button needs a non-empty password and a phone that passes
        // StringUtils.isValidPhoneWithCode after joining code and number with a dash, for example
        // "+1" and "5550100" giving "+1-5550100".
        foreignUserInput.setOnTextChangeListener(new AccountEditText.OnTextChangeListener() {
            @Override
            public void onTextChanged2(String text) {
                String phoneNumber = foreignRegionCode.getText().toString() + "-" + foreignUserInput.getText();
                if (foreignPasswordInput.getText().length() > 0 && StringUtils.isValidPhoneWithCode(phoneNumber)) {
                    foreignLoginButton.setEnabled(true);
                } else {
                    foreignLoginButton.setEnabled(false);
                }
            }
        });
        foreignPasswordInput = (AccountEditText)findViewById(R.id.edit_password_foreign);
        foreignPasswordInput.setDropdownState(false, false);
        foreignPasswordInput.setPattern(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        foreignPasswordInput.setHint(R.string.login_password_hint);
        foreignPasswordInput.setOnPasswordChangeListener(this);
        // Same rule from the password side: this field's new text must be non-empty and the joined
        // code and number must validate.
        foreignPasswordInput.setOnTextChangeListener(new AccountEditText.OnTextChangeListener() {
            @Override
            public void onTextChanged2(String text) {
                String phoneNumber = foreignRegionCode.getText().toString() + "-" + foreignUserInput.getText();
                if (text.length() > 0 && StringUtils.isValidPhoneWithCode(phoneNumber)) {
                    foreignLoginButton.setEnabled(true);
                } else {
                    foreignLoginButton.setEnabled(false);
                }
            }
        });

        foreignLoginButton = (Button)findViewById(R.id.btn_login_foreign);

        foreignLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Username is sent as code, dash and number. domesticLogin is set true, so the box
                // auth type is used, and loginWithCredentials is called directly, skipping
                // attemptLogin's offline check.
                String phoneNumber = foreignRegionCode.getText().toString() + "-" + foreignUserInput.getText();
                String password = foreignPasswordInput.getText();
                domesticLogin = true;
                loginWithCredentials(phoneNumber, password, false);
            }
        });

        foreignFindPasswordText = (TextView)findViewById(R.id.btn_find_password_foreign);
        foreignFindPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // International password recovery passes "TYPE_MOBILE" as the "type" extra; it is
                // refused when the network type is 3.
                if (CommonUtils.getNetworkType(AuthActivity.this) != 3) {
                    Intent intent = new Intent(AuthActivity.this, FindPasswordActivity.class);
                    intent.putExtra("type", "TYPE_MOBILE");
                    startActivity(intent);
                } else {
                    CommonUtils.showErrorDialog(
                            AuthActivity.this, getString(R.string.info),
                            getString(R.string.network_error));
                }
            }
        });

        foreignBackText = (TextView) findViewById(R.id.btn_auth_switcher_foreign);
        foreignBackText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMainAuth = true;
                enterpriseMode = false;
                fastLoginMode = false;
                foreignMode = false;
                foreignLayout.startAnimation(slideOutRight);
                authLayout.startAnimation(slideInLeft);
            }
        });

        // Fast-login region code gets the same English-locale preset, and its picker opens as
        // request 604.
        fastRegionCode = (TextView) findViewById(R.id.fast_region_code);
        if (language.startsWith("en")) {
            fastRegionCode.setText("+1");
        }
        fastRegionCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AuthActivity.this, RegionSelectorActivity.class);
                startActivityForResult(intent, 604);
            }
        });

        fastLoginLayout = (RelativeLayout) findViewById(R.id.View_fast_login);
        fastLoginSubmitButton = (Button)findViewById(R.id.btn_login_fastauth);
        phoneInput = (AccountEditText)findViewById(R.id.edit_phone);
        // Fast-login field hides its accessory controls and uses the phone keyboard.
        phoneInput.hideAccessories();
        phoneInput.setPattern(InputType.TYPE_CLASS_PHONE);
        // Submit is enabled when the typed text is non-empty and the code, a dash and the number
        // validate together.
        phoneInput.setOnTextChangeListener(new AccountEditText.OnTextChangeListener() {
            @Override
            public void onTextChanged2(String text) {
                String phoneNumber = fastRegionCode.getText().toString() + "-" + phoneInput.getText();
                if (text.length() > 0 && StringUtils.isValidPhoneWithCode(phoneNumber)) {
                    fastLoginSubmitButton.setEnabled(true);
                } else {
                    fastLoginSubmitButton.setEnabled(false);
                }
            }
        });
        phoneInput.setHint(R.string.hint_fast_login_input);
        fastLoginSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestSmsCode();
            }
        });

        // Back from fast login to the standard panel, mirroring the Back key handling for
        // fastLoginMode.
        toBoxLoginText = (TextView)findViewById(R.id.btn_to_box_login);
        toBoxLoginText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMainAuth = true;
                fastLoginMode = false;
                enterpriseMode = false;
                foreignMode = false;
                fastLoginLayout.startAnimation(slideOutRight);
                authLayout.startAnimation(slideInLeft);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back closes the more-operations menu first; otherwise it slides whichever secondary
        // panel is active back to the standard panel, and only from the standard panel does it
        // leave the activity.
        if (operationMoreMenu.isShowing()) {
            operationMoreMenu.hideMenu();
        } else if (fastLoginMode) {
            showMainAuth = true;
            fastLoginMode = false;
            enterpriseMode = false;
            foreignMode = false;
            fastLoginLayout.startAnimation(slideOutRight);
            authLayout.startAnimation(slideInLeft);
        } else if (enterpriseMode) {
            showMainAuth = true;
            enterpriseMode = false;
            fastLoginMode = false;
            foreignMode = false;
            enterpriseLayout.startAnimation(slideOutRight);
            authLayout.startAnimation(slideInLeft);
        } else if (foreignMode) {
            showMainAuth = true;
            enterpriseMode = false;
            fastLoginMode = false;
            foreignMode = false;
            foreignLayout.startAnimation(slideOutRight);
            authLayout.startAnimation(slideInLeft);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, not just the first, and switches panels without animation. The
        // foreignMode check keeps the international panel in place if the user had opened it
        // before the activity was restarted.
        if (isAccountMissing() && serverConfig.isEnterpriseOnly() && !foreignMode) {
            //企业版并且用户名密码为空时直接显示企业版登录
            enterpriseMode = true;
            showMainAuth = false;
            fastLoginMode = false;
            foreignMode = false;
            enterpriseLayout.setVisibility(View.VISIBLE);

            authLayout.setVisibility(View.GONE);
            foreignLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the four slide animations. Only slideInLeft and slideOutLeft get listeners, and both
     * act on authLayout, showing it when sliding in starts and hiding it when sliding out ends.
     */
    private void initAnimations() {
        slideInLeft = AnimationUtils.loadAnimation(this, R.anim.auth_slide_in_left);
        slideInRight = AnimationUtils.loadAnimation(this, R.anim.auth_slide_in_right);
        slideOutLeft = AnimationUtils.loadAnimation(this, R.anim.auth_slide_out_left);
        slideOutRight = AnimationUtils.loadAnimation(this, R.anim.auth_slide_out_right);

        slideInLeft.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                authLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        slideOutLeft.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                authLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * With the "+86" code the number is sent bare; any other code is prefixed with a dash, so "+1"
     * and "5550100" become "+1-5550100". The same string is passed to SendSmsActivity.
     */
    private void requestSmsCode() {
        String phoneNumber = phoneInput.getText();
        String code = fastRegionCode.getText().toString();
        if (!code.equals("+86")) {
            phoneNumber = code + "-" + phoneNumber;
        }
        final String finalPhoneNumber = phoneNumber;
        AsyncOperationEngine.execute(new SearchTask(phoneNumber, 1, new SearchTask.Callback() {
            @Override
            public void onResult(int responseCode, JSONObject responseJson) {
                // On code 200 a callback is made if none exists (its constructor shows the inline
                // spinner), SendSmsActivity opens as request 500, and onLoginFailed then hides the
                // spinner after a 100 ms delay before the sent-code toast appears.
                if (responseCode == 200) {
                    if (authCallback == null) {
                        authCallback = new AuthCallback(false);
                    }

                    Intent intent = new Intent(AuthActivity.this, SendSmsActivity.class);
                    intent.putExtra("box_intent_check_sms", finalPhoneNumber);
                    AuthActivity.this.startActivityForResult(intent, 500);
                    authCallback.onLoginFailed();
                    Toast.makeText(AuthActivity.this, R.string.text_captcha_sended, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Any other code with a response body shows the server's "message" text; with no
                // body nothing is shown.
                if (responseJson != null) {
                    final String message = responseJson.optString("message");
                    Toast.makeText(AuthActivity.this, message, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }));
    }

    @Override
    protected void onResume() {
        // Re-evaluated on every resume so that a change made in server settings is reflected when
        // returning to this screen.
        super.onResume();

        if (serverConfig.isEnterpriseOnly()) {
            enterpriseSwitchText.setVisibility(View.VISIBLE);
            switcherDivider.setVisibility(View.VISIBLE);
        } else {
            enterpriseSwitchText.setVisibility(View.GONE);
            switcherDivider.setVisibility(View.GONE);
        }
    }

    /**
     * autoLogin is recorded in AppConstants.autoLogin before anything else, so the global flag matches
     * even when the offline path returns early.
     */
    private void attemptLogin(boolean autoLogin) {
        AppConstants.autoLogin = autoLogin;
        int networkType = CommonUtils.getNetworkType(this);
        // network type 3: no connection
        if (networkType == 3) {
            // Offline auto-login with a stored user id opens MainActivity after restoring the
            // transfer manager's uid from the saved download position; with no stored id nothing
            // happens and the form stays. Offline manual attempts only show a network error toast.
            if (autoLogin) {
                if (!prefs.getUserId().equals("")) {
                    AppContext.userId = prefs.getUserId();
                    TransmissionManager.getInstance().setUid(AppPreferences.getInstance().getDownloadPosition(AppContext.userId));
                    Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                    AuthActivity.this.finish();
                }
            } else {
                showToast(getString(R.string.network_error), Toast.LENGTH_SHORT);
            }
            return;
        }
        String userName;
        String password;
        // domesticLogin decides which pair of fields supplies the credentials; the foreign panel
        // does not come through here.
        if (domesticLogin) {
            userName = userInput.getText();
            password = passwordInput.getText();
        } else {
            userName = enterpriseUserInput.getText();
            password = enterprisePasswordInput.getText();
        }
        loginWithCredentials(userName, password, autoLogin);
    }

    /**
     * Every credential login funnels through here. The auth type comes from domesticLogin and a
     * fresh AuthCallback is built, which shows either the full-screen or the inline progress at
     * once. The remember flag mirrors autoLogin, and the listener is set before login so the
     * outcome reaches this attempt's callback.
     */
    private void loginWithCredentials(String username, String password, boolean autoLogin) {
        if (domesticLogin) {
            loginController.setAuthType("auth_type_box");
        } else {
            loginController.setAuthType("auth_type_ent");
        }
        authCallback = new AuthCallback(autoLogin);
        // Credentials are kept on the callback so a later two-step check can forward exactly what
        // was sent.
        authCallback.loginUserName = username;
        authCallback.loginPassword = password;
        loginController.setRememberLogin(autoLogin);
        loginController.setListener(authCallback);
        loginController.login(username, password, "", androidId);
        // A login analytics event is reported for every attempt, before any result arrives.
        LogUploader.reportEvent(getString(R.string.category_login_or_cancel), getString(R.string.action_login), "");
    }

    class AuthCallback implements LoginListener {
        private boolean fullScreen;
        /**
         * Filled by loginWithCredentials; they stay empty for callbacks that requestSmsCode
         * creates.
         */
        private String loginUserName = "";
        private String loginPassword = "";

        public AuthCallback(boolean fullScreen) {
            this.fullScreen = fullScreen;
            // Progress appears as soon as the callback exists, so every constructor call must
            // eventually be matched by hideProgress or by leaving the screen.
            showProgress();
        }

        /**
         * Hides the overlay for full-screen attempts; otherwise hides the spinner and re-enables
         * the three links that showProgress disabled.
         */
        void hideProgress() {
            if (fullScreen) {
                splashView.setVisibility(View.GONE);
                copyrightView.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.INVISIBLE);
                settingsText.setEnabled(true);
                signText.setEnabled(true);
                forgotPasswordText.setEnabled(true);
            }
        }

        public void showProgress() {
            if (fullScreen) {
                splashView.setVisibility(View.VISIBLE);
                copyrightView.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                settingsText.setEnabled(false);
                signText.setEnabled(false);
                forgotPasswordText.setEnabled(false);
            }
        }

        /**
         * Posted to splashView's handler, so hideProgress runs on the UI thread about 100 ms later
         * even if this is called from elsewhere.
         */
        public void hideProgressDelayed() {
            splashView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                }
            }, 100);
        }

        @Override
        public void onLoginSuccess() {
            // Any successful login leaves guest mode.
            prefs.setGuestMode(false);
            // Normal logins save the typed account into the history of the field that was used.
            // After an SMS login (resetGesture) the gesture password is cleared and gestures are
            // switched off instead.
            if (!resetGesture) {
                if (domesticLogin) {
                    userInput.saveHistory(true);
                } else {
                    enterpriseUserInput.saveHistory(false);
                }
            } else {
                AppPreferences.getInstance().setGesturePassword("");
                AppPreferences.getInstance().setGestureOpen(false);
            }
            // On the public cloud a non-empty "challenge" extra leads to ConfirmLoginActivity with
            // the sid and challenge; otherwise MainActivity opens directly with the share,
            // message, folder and link extras. Other servers first fetch config through
            // ConfigCallback.
            if (prefs.isLoginPublicCloud()) {
                String sid = getIntent().getStringExtra("sid");
                String challenge = getIntent().getStringExtra("challenge");
                if (!StringUtils.isEmpty(challenge)) {
                    Intent intent = new Intent(AuthActivity.this, ConfirmLoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("sid", sid);
                    intent.putExtra("challenge", challenge);
                    startActivity(intent);
                    AuthActivity.this.finish();
                } else {
                    Intent intent = new Intent(AuthActivity.this, MainActivity.class);
                    if (shareToBox) {
                        intent.putExtra("box.intent.share.to.box", true);
                        intent.putStringArrayListExtra("box.intent.share.to.box.paths", sharePaths);
                    }
                    if (!StringUtils.isEmpty(getIntent().getStringExtra("showMessage"))) {
                        intent.putExtra("showMessage", "showMessage");
                    }
                    // A folder passed in as "OpenFolder" is forwarded so MainActivity can open it.
                    FileEntity fileEntity = (FileEntity)AuthActivity.this.getIntent().getSerializableExtra("OpenFolder");
                    if (fileEntity != null) {
                        intent.putExtra("OpenFolder"  , fileEntity);
                    }

                    //打开分享连接
                    if (!StringUtils.isEmpty(linkSave)) {
                        intent.putExtra("box_intent_link_save", linkSave);
                        intent.putExtra("box_intent_link_date", linkDate);
                        intent.putExtra("box_intent_link_persion", linkPerson);
                    }
                    startActivity(intent);
                    AuthActivity.this.finish();
                }
            } else {
                // ConfigCallback stores the returned values and then opens MainActivity whatever
                // the response code, so this path always leaves the login screen.
                AsyncOperationEngine.execute(new MoveFileTask("0", null, keyDefaultNode, new ConfigCallback()));
            }
        }

        @Override
        public void onLoginFailed() {
            // A failure only hides the progress here; any message for the user is produced
            // elsewhere.
            hideProgressDelayed();
        }

        @Override
        public void onAgentOutOfDate() {
            // When connected, the account id is cleared and UpdateTask runs; when the network type
            // is 3, an error dialog is shown instead.
            if (CommonUtils.getNetworkType(AuthActivity.this) != 3) {
                AppContext.accountId = "";
                new UpdateTask(AuthActivity.this).execute();
            } else {
                CommonUtils.showErrorDialog(
                        AuthActivity.this, getString(R.string.info),
                        getString(R.string.error_net));
            }
        }

        /**
         * 未验证邮箱, 需发送验证邮件.
         */
        @Override
        public void onEmailUnchecked() {
            // The standard user field's text is passed as the address to verify; result 401 for
            // request 400 retries the login as a manual attempt.
            Intent intent = new Intent(AuthActivity.this, SendEmailActivity.class);
            intent.putExtra("box_intent_check_email", userInput.getText());
            AuthActivity.this.startActivityForResult(intent, 400);
        }

        @Override
        public void onAutoLoginDisallowed() {
            // Calls showPassword on the password field of whichever pair domesticLogin selects.
            if (domesticLogin) {
                passwordInput.showPassword();
            } else {
                enterprisePasswordInput.showPassword();
            }
        }

        /**
         * Clear the password fields.
         */
        @Override
        public void onAccountInvalid() {
            passwordInput.setText("");
            enterprisePasswordInput.setText("");
        }

        @Override
        public void onNeedAuth(String tfaId, String sms) {
            // Result 701 for request 700 completes the login through onLoginSuccess; result 703
            // triggers the update flow only while AppConstants.flagM is set.
            Intent intent = new Intent(AuthActivity.this, SecondAuthSmsActivity.class);
            intent.putExtra("box_intent_check_tfaid", tfaId);
            intent.putExtra("box_intent_check_sms", sms);
            // Forwards the username and password that this login attempt actually used.
            intent.putExtra("box_intent_check_username", loginUserName);
            intent.putExtra("box_intent_check_password", loginPassword);
            startActivityForResult(intent, 700);
        }


        /**
         * 密码到期.
         */
        @Override
        public void onPasswordExpired(String token) {
            // The token goes to PasswordDueActivity; result 801 for request 800 clears the
            // standard password field.
            Intent intent = new Intent(AuthActivity.this, PasswordDueActivity.class);
            intent.putExtra("box_intent_auth_password_expired_token", token);
            startActivityForResult(intent, 800);
        }

        @Override
        public void onDeviceNeedBind(String tips) {
            // Shows the server's binding tips plus the device id and model. Copy places both on
            // one line, separated by a space, on the clipboard so they can be sent for binding;
            // Cancel just closes the dialog.
            final String deviceIdMsg = getString(R.string.device_id) + ": " + AppPreferences.getInstance().getAndroidId();
            final String deviceNameMsg = getString(R.string.device_name) + ": " + Build.MODEL;
            final String copyMsg = deviceIdMsg + " " + deviceNameMsg;
            View view = View.inflate(AuthActivity.this, R.layout.layout_need_bind, null);
            TextView bindTips = (TextView)view.findViewById(R.id.bind_tip);
            TextView deviceName = (TextView)view.findViewById(R.id.device_name);
            TextView deviceId = (TextView)view.findViewById(R.id.device_id);
            bindTips.setText(tips);
            deviceName.setText(deviceNameMsg);
            deviceId.setText(deviceIdMsg);
            ResDialog.Builder builder = new ResDialog.Builder(AuthActivity.this);
            builder.setTitle(R.string.info);
            builder.setContentView(view);
            builder.setPositiveButton(R.string.copy, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    StringUtils.copyToClipboard(copyMsg, AppContext.getInstance());
                    Toast.makeText(AuthActivity.this, R.string.copy_success, Toast.LENGTH_SHORT).show();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.create().show();
        }
    }

    /**
     * Marshals to the UI thread, so it can be called from background callbacks; the toast is
     * stored for onPause.
     */
    public void showToast(CharSequence text, final int duration) {
        final CharSequence finalText = text;
        this.runOnUiThread(new Runnable() {
            public void run() {
                toast = Toast.makeText(AuthActivity.this, finalText, duration);
                toast.show();
            }
        });
    }

    /**
     * Resource-id variant with the same threading and storage behaviour as the text variant.
     */
    public void showToast(int resId, final int duration) {
        final int finalResId = resId;
        this.runOnUiThread(new Runnable() {
            public void run() {
                toast = Toast.makeText(AuthActivity.this, finalResId, duration);
                toast.show();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the stored toast so it does not linger after the screen loses focus.
        if (toast != null) {
            toast.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate; without it the receiver would outlive the
        // activity.
        unregisterReceiver(sessionReceiver);
    }

    /**
     * The stored domain always goes into the active pair's user field, but the stored password is
     * filled in only when both stored values are non-empty.
     */
    private void restoreSavedAccount() {
        if (domesticLogin) {
            userInput.setText(prefs.getDomain());
            if (!isAccountMissing()) {
                passwordInput.setText(prefs.getPasswd());
            }
        } else {
            enterpriseUserInput.setText(prefs.getDomain());
            if (!isAccountMissing()) {
                enterprisePasswordInput.setText(prefs.getPasswd());
            }
        }
    }

    /**
     * True when either the stored domain or the stored password is empty. It gates auto-login in
     * onCreate, password restore, and the enterprise-only panel choice in onStart.
     */
    private boolean isAccountMissing() {
        return (TextUtils.isEmpty(prefs.getDomain()) || TextUtils.isEmpty(prefs.getPasswd()));
    }

    public void onPasswordChange(String password) {

    }

    /**
     * Menu entry that does the same as the international switch text: mode flags set, foreign
     * layout shown, then the slide animations.
     */
    @Override
    public void loginForeignNumber() {
        enterpriseMode = false;
        showMainAuth = false;
        fastLoginMode = false;
        foreignMode = true;
        foreignLayout.setVisibility(View.VISIBLE);

        authLayout.startAnimation(slideOutLeft);
        foreignLayout.startAnimation(slideInRight);
    }

    /**
     * Menu entry equivalent to the settings text, using the same request code 1300 so the result
     * is handled the same way.
     */
    @Override
    public void setting() {
        Intent intent =  new Intent(this, ServerSettingsActivity.class);
        startActivityForResult(intent, 1300);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Menu entry equivalent to the sign-up text, including the network-type-3 check and request
     * code 600.
     */
    @Override
    public void regist() {
        if (CommonUtils.getNetworkType(this) != 3) {
            Intent intent = new Intent(AuthActivity.this, RegistActivity.class);
            startActivityForResult(intent, 600);
        } else {
            CommonUtils.showErrorDialog(
                    AuthActivity.this, getString(R.string.info),
                    getString(R.string.network_error));
        }
    }

    /**
     * Menu entry equivalent to the forgot-password text, without the "type" extra that the
     * international variant adds.
     */
    @Override
    public void findPassword() {
        if (CommonUtils.getNetworkType(this) != 3) {
            Intent intent = new Intent(AuthActivity.this, FindPasswordActivity.class);
            startActivity(intent);
        } else {
            CommonUtils.showErrorDialog(
                    AuthActivity.this, getString(R.string.info),
                    getString(R.string.network_error));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 100 with result 200 reloads the stored account into the fields and retries as an
        // auto-login.
        if (requestCode == 100) {
            if (resultCode == 200) {
                restoreSavedAccount();
                attemptLogin(true);
            }
        } else if (requestCode == 400) {
            if (resultCode == 401) {
                attemptLogin(false); //after send email..
            }
        } else if (requestCode == 500) {
            // Result 501 marks the login as SMS-based so onLoginSuccess resets the gesture lock;
            // 503 starts the update flow. Both rely on authCallback made in requestSmsCode.
            if (resultCode == 501) {
                resetGesture = true;
                authCallback.onLoginSuccess();
                prefs.setGuestMode(false);
            } else if (resultCode == 503) {
                authCallback.onAgentOutOfDate();
            }
        } else if (requestCode == 700) {
            if (resultCode == 701) {
                authCallback.onLoginSuccess();
                prefs.setGuestMode(false);
            } else if (resultCode == 703 && AppConstants.flagM) {
                authCallback.onAgentOutOfDate();
            }
        } else if (requestCode == 600) {
            // A registration that returns a non-empty username and password logs in at once on the
            // standard path with autoLogin true, so the full-screen overlay shows and the login is
            // remembered.
            if (resultCode == 601) {
                String userName = data.getStringExtra("box_intent_regist_username");
                String password = data.getStringExtra("box_intent_regist_password");
                if (!StringUtils.isEmpty(userName) && !StringUtils.isEmpty(password)) {
                    domesticLogin = true;
                    loginWithCredentials(userName, password, true);
                }
            }
        } else if (requestCode == 800) {
            if (resultCode == 801) {
                passwordInput.setText("");
            }
        } else if (requestCode == 1300) {
            // After the server changes, the fast-login, forgot-password and anchor entries are
            // hidden for enterprise-only servers and shown otherwise.
            if (resultCode == 1301) {
                if (serverConfig.isEnterpriseOnly()) {
                    fastLoginText.setVisibility(View.GONE);
                    forgotPasswordText.setVisibility(View.GONE);
                    findViewById(R.id.anchor).setVisibility(View.GONE);
                } else {
                    fastLoginText.setVisibility(View.VISIBLE);
                    forgotPasswordText.setVisibility(View.VISIBLE);
                    findViewById(R.id.anchor).setVisibility(View.VISIBLE);
                }
            }
        } else if (requestCode == 603) {
            // No data, for example when the picker is closed without choosing, leaves the current
            // region code unchanged.
            if (data != null) {
                foreignRegionCode.setText(data.getStringExtra("region_code"));
            }
        } else if (requestCode == 604) {
            if (data != null) {
                fastRegionCode.setText(data.getStringExtra("region_code"));
            }
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
    }

    class SessionTimeoutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Parses the "result" string as a JSON array and, for each entry whose configId reads as 0,
     * stores the "value" of the six known names into preferences; unknown names are ignored. For
     * example, {"configId":0,"name":"custom_preview_type","value":"x"} calls setPreviewType("x").
     * optInt also yields 0 for entries with no configId.
     */
    class ConfigCallback implements MoveFileTask.MoveFileCallback {
        @Override
        public void onResult(int code, JSONObject fileInfo) {
            if (code == 200 && fileInfo != null)  {
                if (fileInfo.has("result")) {
                    String result = fileInfo.optString("result");
                    try {
                        JSONArray array = new JSONArray(result);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = (JSONObject)array.get(i);
                            if (object.optInt("configId") == 0) {
                                if (object.optString("name").equals(keyCompanyZhName)) {
                                    prefs.setCompanySpaceNameZh(object.optString("value"));
                                }
                                if (object.optString("name").equals(keyCompanyEnName)) {
                                    prefs.setCompanySpaceNameEn(object.optString("value"));
                                }
                                if (object.optString("name").equals(keyMySpaceZhName)) {
                                    prefs.setPersonalSpaceNameZh(object.optString("value"));
                                }
                                if (object.optString("name").equals(keyMySpaceEnName)) {
                                    prefs.setPersonalSpaceNameEn(object.optString("value"));
                                }
                                if (object.optString("name").equals(keyDefaultNode)) {
                                    prefs.setDefaultOpenNode(object.optString("value"));
                                }
                                if (object.optString("name").equals(keyPreviewType)) {
                                    prefs.setPreviewType(object.optString("value"));
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A parse error is only logged. Values stored before the error remain, and
                        // navigation below still happens.
                        e.printStackTrace();
                    }
                }
            }
            // Opens MainActivity with the share, message and folder extras, as on the public-cloud
            // path; the link-save extras are not added here.
            Intent intent = new Intent(AuthActivity.this, MainActivity.class);
            if (shareToBox) {
                intent.putExtra("box.intent.share.to.box", true);
                intent.putStringArrayListExtra("box.intent.share.to.box.paths", sharePaths);
            }
            if (!StringUtils.isEmpty(getIntent().getStringExtra("showMessage"))) {
                intent.putExtra("showMessage", "showMessage");
            }
            FileEntity fileEntity = (FileEntity)getIntent().getSerializableExtra("OpenFolder");
            if (fileEntity != null) {
                intent.putExtra("OpenFolder"  , fileEntity);
            }
            startActivity(intent);
            AuthActivity.this.finish();
        }
    }
}
