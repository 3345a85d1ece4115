/*
 * Builds and drives the account settings screen hosted by MainActivity. onViewCreated looks up the
 * views and wires the toggles and click handlers. It also hides rows that the user role, the
 * secondary-auth modes or AppConstants.flagM do not allow. refreshView then fills the rows from
 * AppPreferences for the current AppContext.userId, and guest mode swaps most rows for a login
 * button. Clicks go through onClick to confirm dialogs, helper activities, the update task and
 * inline dialogs. Logout clears the stored login state, opens AuthActivity, then clears file data
 * and the session on a background task before finishing MainActivity.
 */
package com.zalsatec.controller.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.AppConstants;
import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.controller.activity.AboutActivity;
import com.zalsatec.controller.activity.AuthActivity;
import com.zalsatec.controller.activity.DynamicTokenActivity;
import com.zalsatec.controller.activity.GuestureLockActivity;
import com.zalsatec.controller.activity.MainActivity;
import com.zalsatec.controller.activity.ResetGuesturePasswordActivity;
import com.zalsatec.controller.activity.ShareSpaceActivity;
import com.zalsatec.controller.file.FileActionController;
import com.zalsatec.model.CacheManager;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.trans.TaskInfo;
import com.zalsatec.model.trans.TransmissionManager;
import com.zalsatec.network.RequestParser;
import com.zalsatec.util.FileUtils;
import com.zalsatec.util.LogUploader;
import com.zalsatec.util.SearchHistory;
import com.zalsatec.util.StatReporter;
import com.zalsatec.util.StorageUtil;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.CommonUtils;
import com.zalsatec.util.helper.StringUtils;
import com.zalsatec.util.helper.UpdateTask;
import com.zalsatec.util.session.SessionManager;
import com.zalsatec.view.WToggleButton;
import com.zalsatec.view.dialog.ResDialog;
import com.zcw.togglebutton.ToggleButton;

import java.text.NumberFormat;
import java.util.List;

public class SettingsFragment extends Fragment implements View.OnClickListener {
    static final String logTag = "SettingsFragment";
    View cleanCacheView;
    View cleanOfflineCacheView;
    View upgradeView;
    View aboutView;
    View deviceInfoView;
    WToggleButton wifiToggle;
    WToggleButton pushMessageToggle;
    TextView userNameView;
    TextView alreadyUsedView;
    TextView totalView;
    TextView cacheNumView;
    TextView cacheOfflineNumView;
    TextView appVersionView;
    TextView prefixSettingView;
    LinearLayout generateOtpView;
    LinearLayout resetGuestureCodeView;
    Button logoutButton;
    private ProgressBar capacityBar;
    /**
     * Set in onAttach and used as the Context for every dialog, intent and resource lookup below,
     * so it is valid only while the fragment is attached.
     */
    private MainActivity mainActivity;
    private Dialog loadingDialog;
    /**
     * One shared preferences instance; all per-user reads and writes pass AppContext.userId, so
     * they follow whichever user is logged in at call time.
     */
    private AppPreferences appSettings = AppPreferences.getInstance();
    //是否正在执行注销操作.
    private Boolean loggingOut = false;
    private WToggleButton guestureToggle;
    private View guestLoginView;//游客页面登录按钮.
    private Button loginButton;//游客页面点击登录按钮.
    private RelativeLayout guestureSwitchLayout;
    private RelativeLayout newsNotifyLayout;
    /**
     * Copied from isSecondaryAuthSupport in onViewCreated; refreshView shows the OTP row only when
     * this and otpAllowed are both true.
     */
    private boolean guestureEnabled;
    /**
     * True when the secondary auth type bitmask has the AppConstants.modeQ bit set.
     */
    private boolean otpAllowed;
    private TextView updateView;
    private TextView shareSpaceView;
    private View guestureLineView;

    private View rootView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails with ClassCastException if the fragment is attached to any other activity
        // type, because later code calls MainActivity-only methods such as setExitApp.
        mainActivity = (MainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with a null root, so the layout's root layout params are not applied against
        // the container.
        return inflater.inflate(R.layout.layout_settings, null);
    }

    @Override
    public void onViewCreated(View parent, Bundle savedInstanceState) {
        // Kept so that refreshView can tell whether the views exist yet and return early if it is
        // called before this point.
        rootView = parent;

        //游客页面登录按钮.
        guestLoginView = parent.findViewById(R.id.view_guest_login);
        loginButton = (Button) parent.findViewById(R.id.btn_login);
        // Only reachable in guest mode, because refreshView and onStart show guestLoginView only
        // then.
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mainActivity, AuthActivity.class);
                startActivity(intent);
            }
        });

        updateView = (TextView) parent.findViewById(R.id.tv_setting_update);
        guestureLineView = parent.findViewById(R.id.view_line_guesture);
        guestureSwitchLayout = (RelativeLayout) parent.findViewById(R.id.rl_guesture_on_off);
        newsNotifyLayout = (RelativeLayout) parent.findViewById(R.id.rel_news_nofity);
        userNameView = (TextView) parent.findViewById(R.id.name);
        alreadyUsedView = (TextView) parent.findViewById(R.id.alreadyuse);
        totalView = (TextView) parent.findViewById(R.id.totally);
        wifiToggle = (WToggleButton) parent.findViewById(R.id.wifibtn);
        pushMessageToggle = (WToggleButton) parent.findViewById(R.id.pushmessagebtn);
        cleanCacheView = parent.findViewById(R.id.cleancache);
        cacheNumView = (TextView) parent.findViewById(R.id.cachenum);
        cleanOfflineCacheView = parent.findViewById(R.id.cleanofflinecache);
        cacheOfflineNumView = (TextView) parent.findViewById(R.id.cacheofflinenum);
        upgradeView = parent.findViewById(R.id.upgrade);
        appVersionView = (TextView) parent.findViewById(R.id.app_version);
        shareSpaceView = (TextView) parent.findViewById(R.id.share_space);
        // The share space row starts visible only for the "member" role with personal space
        // enabled. refreshView can later show it again for any role other than "admin".
        if (!"member".equals(appSettings.getUserRole()) || appSettings.isPersonalSpaceDisabled()) {
            shareSpaceView.setVisibility(View.GONE);
        }

        // AppConstants.flagM decides whether the version row is a clickable update entry or a
        // plain version label. Without it, the arrow drawable is also removed from the version
        // text.
        if (AppConstants.flagM) {
            upgradeView.setEnabled(true);
            updateView.setText(R.string.setting_update);
        } else {
            upgradeView.setEnabled(false);
            updateView.setText(R.string.setting_version);
            appVersionView.setCompoundDrawablePadding(0);
            appVersionView.setCompoundDrawables(null, null, null, null);
        }

        prefixSettingView = (TextView) parent.findViewById(R.id.prefix_setting);

        generateOtpView = (LinearLayout) parent.findViewById(R.id.generate_otp);
        guestureToggle = (WToggleButton) parent.findViewById(R.id.csb_guseture_on_off);
        resetGuestureCodeView = (LinearLayout) parent.findViewById(R.id.reset_guesture_code);
        aboutView = parent.findViewById(R.id.about);
        // The about row is kept only when the login is to the public cloud.
        if (!appSettings.isLoginPublicCloud()) {
            aboutView.setVisibility(View.GONE);
        }
        deviceInfoView = parent.findViewById(R.id.device_info);

        logoutButton = (Button) parent.findViewById(R.id.logoutbtn);

        capacityBar = (ProgressBar) parent.findViewById(R.id.pb_used_capacity);

        // Writes the wifi-only choice straight to preferences for the current user on every
        // toggle, with no confirmation.
        wifiToggle.setOnToggleChanged(new ToggleButton.OnToggleChanged() {

            @Override
            public void onToggle(boolean on) {
                appSettings.setOnlyWifi(AppContext.userId, on);
            }
        });


        // The toggle's new state is not saved here. Turning on with no gesture set clears any old
        // password and opens GuestureLockActivity to draw one. Turning off while a gesture is set
        // opens ResetGuesturePasswordActivity instead of clearing it. Because onStart resets the
        // toggle from isGestureOpen, a user who backs out of either activity sees the stored state
        // again.
        guestureToggle.setOnToggleChanged(new ToggleButton.OnToggleChanged() {

            @Override
            public void onToggle(boolean on) {
                if (on) {
                    if (!appSettings.isGestureOpen()) {
                        appSettings.setGesturePassword("");
                        Intent intent = new Intent(mainActivity, GuestureLockActivity.class);
                        startActivity(intent);
                    } else {
                        resetGuestureCodeView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (!appSettings.isGestureOpen()) {
                        resetGuestureCodeView.setVisibility(View.GONE);
                    } else {
                        Intent intent = new Intent(mainActivity, ResetGuesturePasswordActivity.class);
                        intent.putExtra("box_intent_check_guesture", true);
                        startActivity(intent);
                    }
                }
            }
        });

        // Saves the push preference per user; the push registration itself is not touched here.
        pushMessageToggle.setOnToggleChanged(new ToggleButton.OnToggleChanged() {

            @Override
            public void onToggle(boolean on) {
                appSettings.setReceivePush(AppContext.userId, on);
            }
        });

        // Example: if modes has the modeQ bit set and secondary auth is supported, otpAllowed is
        // true and the OTP row stays visible; if either check fails it is hidden here.
        guestureEnabled = appSettings.isSecondaryAuthSupport();
        int modes = appSettings.getSecondaryAuthType();
        otpAllowed = (AppConstants.modeQ & modes) != 0;
        int modeRBits = modes & AppConstants.modeR;

        if (!guestureEnabled) {
            generateOtpView.setVisibility(View.GONE);
        } else {
            if (!otpAllowed) {
                generateOtpView.setVisibility(View.GONE);
            }
        }

        // Built once per view and reused by the logout task. Back can cancel it, but a touch
        // outside cannot.
        loadingDialog = new Dialog(mainActivity, R.style.noback_dialog);
        loadingDialog.setContentView(R.layout.loading_dialog_content_view);
        loadingDialog.setOwnerActivity(getActivity());
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(false);

        // Runs after every view field above is assigned, because refreshView dereferences them all
        // once rootView is non-null.
        refreshView();

        logoutButton.setOnClickListener(this);
        aboutView.setOnClickListener(this);
        deviceInfoView.setOnClickListener(this);
        upgradeView.setOnClickListener(this);
        cleanCacheView.setOnClickListener(this);
        cleanOfflineCacheView.setOnClickListener(this);
        prefixSettingView.setOnClickListener(this);
        generateOtpView.setOnClickListener(this);
        resetGuestureCodeView.setOnClickListener(this);
        // Uses its own listener rather than the fragment's onClick switch, which has no case for
        // this id.
        shareSpaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mainActivity, ShareSpaceActivity.class));
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cleancache:
                // The message embeds the cache size measured now. On OK the cache view is set to a
                // formatted zero instead of being re-measured.
                showConfirmDialog(mainActivity, R.string.info, String.format(getString(R.string.clean_cache_warning), StorageUtil.formatSize(StorageUtil.getCacheSize(mainActivity))), new ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        clearCache();
                        // A literal zero is shown; the real size is only read again the next time
                        // refreshView runs.
                        cacheNumView.setText(String.format(getString(R.string.already_used_cache), StorageUtil.formatSize(0.0)));
                    }
                });

                break;
            case R.id.cleanofflinecache:
                showConfirmDialog(mainActivity, R.string.info, getString(R.string.clear_offline_files), new ConfirmCallback() {

                    @Override
                    public void onConfirm() {
                        clearOfflineFiles();
                        cacheOfflineNumView.setText(String.format(getString(R.string.already_used_cache), StorageUtil.formatSize(0.0)));
                    }
                });

                break;
            case R.id.logoutbtn:
                // The hit is reported when the dialog opens, whether or not the user then
                // confirms.
                showLogoutDialog();
                StatReporter.reportActHit("logout");
                break;
            case R.id.about:
                startActivity(new Intent(getActivity(), AboutActivity.class));
                break;
            case R.id.upgrade:
                // A network type of 3 shows an error dialog and no UpdateTask is started; any
                // other value starts a new task on each click.
                if (CommonUtils.getNetworkType(getActivity()) == 3) { // no network.
                    CommonUtils.showErrorDialog(getActivity(), getString(R.string.info), getString(R.string.error_net));
                } else {
                    new UpdateTask(mainActivity).execute();
                }
                break;
            case R.id.device_info: {
                // The dialog shows the id and model on separate lines, but Copy puts both into the
                // clipboard as one space-joined string.
                final String info = getString(R.string.device_id) + ": " + AppPreferences.getInstance().getAndroidId();
                final String name = getString(R.string.device_name) + ": " + Build.MODEL;
                final String strInfo = info + " " + name;

                View inflate = View.inflate(mainActivity, R.layout.layout_device_info, null);
                final TextView tvName = (TextView) inflate.findViewById(R.id.device_name);
                final TextView tvInfo = (TextView) inflate.findViewById(R.id.device_id);
                tvName.setText(name);
                tvInfo.setText(info);

                final ResDialog.Builder deviceInfoDialog = new ResDialog.Builder(mainActivity);
                deviceInfoDialog.setTitle(R.string.device_info);
                deviceInfoDialog.setContentView(inflate);
                deviceInfoDialog.setPositiveButton(R.string.copy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        StringUtils.copyToClipboard(strInfo, AppContext.getInstance());
                        Toast.makeText(mainActivity, R.string.copy_success, Toast.LENGTH_SHORT).show();
                    }
                });
                deviceInfoDialog.create().show();
                break;
            }
            case R.id.prefix_setting: {
                View inflate = View.inflate(mainActivity, R.layout.disk_create_folder_dialog, null);
                final EditText folder_name = (EditText) inflate.findViewById(R.id.folder_name);
                final TextView hint = (TextView) inflate.findViewById(R.id.limit_hint);
                hint.setVisibility(View.VISIBLE);
                // Limits the prefix to 10 characters. Example: 10 chars with "abc" pasted at index
                // 4 gives length 13 and the cursor at 7. Then i is 4, and the text becomes the
                // first 4 chars plus everything from index 7. That is 10 chars with the cursor
                // back at 4, so the pasted text is dropped and the rest is kept.
                folder_name.addTextChangedListener(new TextWatcher() {
                    private int mCursorStart = 0;
                    private int increaseLength = 0;

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Records where the last edit started and how many characters it inserted,
                        // so afterTextChanged can put the cursor just after the insertion.
                        mCursorStart = start;
                        increaseLength = count;
                    }
                    @Override
                    public void afterTextChanged(Editable s) {
                        int MAX_LENGTH = 10;
                        String editStr = "" + s;
                        int length = s.length();
                        // Runs on every change, including the change made by setText below. That
                        // nested call sees length 10, so it does not trim again.
                        folder_name.setSelection(mCursorStart + increaseLength);
                        // Counter text such as "7/10"; it can briefly show a count above 10 before
                        // the trim below.
                        hint.setText(length + "/" + MAX_LENGTH);
                        if (length > MAX_LENGTH) {
                            int selectIndex = folder_name.getSelectionStart();
                            int i = selectIndex - (length - MAX_LENGTH);
                            String str1 = editStr.substring(0, i);
                            editStr = str1 + editStr.substring(selectIndex, length);
                            folder_name.setText(editStr);
                            folder_name.setSelection(str1.length());
                        }
                    }
                });
                String hintStr = mainActivity.getString(R.string.setting_prefix_name);
                String prefixStr = AppPreferences.getInstance().getUploadingPicturePrefix();
                folder_name.setHint(hintStr);
                // A stored prefix is loaded as text; otherwise only the hint shows. Loading it
                // fires the watcher, which updates the counter.
                if (!StringUtils.isEmpty(prefixStr)) {
                    folder_name.setText(prefixStr);
                }
                final ResDialog.Builder builder = new ResDialog.Builder(mainActivity);
                builder.setTitle(R.string.setting_input_prefix);
                builder.setContentView(inflate);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The prefix is trimmed before checking, so leading and trailing spaces
                        // are never saved, and an empty result is saved as an empty prefix.
                        String folder = folder_name.getText().toString().trim();
                        char[] charList = folder.toCharArray();
                        // Each character of the entered prefix is looked up in this string. Any
                        // match shows an error and returns without saving the prefix.
                        String errorCharList = "\uff1c\uff1e\uff1f\uff02\uff0f\uff1a\uff3c\uff0a\uff5c/\\:*?\"<>|";
                        for (char c : charList) {
                            if (errorCharList.contains("" + c)) {
                                CommonUtils.showErrorDialog(mainActivity, mainActivity.getString(R.string.info), mainActivity.getString(R.string.edit_file_dir_error));
                                // Only the auto-dismiss flag on the builder is changed here; the
                                // stored prefix stays as it was.
                                builder.setAutoDismiss(false);
                                return;
                            }
                        }
                        AppPreferences.getInstance().setUploadingPicturePrefix(folder);
                    }
                });
                ResDialog msgDialog = builder.create();
                // Asks for the soft keyboard to be visible as soon as the dialog window shows.
                msgDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                msgDialog.show();
                break;
            }
            case R.id.generate_otp:
                startActivity(new Intent(mainActivity, DynamicTokenActivity.class));
                break;
            case R.id.reset_guesture_code:
                startActivity(new Intent(mainActivity, ResetGuesturePasswordActivity.class));
                break;
        }
    }

    /**
     * Passes the cache directory to CommonUtils.ensureDirectory; the caller then shows the cache
     * size as zero.
     */
    void clearCache() {
        CommonUtils.ensureDirectory(StorageUtil.getCacheDir(mainActivity));
    }

    /**
     * Generic in title and message, but OK first shows the fixed "setting_clear_ok" notice and
     * then runs the callback. Cancel does nothing, so the callback runs only on OK.
     */
    void showConfirmDialog(Context context, int title, String message, final ConfirmCallback callback) {
        ResDialog.Builder builder = new ResDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                CommonUtils.showErrorDialog(getActivity(), getString(R.string.info), getString(R.string.setting_clear_ok));
                callback.onConfirm();
            }
        });

        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        builder.create().show();
    }

    /**
     * Space totals are read before the rootView check, but nothing is drawn until the view exists.
     * Guest mode hides every account-bound row and shows the login entry. Otherwise those rows are
     * shown again, though a few (reset gesture, OTP, share space) are only ever made visible here
     * and never hidden.
     */
    public void refreshView() {
        long totalSpace = appSettings.getSpaceAll(AppContext.userId);
        long usedSpace = appSettings.getSpaceUsed(AppContext.userId);

        if (rootView == null)
            return;

        totalView.setText(StorageUtil.formatSize(totalSpace));
        alreadyUsedView.setText(StorageUtil.formatSize(usedSpace));
        cacheNumView.setText(String.format(getString(R.string.already_used_cache), StorageUtil.formatSize(StorageUtil.getCacheSize(mainActivity))));
        cacheOfflineNumView.setText(String.format(getString(R.string.already_used_cache), StorageUtil.formatSize(StorageUtil.getAppCacheSize())));
        wifiToggle.setChecked(appSettings.isOnlyWifi(AppContext.userId));
        pushMessageToggle.setChecked(appSettings.isReceivePush(AppContext.userId));
        guestureToggle.setChecked(appSettings.isGestureOpen());
        if (appSettings.isGestureOpen()) {
            resetGuestureCodeView.setVisibility(View.VISIBLE);
        } else {
            resetGuestureCodeView.setVisibility(View.GONE);
        }

        appVersionView.setText(FileUtils.getVersionName(mainActivity));

        if (appSettings.isGuestMode()) {
            // Guests are named by the device's ANDROID_ID read from system settings, not by a
            // stored user name.
            final String androidId = Settings.Secure.getString(mainActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
            userNameView.setText(getString(R.string.format_guest_user, androidId));
            prefixSettingView.setVisibility(View.GONE);
            newsNotifyLayout.setVisibility(View.GONE);
            guestureSwitchLayout.setVisibility(View.GONE);
            resetGuestureCodeView.setVisibility(View.GONE);
            generateOtpView.setVisibility(View.GONE);
            cleanCacheView.setVisibility(View.GONE);
            upgradeView.setEnabled(false);
            updateView.setText(R.string.setting_version);
            guestLoginView.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.GONE);
            deviceInfoView.setVisibility(View.GONE);
            guestureLineView.setVisibility(View.GONE);
            shareSpaceView.setVisibility(View.GONE);
            capacityBar.setVisibility(View.GONE);
        } else {
            userNameView.setText(appSettings.getUserName());
            prefixSettingView.setVisibility(View.VISIBLE);
            newsNotifyLayout.setVisibility(View.VISIBLE);
            guestureSwitchLayout.setVisibility(View.VISIBLE);
            // Only shows the reset row; when no gesture password is stored, it keeps the
            // visibility set from isGestureOpen above.
            if (!StringUtils.isEmpty(appSettings.getGesturePassword())) {
                resetGuestureCodeView.setVisibility(View.VISIBLE);
            }
            if (guestureEnabled && otpAllowed) {
                generateOtpView.setVisibility(View.VISIBLE);
            }
            cleanCacheView.setVisibility(View.VISIBLE);
            if (AppConstants.flagM) {
                upgradeView.setEnabled(true);
                updateView.setText(R.string.setting_update);
            } else {
                upgradeView.setEnabled(false);
                updateView.setText(R.string.setting_version);
            }
            guestLoginView.setVisibility(View.GONE);
            logoutButton.setVisibility(View.VISIBLE);
            deviceInfoView.setVisibility(View.VISIBLE);
            guestureLineView.setVisibility(View.VISIBLE);
            // Here share space appears for any role other than "admin" when personal space is
            // enabled; it is never hidden in this branch.
            if (!"admin".equals(appSettings.getUserRole()) && !appSettings.isPersonalSpaceDisabled()) {
                shareSpaceView.setVisibility(View.VISIBLE);
            }
            // 绑定已用容量为空间容量进度条
            capacityBar.setVisibility(View.VISIBLE);
            // Colour bands: under 80% uses the normal drawable, 80 to 89 orange and 90 or more
            // red. Example: 850 used of 1000 gives 85, so orange.
            int progressNum = calcUsagePercent(usedSpace, totalSpace);
            capacityBar.setProgress(progressNum);
            if (progressNum < 80) {
                capacityBar.setProgressDrawable(mainActivity.getResources().getDrawable(R.drawable.progressbar_style_used_capacity));
            } else if (progressNum < 90) {
                capacityBar.setProgressDrawable(mainActivity.getResources().getDrawable(R.drawable.progressbar_style_used_capacity_orange));
            } else {
                capacityBar.setProgressDrawable(mainActivity.getResources().getDrawable(R.drawable.progressbar_style_used_capacity_red));
            }
        }
    }

    /**
     * Rounds the used share up to a whole percent so that any usage shows at least 1%. Example: 1
     * of 1000 is 0.1, which truncates to 0 and is raised to 1. It never reports 100 unless the
     * space is really full. Example: 995 of 1000 is 99.5, which rounds up to 100 and then drops to
     * 99, while 1000 of 1000 stays 100. With both values zero the float division gives NaN, which
     * casts to 0, so 0 is returned.
     */
    public int calcUsagePercent(long usedSpace, long totalSpace) {
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(2);
        float progressNum = ((float) (usedSpace)/(float) (totalSpace))*100;
        int tempProgressNum = (int) progressNum;
        if (tempProgressNum < progressNum) {
            tempProgressNum += 1;
        }
        // 未满时不显示100%
        if (tempProgressNum == 100 && progressNum < 100) {
            tempProgressNum -= 1;
        }
        return tempProgressNum;
    }

    /**
     * Unfinished downloads are flagged and removed from the transfer queue before all of the
     * user's download records are deleted, so no queued task is left pointing at a deleted record.
     * Finished tasks are only dropped with the records. The toast gets the user's download
     * position, and CacheManager is then cleared in full.
     */
    public void clearOfflineFiles() {
        List<TaskInfo> offlineTasks = TaskInfo.loadDownloadsByUid(AppContext.userId);
        for (TaskInfo taskInfo : offlineTasks) {
            if (!taskInfo.isFinished()) {
                // The flag is set before removeTask so the manager sees it during removal.
                taskInfo.reservedFlagX = true;
                TransmissionManager.getInstance().removeTask(taskInfo);
            }
        }
        TaskInfo.deleteDownloadsByUid(AppContext.userId);
        FileActionController.showToast(appSettings.getDownloadPosition(AppContext.userId));
        CacheManager.clearAll();
    }

    /**
     * Nothing changes on Cancel. On OK, credentials and static login state are cleared at once on
     * the UI thread, AuthActivity is opened and push and device registration are cancelled. File
     * data and the session are then cleared in the background.
     */
    public void showLogoutDialog() {
        ResDialog.Builder builder = new ResDialog.Builder(mainActivity);
        builder.setTitle(R.string.info);
        builder.setMessage(R.string.logout_warning);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                loggingOut = true;

                // 清除搜索历史记录.
                SearchHistory.getInstance().clearHistory();

                appSettings.setPasswd("");

                // Cleared before the async task runs, so any per-user preference call from here on
                // uses an empty user id.
                AppContext.userId = "";
                AppContext.isLogin = false;
                AppContext.accountId = "";
                appSettings.setGesturePassword("");

                appSettings.setUserId("");
                // AuthActivity is started before MainActivity is finished in onPostExecute, so the
                // login screen is already on the way when the main screen closes.
                mainActivity.startActivity(new Intent(getActivity(), AuthActivity.class));
                //取消注册推送.
                AppContext.getInstance().unRegisterPush();
                // 设备取消注册.
                AppContext.getInstance().unRegisterDevice();

                // The task holds the fragment and activity until it finishes. onPreExecute and
                // onPostExecute run on the UI thread; only the FileEntity and session clearing run
                // in the background.
                new AsyncTask<Void, Void, Void>() {
                    protected void onPreExecute() {
                        // The isShowing check avoids showing the shared dialog twice if it is
                        // already up.
                        if (loadingDialog != null && !loadingDialog.isShowing()) {
                            loadingDialog.show();
                        }
                    }

                    protected Void doInBackground(Void... args) {
                        FileEntity.clearAll();
                        SessionManager.setSession(null, "");
                        return null;
                    }

                    protected void onPostExecute(Void unused) {
                        onLogoutFinished(unused);
                    }

                    ;

                    protected void onLogoutFinished(Void unused) {
                        // The request session id and SessionManager are both reset here after the
                        // background clear, so later requests from this process carry no session.
                        RequestParser.setSessionId("");

                        SessionManager.setSession(null, "");

                        // 取消loading动画
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }

                        // Marks the close as a logout rather than an app exit before finishing
                        // MainActivity.
                        mainActivity.setExitApp(false);
                        mainActivity.setIsLogoutBox();
                        mainActivity.finish();
                        // getString needs the fragment to still be attached when the task
                        // completes.
                        LogUploader.reportEvent(getString(R.string.category_login_or_cancel), getString(R.string.action_cancel), "");
                    }
                }.execute();
            }
        });

        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        builder.create().show();
    }

    @Override
    public void onStart() {
        super.onStart();
        guestureToggle.setChecked(appSettings.isGestureOpen());
        if (appSettings.isGestureOpen()) {
            resetGuestureCodeView.setVisibility(View.VISIBLE);
        } else {
            resetGuestureCodeView.setVisibility(View.GONE);
        }

        if (appSettings.isGuestMode()) {
            guestLoginView.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.GONE);
        } else {
            guestLoginView.setVisibility(View.GONE);
            logoutButton.setVisibility(View.VISIBLE);
        }
        refreshView();
    }

    /**
     * The single callback showConfirmDialog runs only after the user presses OK.
     */
    interface ConfirmCallback {
        public void onConfirm();
    }

}
