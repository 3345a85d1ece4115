/*
 * Screen where the user creates or edits a secure share link for one file, setting its name,
 * expiration, password, download and read limits, read duration, watermark, and the preview,
 * staff-only, read-only, print and auto-delete switches. onCreate reads the file and the link mode
 * from the intent and builds the views. loadLinkSettings then fetches the server limits (maximum
 * validity and forced password) and, for an existing link, its current values from the server or
 * from the passed history record; refreshViews copies those fields into the widgets. Each option
 * row opens a child screen whose reply comes back to onActivityResult under its own request code.
 * The create button gathers the on-screen values into shareLinkInfo and either opens the approval
 * menu, whose callback submits with an approval request, or submits at once; ShareResultListener
 * hands the server's link back to the caller.
 */
package com.zalsatec.controller.activity.link;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.api.query.GetDetailTask;
import com.zalsatec.api.query.GetFileInfoTask;
import com.zalsatec.api.query.GetListTask;
import com.zalsatec.api.query.GetShareTask;
import com.zalsatec.controller.BaseKickActivity;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.link.LinkInfo;
import com.zalsatec.model.listener2.ApiCallback;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.network.request.MoveFileTask;
import com.zalsatec.util.DateUtil;
import com.zalsatec.util.LogUploader;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.BitFlags;
import com.zalsatec.util.helper.StringUtils;
import com.zalsatec.view.CheckSwitchButton;
import com.zalsatec.view.LinkEditText;
import com.zalsatec.view.dialog.ResDialog;
import com.zalsatec.view.dialog.TitledDialog;
import com.zalsatec.view.menu.LinkApprovalMenu;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 安全外链分享设置界面
 */

public class ShareSecurityLinkActivity extends BaseKickActivity implements LinkApprovalMenu.ApprovalInfoListener {
    /**
     * The file the link belongs to, read from the "FileToShare" extra; its neId, permissions,
     * needApproval, approvalUsers and hideDownloadTimes decide what is shown and what is sent.
     */
    private FileEntity fileToShare;
    private String linkName;
    private LinkEditText linkNameEdit;
    private RelativeLayout expirationLayout;
    private TextView expirationText;
    private RelativeLayout passwordLayout;
    private TextView passwordText;
    private RelativeLayout downloadTimesLayout;
    private TextView downloadTimesText;
    private CheckSwitchButton previewSwitch;
    private CheckSwitchButton staffOnlySwitch;
    private TextView createLinkText;
    private AppPreferences settings;
    private LinkInfo historyLinkInfo;
    /**
     * True when a link is being created: it sets the button label, skips loading existing values,
     * and makes submitLink run GetFileInfoTask rather than GetShareTask.
     */
    private boolean isNewLink;
    /**
     * Read only when isNewLink is false: true takes the existing values from historyLinkInfo,
     * false fetches them from the server.
     */
    private Boolean isHistoryLink;


    private RelativeLayout approvalLayout;
    private RelativeLayout unRealNameLayout;
    private RelativeLayout readTimesLayout;
    private RelativeLayout readDurationLayout;
    private LinearLayout watermarkLayout;
    private CheckSwitchButton onlyReadSwitch;
    private CheckSwitchButton printSwitch;
    private CheckSwitchButton autoDeleteSwitch;
    private ImageView backButton;

    private TextView readTimesText;
    private TextView readDurationText;
    private TextView watermarkLabel;

    private LinkApprovalMenu approvalMenu;

    /**
     * Starts as today plus the stored default number of days. The server cap can shorten it, a
     * loaded link replaces it, and the picker sets it. A null value is shown as never expiring.
     */
    private String expirationDate = computeExpiration(AppPreferences.getInstance().getLinkDefaultExpiration());
    /**
     * Server cap on validity in days, from the "delivery_max_valid" setting; 0 means no cap, and
     * then both the clamp and the picker check are skipped.
     */
    private int maxValidDays = 0;
    private boolean previewAllowed = false;
    private boolean onlyStaff = false;
    private boolean onlyRead = false;
    private boolean printable = false;
    private boolean autoDelete = false;

    /**
     * Request built up by the create button. When an existing link is loaded its code is set here,
     * so a later submit carries that code.
     */
    private LinkInfo shareLinkInfo = new LinkInfo();

    /**
     * Taken from the "delivery_need_pwd" setting and only passed on to the password screen.
     */
    private boolean forcePassword = false;

    /**
     * Links start with a random letter password, so the password row shows one unless the user
     * clears it.
     */
    private String password = StringUtils.randomLetters();
    /**
     * -1 means no limit, here and in the two read limits below; the refresh methods show the
     * no-limit label for it, and the read values go out as -1 in the JSON.
     */
    private int downloadTimes = -1;
    private int readTimes = -1;
    private int readDuration = -1;
    /**
     * Empty means no watermark; the create button sends water_mark 1 or 0 depending on whether
     * this is empty.
     */
    private String watermarkText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keyboard stays hidden on entry, and the window pans instead of resizing when the
        // keyboard opens.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.layout_activity_security_link);
        // The extras must be read before initViews, which dereferences fileToShare at once.
        fileToShare = (FileEntity) this.getIntent().getSerializableExtra("FileToShare");
        isNewLink = this.getIntent().getBooleanExtra("box_intent_link_new_link", false);
        isHistoryLink = this.getIntent().getBooleanExtra("box_intent_link_history_link", false);
        historyLinkInfo = (LinkInfo) getIntent().getSerializableExtra("box_intent_link_history_link_info");
        // settings must be assigned before initViews, which checks real-name authentication.
        settings = AppPreferences.getInstance();

        initViews();
        // Runs after the views exist, because its callbacks write into them through refreshViews.
        loadLinkSettings();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.back);
        TextView mTitle = (TextView) findViewById(R.id.activity_title);
        mTitle.setText(R.string.link_title);

        approvalLayout = (RelativeLayout) findViewById(R.id.rel_link_need_approval);
        if (fileToShare.needApproval) { //是否需要审批
            approvalLayout.setVisibility(View.VISIBLE);
        } else {
            approvalLayout.setVisibility(View.GONE);
        }

        unRealNameLayout = (RelativeLayout) findViewById(R.id.rel_un_real_name_authentication);
        // The notice for users without real-name authentication is only made visible here;
        // otherwise it keeps the visibility the layout gives it.
        if (!settings.isRealNameAuthentication()) {
        	unRealNameLayout.setVisibility(View.VISIBLE);
        }

        linkNameEdit = (LinkEditText) findViewById(R.id.et_link_name);
        expirationLayout = (RelativeLayout) findViewById(R.id.rel_expiration);
        expirationText = (TextView) findViewById(R.id.tv_expiration);
        passwordLayout = (RelativeLayout) findViewById(R.id.rel_password);
        passwordText = (TextView) findViewById(R.id.tv_password);
        downloadTimesLayout = (RelativeLayout) findViewById(R.id.rel_download_times);
        downloadTimesText = (TextView) findViewById(R.id.tv_download_times);
        previewSwitch = (CheckSwitchButton) findViewById(R.id.csb_allow_preview);
        staffOnlySwitch = (CheckSwitchButton) findViewById(R.id.csb_staff_only);
        readTimesLayout = (RelativeLayout) findViewById(R.id.rel_read_times);
        readTimesText = (TextView) findViewById(R.id.tv_read_times);
        readDurationLayout = (RelativeLayout) findViewById(R.id.rel_read_timelong);
        readDurationText = (TextView) findViewById(R.id.tv_read_timelong);
        watermarkLayout = (LinearLayout) findViewById(R.id.rel_watermark);
        watermarkLabel = (TextView) findViewById(R.id.tv_watermark);
        onlyReadSwitch = (CheckSwitchButton) findViewById(R.id.csb_file_only_read);
        printSwitch = (CheckSwitchButton) findViewById(R.id.csb_allow_print);
        autoDeleteSwitch = (CheckSwitchButton) findViewById(R.id.csb_old_delete);

        createLinkText = (TextView) findViewById(R.id.tv_create_link);
        if (isNewLink) {
            createLinkText.setText(R.string.link_create_link);

        } else {
            createLinkText.setText(R.string.link_save_link);
        }


        expirationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker needs a date to open on, so when none is set the same cap rule as
                // loadLinkSettings picks one. Example: with a default of 90 and a cap of 60, 30 is
                // stored as the new default and the picker opens 30 days ahead; a cap of 7 opens 7
                // days ahead; a cap of 0 uses the default.
                if (expirationDate == null) {
                    if (maxValidDays > 0 && maxValidDays < settings.getLinkDefaultExpiration()) {
                        if (maxValidDays >= 30) {
                            settings.setLinkDefaultExpiration(30);
                            expirationDate = computeExpiration(30);
                        } else {
                            expirationDate = computeExpiration(maxValidDays);
                        }
                    } else {
                        expirationDate = computeExpiration(settings.getLinkDefaultExpiration());
                    }

                }

                showExpirationPicker(expirationDate);
            }

        });

        passwordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShareSecurityLinkActivity.this, PasswordSettingActivity.class);
                // The password screen receives whether a password is required and the current
                // password; its reply arrives under request code 900.
                intent.putExtra("box_intent_link_password_setting_isforcepassword", forcePassword);
                intent.putExtra("box_intent_link_password_setting_password", password);
                startActivityForResult(intent, 900);
            }
        });

        downloadTimesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShareSecurityLinkActivity.this, DownloadTimesActivity.class);
                intent.putExtra("box_intent_link_dowanload_times", downloadTimes);
                // Download and read limits share one screen. The type extra 0 or 1 says which
                // limit is being edited, and request codes 1001 and 1002 keep the two replies
                // apart.
                intent.putExtra("box_intent_link_dowanload_times_type", 0);
                startActivityForResult(intent, 1001);
            }
        });

        readTimesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShareSecurityLinkActivity.this, DownloadTimesActivity.class);
                intent.putExtra("box_intent_link_dowanload_times", readTimes);
                intent.putExtra("box_intent_link_dowanload_times_type", 1);
                startActivityForResult(intent, 1002);
            }
        });

        readDurationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShareSecurityLinkActivity.this, ReadTimeLongActivity.class);
                intent.putExtra("box_intent_link_read_time_long", readDuration);
                startActivityForResult(intent, 1101);
            }
        });

        watermarkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShareSecurityLinkActivity.this, ReadWatermarkActivity.class);
                intent.putExtra("box_intent_link_read_watermark", watermarkText);
                startActivityForResult(intent, 1201);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels without a result intent, the same as the system back key when the
                // approval menu is closed.
                setResult(RESULT_CANCELED, null);
                finish();
            }
        });

        createLinkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Password and download limit are read from the labels rather than the fields, so
                // whatever is on screen when the button is tapped is what gets sent.
                shareLinkInfo.neId = fileToShare.neId;
                String linkNameClick = linkNameEdit.getText();
                // A blank name falls back to a timestamp plus the plain link suffix, not the
                // security suffix that initLinkName uses.
                if (StringUtils.isEmpty(linkNameClick)) {
                    linkNameClick = DateUtil.formatDateTime(System.currentTimeMillis())
                            + getResources().getString(R.string.link_name_end);
                }

                shareLinkInfo.name = linkNameClick;
                shareLinkInfo.expiration = expirationDate;
                String pwdText = passwordText.getText().toString();
                // The label shows the "none" string when there is no password; that text counts as
                // no password and leaves shareLinkInfo.password as it was.
                if (!getResources().getString(R.string.none).equals(pwdText)) {
                    shareLinkInfo.password = pwdText;
                }
                String downloadTimesClick = downloadTimesText.getText().toString();
                // The label holds either a number or the no-limit text. A number such as "5"
                // becomes restDownloads 5, while the no-limit text leaves the field untouched.
                if (!getResources().getString(R.string.link_download_time_no_limit).equals(downloadTimesClick)) {
                    shareLinkInfo.restDownloads = Integer.parseInt(downloadTimesClick);
                }

                shareLinkInfo.remark = permissionMode();
                shareLinkInfo.onlyStaff = staffOnlySwitch.isChecked();
                // security 1 marks the link as secure; its read options travel as the JSON below,
                // kept in rawJson and turned into text by submitLink.
                shareLinkInfo.security = 1;
                shareLinkInfo.mirrorOutdated = false;

                JSONObject json = new JSONObject();
                try {
                    json.put("reading_num", readTimes);
                    json.put("reading_time", readDuration);
                    // Example: a watermark text of "Internal" sends water_mark 1 with that text;
                    // an empty text sends 0 and "".
                    json.put("water_mark", !StringUtils.isEmpty(watermarkText) ? 1 : 0);
                    json.put("water_mark_txt", watermarkText);
                    json.put("only_read", onlyReadSwitch.isChecked() ? 1 : 0);
                    json.put("printable", printSwitch.isChecked() ? 1 : 0);
                    json.put("auto_delete", autoDeleteSwitch.isChecked() ? 1 : 0);

                    shareLinkInfo.rawJson = json;

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Files needing approval are not submitted here. The menu receives the file's
                // approval users, and its listener callback onapprovalInfo submits with the text
                // the menu returns.
                if (fileToShare.needApproval) {
                    approvalMenu.setApprovalUsrsInfo(fileToShare.approvalUsers);
                    approvalMenu.toggleMenu();
                } else {
                    // Without approval the reason is empty and expired is false, which submitLink
                    // turns into requestApproval 0.
                    shareLinkInfo.extraInfo = "";
                    shareLinkInfo.expired = false;
                    submitLink(shareLinkInfo);
                }



            }
        });

        // The menu and its listener are wired here, before any tap on the create button can reach
        // them.
        approvalMenu = (LinkApprovalMenu) findViewById(R.id.linkApprovalMenu);
        approvalMenu.setOnApprovalInfoListener(this);


        // Hides the download-limit row so the user can't change that limit for such files.
        if (fileToShare.hideDownloadTimes) {
            downloadTimesLayout.setVisibility(View.GONE);
        }

        initLinkName();
    }

    /**
     * Each submit gets a fresh ShareResultListener, which handles the reply for both create and
     * update.
     */
    private void submitLink(LinkInfo item) {
        ShareResultListener listener = new ShareResultListener();
        // The request reads the link under these names.
        item.neid = item.neId;
        item.deliveryCode = item.code;
        item.mode = item.remark;
        item.downloadLimit = item.restDownloads;
        item.staffOnly = item.onlyStaff;
        // When rawJson is null an empty string is sent in place of its text.
        item.securitySetting = item.rawJson != null ? item.rawJson.toString() : "";
        item.applicantReason = item.extraInfo;
        // expired is set to true only in onapprovalInfo, so approval is requested exactly when the
        // submit comes through the approval menu.
        item.requestApproval = item.expired ? 1 : 0;
        // GetFileInfoTask and GetShareTask both report to the same listener, so success and
        // failure are handled alike.
        if (isNewLink) {
            // 创建外链
            AsyncOperationEngine.execute(new GetFileInfoTask(item, listener));
        } else {
            // 更新外链
            AsyncOperationEngine.execute(new GetShareTask(item, listener));
        }
    }

    private void initLinkName() {
        // Default name only; refreshViews later writes linkName back into the field, and loading
        // an existing link replaces it.
        linkName = DateUtil.formatDateTime(System.currentTimeMillis())
                + getResources().getString(R.string.link_name_end_security);

        linkNameEdit.setText(linkName);

        // 标记展示的文件权限必须包含查看才允许启用预览
        if (BitFlags.isBit1(fileToShare.permissions)) {
            previewSwitch.setEnabled(true);
            previewSwitch.setChecked(true);
            // Keeps the field in step with the switch, so refreshViews leaves preview on for a new
            // link.
            previewAllowed = true;
        }
    }

    private String permissionMode() {
        // Sent as the link mode: "rp" with preview and "r" without. A loaded link counts as
        // previewable when its mode contains "p".
        return previewSwitch.isChecked() ? "rp" : "r";
    }

    /**
     * All of the settings parsing and any loading of an existing link run inside this request's
     * callback, so the views refresh only after the server limits have been applied.
     */
    private void loadLinkSettings() {
        // 获取外链相关设置
        AsyncOperationEngine.execute(new MoveFileTask("1", AppContext.accountId + "", null,
                new MoveFileTask.MoveFileCallback() {

                    @Override
                    public void onResult(int code, JSONObject obj) {
                        // Any code other than 200 leaves the defaults in place and runs no
                        // refresh.
                        if (code == 200) {
                            if (obj.has("content")) {
                                JSONArray arry = obj.optJSONArray("content");
                                // Each entry carries a name and a values array; only the first
                                // value is used.
                                for (int i = 0; i < arry.length(); i++) {
                                    JSONObject item = arry.optJSONObject(i);
                                    String name = item.optString("name");

                                    if (!StringUtils.isEmpty(name)
                                            && name.equals("delivery_max_valid")) {
                                        JSONArray maxValidDay = item.optJSONArray("values");
                                        // The first value's text is parsed as an integer, so "60"
                                        // sets a 60-day cap.
                                        maxValidDays = Integer.parseInt(maxValidDay.opt(0).toString());
                                    }

                                    if (!StringUtils.isEmpty(name)
                                            && name.equals("delivery_need_pwd")) {
                                        JSONArray needPWD = item.optJSONArray("values");
                                        forcePassword = Boolean
                                                .parseBoolean(needPWD.opt(0).toString());
                                        if (forcePassword) {
                                            // A fresh random password is drawn when the server
                                            // requires one.
                                            password = StringUtils.randomLetters();
                                        }
                                    }
                                }
                                //根据最大有效期设置有效期
                                if (maxValidDays > 0 && maxValidDays < settings.getLinkDefaultExpiration()) {
                                    // Runs only when the cap is below the stored default, and a
                                    // cap of 30 or more also rewrites that stored default to 30.
                                    if (maxValidDays >= 30) {
                                        settings.setLinkDefaultExpiration(30);
                                        expirationDate = computeExpiration(30);
                                    } else {
                                        expirationDate = computeExpiration(maxValidDays);
                                    }
                                }
                            }

                            if (!isNewLink) {
                                // This branch sits after the clamp, so the loaded link's own
                                // values overwrite the defaults computed above.
                                if (!isHistoryLink) {
                                    //获取外链详细信息
                                    AsyncOperationEngine.execute(new GetListTask(fileToShare.neId, 0, 1, new GetListTask.Callback() {
                                        @Override
                                        public void onResult(int code, JSONObject obj) {
                                            if (code == 200) {
                                                JSONArray arr = obj.optJSONArray("result");
                                                // Only the first result of a one-entry page for the
                                                // file is used; an empty list returns without
                                                // refreshing the views.
                                                if (arr.length() == 0) return;
                                                JSONObject info = arr.optJSONObject(0);

                                                shareLinkInfo.code = info.optString("code");
                                                linkName = info.optString("name");
                                                // The stored date is later read by
                                                // showExpirationPicker, which takes its first ten
                                                // characters as year-month-day.
                                                expirationDate = DateUtil.normalizeDate(info.optString("expiration"));
                                                password = info.optString("password");
                                                downloadTimes = info.optInt("rest_dl");

                                                // Preview is on only when the link mode contains "p"
                                                // and the file's permission bit also allows it.
                                                if (info.optString("mode").contains("p")
                                                        && BitFlags.isBit1(fileToShare.permissions)) {
                                                    previewAllowed = true;
                                                } else {
                                                    previewAllowed = false;
                                                }

                                                onlyStaff = info.optInt("only_staff") == 1;
                                                // Secure links need a second request, by link code,
                                                // to get their read options; the views refresh in
                                                // that callback whether or not it succeeds.
                                                if (info.optInt("security") == 1) {
                                                    String code2 = info.optString("code");
                                                    AsyncOperationEngine.execute(new GetDetailTask(code2, new GetDetailTask.Callback() {
                                                        @Override
                                                        public void onResult(int code, JSONObject obj) {
                                                            if (code == 200) {
                                                                readTimes = obj.optInt("reading_num");
                                                                readDuration = obj.optInt("reading_time");
                                                                int isWatermark = obj.optInt("water_mark");
                                                                // watermarkText stays empty unless water_mark is 1.
                                                                if (isWatermark == 1) {
                                                                    watermarkText = obj.optString("water_mark_txt");
                                                                }
                                                                onlyRead = obj.optInt("only_read") == 1;
                                                                printable = obj.optInt("printable") == 1;
                                                                autoDelete = obj.optInt("auto_delete") == 1;
                                                            }
                                                            refreshViews();
                                                        }
                                                    }));
                                                }
                                            } else {
                                                refreshViews();
                                            }
                                        }
                                    }));
                                } else {
                                    // The history path reads the same values from the LinkInfo
                                    // passed in the intent instead of asking the server.
                                    shareLinkInfo.code = historyLinkInfo.code;
                                    linkName = historyLinkInfo.name;
                                    expirationDate = DateUtil.normalizeDate(historyLinkInfo.expiration);
                                    password = historyLinkInfo.password;
                                    downloadTimes = historyLinkInfo.restDownloads;

                                    if (historyLinkInfo.canPreview
                                            && BitFlags.isBit1(fileToShare.permissions)) {
                                        previewAllowed = historyLinkInfo.canPreview;
                                    } else {
                                        previewAllowed = false;
                                    }

                                    onlyStaff = historyLinkInfo.onlyStaff;
                                    if (historyLinkInfo.security == 1) {
                                        AsyncOperationEngine.execute(new GetDetailTask(historyLinkInfo.code, new GetDetailTask.Callback() {
                                            @Override
                                            public void onResult(int code, JSONObject obj) {
                                                if (code == 200) {
                                                    readTimes = obj.optInt("reading_num");
                                                    readDuration = obj.optInt("reading_time");
                                                    int isWatermark = obj.optInt("water_mark");
                                                    if (isWatermark == 1) {
                                                        watermarkText = obj.optString("water_mark_txt");
                                                    }
                                                    onlyRead = obj.optInt("only_read") == 1;
                                                    printable = obj.optInt("printable") == 1;
                                                    autoDelete = obj.optInt("auto_delete") == 1;
                                                }
                                                refreshViews();
                                            }
                                        }));
                                    }
                                }
                            } else {
                                // A new link shows the defaults, possibly clamped above.
                                refreshViews();
                            }
                        }
                    }
                }));

        // Reported as soon as loading starts, without waiting for the response.
        LogUploader.reportEvent(getString(R.string.category_outlink),
                getString(R.string.action_preview),
                getString(R.string.content_file_or_directory));
    }

    /**
     * Pushes every field into its widget; called once loading has finished.
     */
    private void refreshViews() {
        linkNameEdit.setText(linkName);
        refreshExpiration();
        refreshPassword();
        refreshDownloadTimes();
        previewSwitch.setChecked(previewAllowed);
        staffOnlySwitch.setChecked(onlyStaff);
        refreshReadTimes();
        refreshReadDuration();
        refreshWatermark();

        //设置仅查看文件、允许打印、自动删除
        onlyReadSwitch.setChecked(onlyRead);
        printSwitch.setChecked(printable);
        autoDeleteSwitch.setChecked(autoDelete);

        // Users without real-name authentication are always forced to staff-only with the switch
        // locked, and the approval row is hidden, overriding any loaded values.
        if (!settings.isRealNameAuthentication()) {
            staffOnlySwitch.setChecked(true);
            staffOnlySwitch.setEnabled(false);
            approvalLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Because day is a long, the product is computed in long arithmetic. Example: 7 adds 7 ×
     * 86,400,000 = 604,800,000 ms to now.
     */
    private String computeExpiration(long day) {
        return DateUtil.formatDate(System.currentTimeMillis() + day * 24 * 60 * 60 * 1000);
    }

    private void showExpirationPicker(String expiration) {
        // Only the leading year-month-day part is used, so the string must begin with yyyy-MM-dd.
        String date = expiration.substring(0, "yyyy-MM-dd".length());
        View dateTimeDialogView = View.inflate(this, R.layout.date_time_dialog, null);
        final DatePicker datePicker = (DatePicker) dateTimeDialogView
                .findViewById(R.id.date_picker);
        //设置最小选择时间为当前时间
        datePicker.setMinDate(System.currentTimeMillis() - 5000);

        String[] dateS = date.split("-");

        // DatePicker counts months from 0, so a month part of "03" is passed as 2. The change
        // listener does nothing; the picked date is read when OK is tapped.
        datePicker.init(Integer.parseInt(dateS[0]), Integer.parseInt(dateS[1]) - 1,
                Integer.parseInt(dateS[2]),
                new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear,
                                              int dayOfMonth) {

                    }
                });

        TitledDialog.Builder dateTimeDialogBuilder = new TitledDialog.Builder(this);
        dateTimeDialogBuilder.setTitle(R.string.expiration);
        dateTimeDialogBuilder.setContentView(dateTimeDialogView);
        dateTimeDialogBuilder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        StringBuffer sb = new StringBuffer();
                        // The month goes back to 1-based and zero-padded, so month index 2 and day
                        // 5 end the string with "-03-05".
                        sb.append(String.format("%d-%02d-%02d", datePicker.getYear(),
                                datePicker.getMonth() + 1, datePicker.getDayOfMonth()));

                        String picked = sb.toString();

                        //设置到期后不能超过最大有效期
                        int days = DateUtil.daysUntil(picked);
                        // Example: with a cap of 30, a date 45 days ahead shows the toast and
                        // leaves the dialog open with expirationDate unchanged, while 20 days
                        // ahead is accepted. A cap of 0 accepts any date.
                        if (maxValidDays > 0 && days > maxValidDays) {
                            String maxDayS = DateUtil.formatValidDays(ShareSecurityLinkActivity.this, maxValidDays);
                            Toast.makeText(ShareSecurityLinkActivity.this, getString(R.string.link_expiration_more_than, maxDayS), Toast.LENGTH_SHORT).show();
                        } else {
                            expirationDate = picked;
                            dialog.dismiss();
                            refreshExpiration();
                        }
                    }
                });

        dateTimeDialogBuilder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        ResDialog dlg = dateTimeDialogBuilder.create();
        dlg.setOwnerActivity(this);
        dlg.show();
    }

    private void refreshExpiration() {
        // A null date shows the never-expire label.
        if (expirationDate != null) {
            expirationText.setText(DateUtil.formatExpiration(expirationDate, this));
        } else {
            expirationText.setText(R.string.for_ever);
        }
    }

    private void refreshPassword() {
        if (password == null || password.equals("")) {
            passwordText.setText(R.string.none);//无密码
        } else {
            passwordText.setText(password);
        }
    }

    private void refreshDownloadTimes() {
        // -1 shows the no-limit label; any other value is shown as a bare number, and the create
        // button parses that number back.
        if (downloadTimes == -1){
            downloadTimesText.setText(R.string.link_download_time_no_limit);
        } else {
            downloadTimesText.setText(downloadTimes+"");
        }
    }

    private void refreshReadTimes() {
        // Read count and read duration use the same no-limit label as downloads for -1.
        if (readTimes == -1){
            readTimesText.setText(R.string.link_download_time_no_limit);
        } else {
            readTimesText.setText(readTimes+"");
        }
    }

    private void refreshReadDuration() {
        if (readDuration == -1){
            readDurationText.setText(R.string.link_download_time_no_limit);
        } else {
            readDurationText.setText(readDuration+"");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A child screen that returns no intent leaves every value unchanged.
        if (data == null) {
            return;
        }
        if (requestCode == 900) {
            password = data.getStringExtra("box_intent_link_password_setting_password");
            refreshPassword();
        } else if (requestCode == 1001) {
            // A missing extra falls back to -1, which means no limit.
            downloadTimes = data.getIntExtra("box_intent_link_dowanload_times", -1);
            refreshDownloadTimes();
        } else if (requestCode == 1002) {
            readTimes = data.getIntExtra("box_intent_link_dowanload_times", -1);
            refreshReadTimes();
        } else if (requestCode == 1101) {
            readDuration = data.getIntExtra("box_intent_link_read_time_long", -1);
            refreshReadDuration();
        } else if (requestCode==1201){
            // The watermark reply is used only with result code 1202; the other replies are taken
            // whatever their result code.
            if (resultCode==1202){
                watermarkText = data.getStringExtra("box_intent_link_read_watermark");
                refreshWatermark();
            }
        }
    }

    private void refreshWatermark() {
        if (StringUtils.isEmpty(watermarkText)){
            watermarkLabel.setText(R.string.none);
        } else {
            watermarkLabel.setText(watermarkText);
        }
    }


    /**
     * Receives the submit response for both create and update.
     */
    class ShareResultListener implements ApiCallback {
        @Override
        public void onResponse(int code, JSONObject obj) {
            if (code == 200) {
                // The parsed link gets the file attached and goes back to the caller under
                // "box_intent_link_share_link_info" with RESULT_OK.
                LinkInfo shareLink = LinkInfo.fromJson(obj);
                shareLink.file = fileToShare;

                Intent data = new Intent();
                data.putExtra("box_intent_link_share_link_info", shareLink);
                setResult(RESULT_OK, data);
                finish();
            } else {
                // On failure the screen stays open, and the server's message is shown only when it
                // is non-empty.
                if (obj != null) {
                    String message = obj.optString("message");
                    if (!StringUtils.isEmpty(message)) {
                        Toast.makeText(ShareSecurityLinkActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open approval menu; only a second press cancels the screen.
        if (approvalMenu.isShowing()) {
            approvalMenu.hideMenu();
        } else {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    }

    /**
     * Called by the approval menu with its text, which becomes the reason; setting expired makes
     * submitLink send requestApproval 1.
     */
    @Override
    public void onapprovalInfo(String info) {
        shareLinkInfo.extraInfo = info;
        shareLinkInfo.expired = true;
        submitLink(shareLinkInfo);
    }
}
