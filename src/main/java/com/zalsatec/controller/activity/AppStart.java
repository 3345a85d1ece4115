/*
 * Shows the splash screen, asks for the app's required permissions each time the activity starts,
 * and then picks the first real screen. The pick is made once permissions are granted or the user
 * chooses to go on without them. The launching intent may carry a VIEW link with query parameters
 * and a share-to-box flag with file paths; these are forwarded as extras to the screen chosen.
 * With a stored server config, a logged-in session goes to MainActivity, a first launch goes to
 * the help screen and reports the installation, and later launches go to the gesture lock,
 * authentication, or guest mode. In every branch the activity then finishes itself.
 */
package com.zalsatec.controller.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.controller.BaseActivity;
import com.zalsatec.util.DateUtil;
import com.zalsatec.util.FileHasher;
import com.zalsatec.util.Permissions;
import com.zalsatec.util.ServerConfig;
import com.zalsatec.util.StatReporter;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.CustomImageCache;
import com.zalsatec.util.helper.StringUtils;

import java.util.ArrayList;

/**
 * 应用启动时执行的第一个Activity，判定后面执行哪个Activity
 */
public class AppStart extends BaseActivity {
    /**
     * The four link fields are set only by enterApp, and only when it receives an ACTION_VIEW
     * intent with a data URI; otherwise they stay null and no link extras are forwarded.
     */
    private String linkUrl;
    private String linkDate;
    private String sharePerson;
    private String fileName;
    private View splashView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start);
        splashView = findViewById(R.id.splash);
        // The cached splash bitmap may be null, in which case the layout's own background is kept.
        Bitmap background = CustomImageCache.getInstance().getSplashBitmap();
        if (background != null) {
            BitmapDrawable backgroundDrawable = new BitmapDrawable(this.getResources(), background);
            splashView.setBackground(backgroundDrawable);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // This runs from onStart rather than onCreate, so the check repeats whenever the activity
        // comes back to the front, for example after the user returns from the system settings
        // screen.
        requestAppPermissions();

    }

    private void requestAppPermissions() {
        // allGranted is true only if every permission in REQUIRED_PERMISSIONS was granted;
        // otherwise the user gets to choose between going on and opening settings.
        requestPermissions(Permissions.REQUIRED_PERMISSIONS, new PermissionCallback() {
            @Override
            public void onResult(boolean allGranted) {
                if (allGranted) {
                    enterApp();
                } else {
                    showPermissionDialog();
                }

            }
        });
    }

    /**
     * 显示权限设置dialog
     */
    private void showPermissionDialog() {
        // The negative button enters the app without the missing permissions. The positive button
        // opens the system app management list and leaves this activity in place, so onStart asks
        // again on return.
        new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.not_enough_permission).
                setNegativeButton(R.string.go_directly, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        enterApp();
                    }
                }).setPositiveButton(R.string.go_setting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                startActivity(intent);
            }
        }).show();
    }

    private void enterApp() {
        Intent linkIntent = getIntent();
        // Only a VIEW intent supplies link parameters. linkDate is the time the link was opened
        // here, not a value read from the link.
        if (Intent.ACTION_VIEW.equals(linkIntent.getAction())) {
            Uri uri = linkIntent.getData();
            if (uri != null) {
                linkUrl = uri.getQueryParameter("linkurl");
                sharePerson = uri.getQueryParameter("sharePerson");
                linkDate = DateUtil.formatDateTime(System.currentTimeMillis());
                fileName = uri.getQueryParameter("fileName");
            }
        }
        // The shared paths are read only when the share flag is true; otherwise they stay null and
        // are never forwarded.
        boolean shareToBox = getIntent().getBooleanExtra("box.intent.share.to.box", false);
        ArrayList<String> sharedIntentFilePaths = null;
        if (shareToBox) {
            sharedIntentFilePaths = getIntent().getStringArrayListExtra("box.intent.share.to.box.paths");
        }
        // Without a stored server config, none of the login, link or share handling below applies
        // and the user is sent to setup.
        if (AppPreferences.getInstance().hasServerConfig()) {
            Intent intent = null;
            if (AppContext.isLogin) {
                intent = new Intent(this, MainActivity.class);
                if (shareToBox) {
                    intent.putExtra("box.intent.share.to.box", true);
                    intent.putStringArrayListExtra("box.intent.share.to.box.paths",
                            sharedIntentFilePaths);
                }
                // Link extras are attached only for a non-empty linkUrl, and the file name only
                // when the link actually carried one.
                if (!StringUtils.isEmpty(linkUrl)) {
                    intent.putExtra("box_intent_link_save", linkUrl);
                    intent.putExtra("box_intent_link_date", linkDate);
                    intent.putExtra("box_intent_link_persion", sharePerson);
                    if (fileName != null) {
                        intent.putExtra("box_intent_link_filename", fileName);
                    }
                }
                startActivity(intent);
                // A logged-in user is never treated as a guest, so any earlier guest flag is
                // cleared.
                AppPreferences.getInstance().setGuestMode(false);
            } else {
                // On the first launch only the help screen is started; link and share extras are
                // not forwarded on this path.
                if (AppPreferences.getInstance().isFirstTime()) {
                    intent = new Intent(this, HelpActivity.class);
                    startActivity(intent);
                    // ANDROID_ID is hashed with MD5 before it is stored and reported, so the raw
                    // id is not kept in preferences.
                    String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                    androidId = FileHasher.md5Hex(androidId);
                    AppPreferences.getInstance().setAndroidId(androidId);
                    // 上报安装数量
                    StatReporter.reportInstallation("installation", androidId);

                    // 记录已安装
                    AppPreferences.getInstance().markFirstTimeDone();
                } else {
                    // 判断上次是否设置了手势密码
                    Class loginClass;
                    // With no gesture password saved, the choice is between guest mode and normal
                    // authentication.
                    if (TextUtils.isEmpty(AppPreferences.getInstance().getGesturePassword())) {
                        // Guest mode is used only when a link is present and either the saved
                        // domain or the saved password is empty. For example, a link opened with a
                        // saved domain but an empty password goes straight to MainActivity as
                        // guest.
                        if(!StringUtils.isEmpty(linkUrl) && (TextUtils.isEmpty(AppPreferences.getInstance().getDomain()) || TextUtils.isEmpty(AppPreferences.getInstance()
                                .getPasswd()))){
                            AppPreferences.getInstance().setGuestMode(true);
                            // The literal "guest" is stored as both the user id and the user name
                            // before the login is reported.
                            AppContext.userId = "guest";
                            AppPreferences.getInstance().setUserId(AppContext.userId);
                            AppPreferences.getInstance().setUserName(AppContext.userId);
                            StatReporter.reportLogin();
                            loginClass = MainActivity.class;
                        }else {
                            loginClass = AuthActivity.class;
                            AppPreferences.getInstance().setGuestMode(false);
                        }
                    } else {
                        // A saved gesture password takes priority, so even a link goes through the
                        // lock screen first.
                        loginClass = GuestureLockActivity.class;
                        AppPreferences.getInstance().setGuestMode(false);
                    }

                    intent = new Intent(this, loginClass);
                    if (shareToBox) {
                        intent.putExtra("box.intent.share.to.box", true);
                        intent.putStringArrayListExtra("box.intent.share.to.box.paths",
                                sharedIntentFilePaths);
                    }
                    if (!StringUtils.isEmpty(linkUrl)) {
                        intent.putExtra("box_intent_link_save", linkUrl);
                        intent.putExtra("box_intent_link_date", linkDate);
                        intent.putExtra("box_intent_link_persion", sharePerson);
                        if (fileName != null) {
                            intent.putExtra("box_intent_link_filename", fileName);
                        }
                    }
                    startActivity(intent);
                }

            }

        } else {
            Intent intent;
            // With no config, an empty server address leads to ErweimaActivity; otherwise the user
            // goes to AuthActivity to log in against that address.
            if (ServerConfig.getInstance().getServerAddress().isEmpty()) {
                intent = new Intent(AppStart.this, ErweimaActivity.class);
            } else {
                intent = new Intent(AppStart.this, AuthActivity.class);
            }
            startActivity(intent);
        }
        // Finishing here removes the start screen from the back stack, so pressing back on the
        // next screen does not return to it.
        finish();
    }
}
