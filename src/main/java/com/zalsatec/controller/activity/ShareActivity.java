/*
 * Lets the user set up and send a share link for one file or folder. The expiration, password and
 * link rights are edited in a list, and the link is then copied to the clipboard or handed to a
 * share app. onCreate reads the file from the intent, builds the list rows, and then starts
 * loadServerConfig, which fills in the server limits and any existing link settings before the
 * rows are redrawn. The fields password, expiration and modeFlags are shared by the dialogs, the
 * adapter and the click handler, and createShare reads them when a copy or app row is tapped. Once
 * the server confirms the link, the delivery code that comes back is stored on the file and on any
 * matching favorite.
 */
package com.zalsatec.controller.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.controller.BaseKickActivity;
import com.zalsatec.controller.file.FileActionController;
import com.zalsatec.model.FavoriteFile;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.ShareAppInfo;
import com.zalsatec.network.request.FetchInfoByNameTask;
import com.zalsatec.network.request.FileVersionTask;
import com.zalsatec.network.request.MoveFileTask;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.util.DateUtil;
import com.zalsatec.util.FileTypeUtils;
import com.zalsatec.util.FileUtils;
import com.zalsatec.util.LogUploader;
import com.zalsatec.util.MessageUtil;
import com.zalsatec.util.StatReporter;
import com.zalsatec.util.StorageUtil;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.StringUtils;
import com.zalsatec.view.dialog.ResDialog;
import com.zalsatec.view.dialog.TitledDialog;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields here are plain activity state and are only touched on the UI thread, from lifecycle
 * methods, click handlers and the task callbacks.
 */
public class ShareActivity extends BaseKickActivity {

    /**
     * Intent extra key. onCreate casts the serializable extra stored under this key to a
     * FileEntity, so any caller must put one there before it starts the activity.
     */
    public static String FILE_TO_SHARE = "FileToShare";

    // RWP
    public static int MODE_DOWNLOAD = (1 << 2);
    /**
     * Each right has its own bit: preview is 2, download is 4 and upload is 8. Any set of rights
     * can therefore be ORed into modeFlags and tested with getCheck.
     */
    public static int MODE_PREVIEW = (1 << 1);
    public static int MODE_UPLOAD = (1 << 3);

    /**
     * linkView shows an existing link URL and cancelLinkView removes that link. Both start hidden
     * in the layout unless the file already has a delivery code.
     */
    private TextView linkView;
    private TextView cancelLinkView;


    private FileEntity file;
    private AppPreferences settings;

    /**
     * A value of 0 means the server set no limit. Every check on this field first tests that it is
     * greater than 0.
     */
    private int maxValidDays = 0; // 管理员限定允许设置的最大天数
    /**
     * Set from the server's delivery_need_pwd entry. When it is true, a random password is filled
     * in and the password dialog will not accept an empty value.
     */
    private boolean needPassword = false; // 创建外链时是否需要设置密码
    private Tencent tencent;
    private IWXAPI wxApi;

    // UI
    private ListView shareListView;
    private ShareAdapter adapter;

    private ImageButton backButton; // 返回自动关闭当前的activity

    /**
     * password is the value sent with createShare and may be changed in the dialog. passwordRaw
     * holds the password that the server reported for an existing link.
     */
    private String password;
    private String passwordRaw;
    /**
     * Runs while the instance is being built, before onCreate. The default link life therefore
     * starts as today plus the stored default number of days, in the yyyy-MM-dd form that
     * DateUtil.formatDate returns.
     */
    private String expiration = computeExpiration((long) AppPreferences.getInstance()
            .getLinkDefaultExpiration()); // 默认过期时间
    /**
     * The expiration string exactly as the server returned it for an existing link. "-1" is turned
     * into a null expiration, which the rows show as forever.
     */
    private String expirationRaw;
    /**
     * A bit set of MODE_* values. Only initModeFlags, which ORs bits in, and the permission row
     * clicks change it.
     */
    private int modeFlags = 0;
    /**
     * The right letters of an existing link as the server returned them. initModeFlags only reads
     * them when the file reports a custom mode.
     */
    private String mode = "";

    // item type
    private static int ITEM_TYPE_MIN = 0;
    /**
     * Row types fall into numeric bands that getView and the click listener test with ranges. 1 to
     * 9 are setting rows, 11 to 19 permission rows, 21 to 29 action rows, 30 is an app and 31 a
     * divider.
     */
    private static int ITEM_EXPIRATION = ITEM_TYPE_MIN + 1;
    private static int ITEM_PASSWORD = ITEM_TYPE_MIN + 2;
    /**
     * Band bases are never rows themselves, so the strict > and < tests in getView leave them out.
     */
    private static int ITEM_PERMISSION_BASE = 10;
    private static int ITEM_UPLOAD = ITEM_PERMISSION_BASE + 1;
    private static int ITEM_DOWNLOAD = ITEM_PERMISSION_BASE + 2;
    private static int ITEM_PREVIEW = ITEM_PERMISSION_BASE + 3;
    /**
     * Action rows have an icon and a small title, but no subtitle and no checkbox.
     */
    private static int ITEM_APP_BASE = 20;
    private static int ITEM_COPY_LINK = ITEM_APP_BASE + 1;
    private static int ITEM_TOGGLE_APPS = ITEM_APP_BASE + 2;

    /**
     * ITEM_APP and ITEM_DIVIDER are matched by equality, not by range.
     */
    private static int ITEM_APP = 30;
    private static int ITEM_DIVIDER = 31;

    // share apps state
    private static int APPS_COLLAPSED = 0;
    /**
     * buildAppItems compares with "state > APPS_COLLAPSED", so any value above 0 counts as
     * expanded.
     */
    private static int APPS_EXPANDED = 1;

    // style
    private static int TEXT_SIZE_SMALL = 14;
    private static int TEXT_SIZE_NORMAL = 16;
    private static int DIVIDER_HEIGHT = 10;
    private static int ITEM_HEIGHT = 48;

    /**
     * Remembers which toggle state the current list was built with, so the toggle row knows which
     * state to switch to.
     */
    private int appsState = APPS_COLLAPSED;
    /**
     * Null means the copy-link row was tapped. Otherwise it is the target app that createShare's
     * success callback sends the URL to.
     */
    private ShareAppInfo selectedApp;

    // intent name constants
    private static String MAIL_KEYWORD = "mail";
    /**
     * All four keywords are matched with String.contains against the activity class name, not the
     * package name. For example, an activity whose name contains "email" also matches
     * MAIL_KEYWORD.
     */
    private static String WECHAT_ACTIVITY_KEYWORD = "com.tencent.mm.ui.tools.ShareImgUI";
    private static String QQ_ACTIVITY_KEYWORD = "com.tencent.mobileqq.activity.JumpActivity";
    private static String SMS_KEYWORD = "mms";

    /**
     * Passed as the app id to Tencent.createInstance and WXAPIFactory.createWXAPI. The QQ value is
     * also added to the appName parameter.
     */
    private static String QQ_APP_ID = "YOUR_QQ_APP_ID";
    private static String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

    /**
     * Created at the end of onCreate. It is only used by the cancel-link click, which cannot fire
     * before onCreate returns.
     */
    private FileActionController shareController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_share);
        // file has to be set before initViews and buildAppItems run, because both read
        // deliveryCode, isDir and the rights of the file.
        file = (FileEntity) this.getIntent().getSerializableExtra(FILE_TO_SHARE);
        String file_type = !file.isDir ? getResources().getString(
                R.string.avatar_link_share_file_file_type_file) : getResources()
                .getString(R.string.avatar_link_share_file_file_type_floder);
        MessageUtil.recordFileType(file_type);
        settings = AppPreferences.getInstance();
        initViews();
        // The rows must exist before loadServerConfig starts, because its callbacks call
        // adapter.notifyDataSetChanged on the adapter built here.
        buildAppItems(APPS_COLLAPSED);
        // Runs asynchronously. Until it finishes, modeFlags is still 0, so all permission
        // checkboxes show unchecked.
        loadServerConfig();
        shareController = new FileActionController(this, null);
    }

    private TextView titleView;

    /**
     * Sets up the shared header for this screen. The back button is shown, and the slide menu
     * icon, the directory label and the right header block are hidden.
     */
    private void initViews() {
        //初始化头部
        titleView = (TextView) findViewById(R.id.activity_title);
        titleView.setText(R.string.file_share);
        titleView.setCompoundDrawables(null, null, null, null);
        //显示
        RelativeLayout HeaderLeftView =(RelativeLayout) findViewById(R.id.header_left);
        HeaderLeftView.setVisibility(View.VISIBLE);
        LinearLayout Return_Leftblock = (LinearLayout) findViewById(R.id.return_father_headerLinearLayout);
        Return_Leftblock.setVisibility(View.VISIBLE); //布局可见

        backButton = (ImageButton) this.findViewById(R.id.return_father);
        backButton.setVisibility(View.VISIBLE);
        ImageView show_slide_menu = (ImageView) findViewById(R.id.ShowOrHidden_slidermenu);
        show_slide_menu.setVisibility(View.GONE);
        TextView current_directory = (TextView)findViewById(R.id.current_directory);
        current_directory.setVisibility(View.GONE);
        LinearLayout HeaderRightblock =(LinearLayout)findViewById(R.id.header_right);
        HeaderRightblock.setVisibility(View.INVISIBLE);
        linkView = (TextView) this.findViewById(R.id.tv_link);
        cancelLinkView = (TextView) this.findViewById(R.id.tv_cancel_link);

        // Only a file that already has a delivery code has a link, so only then are the URL and
        // the cancel action shown.
        if (!StringUtils.isEmpty(file.deliveryCode)) {
            linkView.setVisibility(View.VISIBLE);
            cancelLinkView.setVisibility(View.VISIBLE);
        }

        // Wraps the single file in a list because cancelLink takes a list. The link views are
        // hidden only when the listener is called back, not when the tap happens.
        cancelLinkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageUtil.recordLinkAction(getResources().getString(
                        R.string.avatar_link_share_cancel_click_type_share));
                List<FileEntity> files = new ArrayList<>();
                files.add(file);
                shareController.cancelLink(files, new FileActionController.FileSelectionListener() {
                    @Override
                    public void onFilesSelected(List<FileEntity> entities) {
                        linkView.setVisibility(View.GONE);
                        cancelLinkView.setVisibility(View.GONE);
                    }
                });
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Rebuilds every row from scratch and swaps in a new adapter each time, so the toggle row can
     * switch between the short and the full app list. The order is expiration, password,
     * permissions, divider, copy link, the four known apps, the other apps when expanded, and the
     * toggle last.
     */
    private void buildAppItems(int state) {
        shareListView = (ListView) findViewById(R.id.share_list);

        // A fresh adapter is set on the list. Rows added below go into this new instance, and the
        // old adapter is dropped.
        adapter = new ShareAdapter();
        shareListView.setAdapter(adapter);

        /* expiration */
        ShareItem itemDuration = new ShareItem(ITEM_EXPIRATION, null,
                getResources().getString(R.string.expiration), getResources()
                .getString(R.string.for_ever), false, null);

        /* password */
        ShareItem itemPassword = new ShareItem(ITEM_PASSWORD, null,
                getResources().getString(R.string.password_secure), getResources()
                .getString(R.string.none), false, null);

        /* permission */
        ShareItem itemCreate = new ShareItem(ITEM_UPLOAD, null, getResources()
                .getString(R.string.upload), "", true, null);
        ShareItem itemDownload = new ShareItem(ITEM_DOWNLOAD, null, getResources()
                .getString(R.string.download), "", true, null);
        ShareItem itemPreview = new ShareItem(ITEM_PREVIEW, null, getResources()
                .getString(R.string.preview), "", true, null);

        /* divider */
        ShareItem itemDivider = new ShareItem(ITEM_DIVIDER, null, null, "", false,
                null);
        /* copy link */
        ShareItem itemCopy = new ShareItem(ITEM_COPY_LINK,
                getResources().getDrawable(R.drawable.copy_link_icon), getResources()
                .getString(R.string.copy_link), "", false, null);

        // Both setting rows are built with fixed subtitles. getView then replaces them with the
        // live expiration and password state.
        adapter.addItem(itemDuration);
        adapter.addItem(itemPassword);

        // 上传权限在文件夹并且有上传权限下才显示
        if (file.isDir && file.canEdit()) {
            // The upload row is added only for a folder the user can edit. For plain files, only
            // the download and preview rows are present.
            adapter.addItem(itemCreate);
        }

        adapter.addItem(itemDownload);
        adapter.addItem(itemPreview);

        adapter.addItem(itemDivider);
        adapter.addItem(itemCopy);

        // Records the state before the toggle row is built, so the click listener can flip it on
        // the next tap.
        appsState = state;

        // The known targets are searched in a fixed order: mail, WeChat, QQ, SMS. Each search adds
        // at most one row, the first match, so several mail apps still give a single mail row.
        List<ShareAppInfo> apps = queryShareApps();

        // find mail
        for (ShareAppInfo appInfo : apps) {
            String name = appInfo.getActivityName();
            if (isMailTarget(name)) {
                ShareItem item = new ShareItem(ITEM_APP, null, "", "", false,
                        appInfo);
                adapter.addItem(item);
                break;
            }
        }

        // find wechat
        for (ShareAppInfo appInfo : apps) {
            String name = appInfo.getActivityName();
            if (isWeChatTarget(name)) {
                ShareItem item = new ShareItem(ITEM_APP, null, "", "", false,
                        appInfo);
                adapter.addItem(item);
                break;
            }
        }

        // find qq
        for (ShareAppInfo appInfo : apps) {
            String name = appInfo.getActivityName();
            if (isQQTarget(name)) {
                ShareItem item = new ShareItem(ITEM_APP, null, "", "", false,
                        appInfo);
                adapter.addItem(item);
                break;
            }
        }

        // find sms
        for (ShareAppInfo appInfo : apps) {
            String name = appInfo.getActivityName();
            if (isSmsTarget(name)) {
                ShareItem item = new ShareItem(ITEM_APP, null, "", "", false,
                        appInfo);
                adapter.addItem(item);
                break;
            }
        }

        // Only an expanded list adds the apps that match no known keyword. Extra matches of a
        // known keyword, such as a second mail app, appear in neither list state.
        if (state > APPS_COLLAPSED) {
            // other apps
            for (ShareAppInfo appInfo : apps) {
                String name = appInfo.getActivityName();
                if (!isKnownTarget(name)) {
                    ShareItem item = new ShareItem(ITEM_APP, null, "", "", false,
                            appInfo);
                    adapter.addItem(item);
                }
            }
        }

        // toggle expand button
        String label;
        int icon;
        // The label and icon show what the next tap will do: expand while collapsed, collapse
        // while expanded.
        if (state == APPS_COLLAPSED) {
            label = getResources().getString(R.string.more_apps);
            icon = R.drawable.expand;
        } else {
            label = getResources().getString(R.string.less_apps);
            icon = R.drawable.ellapse;
        }
        ShareItem itemToggle = new ShareItem(ITEM_TOGGLE_APPS,
                getResources().getDrawable(icon), label, "", false, null);

        adapter.addItem(itemToggle);
    }

    /**
     * True when the name contains any of the four keywords. The expanded list uses it to skip apps
     * that already have, or could have had, a fixed row.
     */
    private boolean isKnownTarget(String name) {
        return (name.contains(MAIL_KEYWORD) || name.contains(WECHAT_ACTIVITY_KEYWORD) || name.contains(QQ_ACTIVITY_KEYWORD) || name.contains(SMS_KEYWORD));
    }

    private boolean isMailTarget(String name) {
        return name.contains(MAIL_KEYWORD);
    }

    private boolean isSmsTarget(String name) {
        return name.contains(SMS_KEYWORD);
    }

    private boolean isWeChatTarget(String name) {
        return name.contains(WECHAT_ACTIVITY_KEYWORD);
    }

    private boolean isQQTarget(String name) {
        return name.contains(QQ_ACTIVITY_KEYWORD);
    }

    /**
     * Asks the package manager for every activity that accepts ACTION_SEND with text/plain in the
     * default category. This is the set of apps that can receive a link as plain text.
     */
    public List<ResolveInfo> getShareApps(Context context) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND, null);
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
        shareIntent.setType("text/plain");
        PackageManager pm = context.getPackageManager();
        return pm.queryIntentActivities(shareIntent, 0);
    }

    /**
     * Turns the resolve results into ShareAppInfo entries with package, activity class name, label
     * and icon. The order of the package manager is kept.
     */
    private List<ShareAppInfo> queryShareApps() {
        List<ShareAppInfo> shareApps = new ArrayList<ShareAppInfo>();

        PackageManager mPackageManager = getPackageManager();

        ShareAppInfo shareAppInfo = null;

        List<ResolveInfo> resolveinfoList = getShareApps(this);
        // A null result from the query gives null here instead of an empty list.
        if (resolveinfoList == null) {
            return null;
        }
        // Entries from this app's own package are skipped, so the app never offers itself as a
        // share target.
        for (ResolveInfo resolveinfo : resolveinfoList) {
            if (resolveinfo.activityInfo.packageName
                    .equals(getPackageName())) {
                continue;
            }

            shareAppInfo = new ShareAppInfo();
            shareAppInfo.setPackageName(resolveinfo.activityInfo.packageName);
            shareAppInfo.setActivityName(resolveinfo.activityInfo.name);
            shareAppInfo.setLabel(resolveinfo.loadLabel(mPackageManager)
                    .toString());
            shareAppInfo.setIcon(resolveinfo.loadIcon(mPackageManager));
            shareApps.add(shareAppInfo);
        }
        return shareApps;
    }

    // 根据权限字符串 创建权限flag
    private void initModeFlags() {
        // Without a custom mode, the rights the file itself grants are used. With one, the r, w
        // and p letters of the existing link are used. Bits are only ORed in and never cleared, so
        // the method must run after mode is fetched.
        if (!file.hasCustomMode()) {
            if (file.canPreview()) {
                modeFlags |= MODE_PREVIEW;
            }

            if (file.canDownload()) {
                modeFlags |= MODE_DOWNLOAD;
            }

            if (file.isDir && file.canUpload()) {
                modeFlags |= MODE_UPLOAD;
            }
        } else {
            if (mode.contains("w")) {
                modeFlags |= MODE_UPLOAD;
            }

            if (mode.contains("r")) {
                modeFlags |= MODE_DOWNLOAD;
            }

            if (mode.contains("p")) {
                modeFlags |= MODE_PREVIEW;
            }
        }
    }

    /**
     * Maps the exact flag set to letters in the order r, w, p. For example, download plus preview
     * (4|2 = 6) gives "rp". Flags of 0 match no branch and give "", which createShare rejects.
     */
    private String buildModeString() {
        String permission = "";

        if (modeFlags == (MODE_UPLOAD | MODE_DOWNLOAD | MODE_PREVIEW)) {
            permission = "rwp";
        } else if (modeFlags == (MODE_UPLOAD | MODE_DOWNLOAD)) {
            permission = "rw";
        } else if (modeFlags == (MODE_UPLOAD | MODE_PREVIEW)) {
            permission = "wp";
        } else if (modeFlags == (MODE_DOWNLOAD | MODE_PREVIEW)) {
            permission = "rp";
        } else if (modeFlags == MODE_DOWNLOAD) {
            permission = "r";
        } else if (modeFlags == MODE_UPLOAD) {
            permission = "w";
        } else if (modeFlags == MODE_PREVIEW) {
            permission = "p";
        }

        return permission;
    }

    /**
     * 从服务器获取服务器信息（最大的过期时间+默认密码）
     */
    private void loadServerConfig() {
        // Runs the server task and handles the reply in the callback. On status 200 the reply
        // holds a "content" array of entries, each with a name and a values array. Only
        // delivery_max_valid and delivery_need_pwd are read, from values[0].
        AsyncOperationEngine.execute(new MoveFileTask("1", AppContext.accountId
                + "", null, new MoveFileTask.MoveFileCallback() {

            @Override
            public void onResult(int status, JSONObject resultData) {
                // When the status is not 200, the limits keep their defaults, but the existing
                // link is still fetched below.
                if (status == 200) {
                    JSONArray content = resultData.optJSONArray("content");
                    for (int i = 0; i < content.length(); i++) {
                        JSONObject obj = content.optJSONObject(i);
                        String name = obj.optString("name");
                        // 获取系统中允许创建的最大过期时间
                        if (!StringUtils.isEmpty(name)
                                && name.equals("delivery_max_valid")) {
                            JSONArray values = obj.optJSONArray("values");
                            // values[0] is parsed as a whole number of days. A non-numeric value
                            // throws NumberFormatException inside the callback.
                            maxValidDays = Integer.parseInt(values.opt(0)
                                    .toString());
                        }

                        // 判断新建外链时是否需要添加密码
                        if (!StringUtils.isEmpty(name)
                                && name.equals("delivery_need_pwd")) {
                            JSONArray values = obj.optJSONArray("values");
                            // Boolean.parseBoolean is true only for "true", ignoring case. Any
                            // other text leaves needPassword false.
                            needPassword = Boolean.parseBoolean(values.opt(0)
                                    .toString());
                            // A random password is filled in so that a link created without
                            // opening the dialog still meets the server rule.
                            if (needPassword) {
                                password = StringUtils.randomLetters();
                            }
                        }
                    }

                    // The default expiration is shortened only when a limit exists and is below
                    // the stored default. For example, with a default of 60 days, a limit of 45
                    // gives 30 days and saves 30 as the new default, while a limit of 7 gives 7
                    // days and leaves the saved default unchanged.
                    if (maxValidDays > 0
                            && maxValidDays < settings.getLinkDefaultExpiration()) {
                        if (maxValidDays >= 30) {
                            settings.setLinkDefaultExpiration(30);
                            expiration = computeExpiration((long) 30);
                        } else {
                            expiration = computeExpiration((long) maxValidDays);
                        }
                    }
                    //如果绑定了外链
                }
                // A file that already has a link has its current settings loaded, so the rows show
                // the link as it is. The flags are only built once that reply arrives.
                if (!StringUtils.isEmpty(file.deliveryCode)) {
                    AsyncOperationEngine.execute(new FetchInfoByNameTask(file.deliveryCode, new FetchInfoByNameTask.InfoCallback() {
                        @Override
                        public void onResult(int status, JSONObject resultData) {
                            if (status == 200) {
                                boolean has_password = resultData.optBoolean("has_password");
                                // mode is set before initModeFlags runs below, because the
                                // custom-mode branch reads it.
                                mode = resultData.optString("mode");
                                if (has_password) {
                                    passwordRaw = resultData.optString("password");
                                }
                                expirationRaw = resultData.optString("expiration");
                                // The password of the existing link replaces any random one made
                                // above. When has_password is false, passwordRaw is not assigned
                                // here, so password takes whatever passwordRaw held before.
                                password = passwordRaw;
                                // "-1" means the link never expires. Otherwise only the first ten
                                // characters are kept, giving the yyyy-MM-dd form that the picker
                                // and DateUtil expect.
                                if ("-1".equals(expirationRaw)) {
                                    expiration = null;
                                } else {
                                    expiration = expirationRaw.substring(0, 10);
                                }
                                String link = resultData.optString("url");
                                if (!StringUtils.isEmpty(link)) {
                                    linkView.setText(link);
                                }
                            }
                            // Runs whether or not the lookup succeeded, so the checkboxes always
                            // show some flag state once loading ends.
                            initModeFlags();
                            adapter.notifyDataSetChanged();
                        }
                    }));
                } else {
                    // With no existing link, the flags come only from the file's own rights, since
                    // mode is still "".
                    initModeFlags();
                    adapter.notifyDataSetChanged();
                }

            }
        }));
        // Reports a preview event as soon as the screen loads its settings, before the server
        // replies.
        LogUploader.reportEvent(getString(R.string.category_outlink), getString(R.string.action_preview), getString(R.string.content_file_or_directory));
    }

    /**
     * 获取权限
     */
    public boolean getCheck(int what) {
        // True only when every bit in what is set. For example, with modeFlags 6, getCheck(2) is
        // true and getCheck(8) is false.
        return (modeFlags & what) == what;
    }

    /**
     * 创建外链
     *
     * @param file       文件
     * @param permission 创建权限
     * @param password   密码
     * @param expiration 外链过期时间
     */
    public void createShare(final FileEntity file, String permission, final String password,
                            final String expiration) {
        // An empty permission string means no right is selected. A toast is shown, and neither the
        // link request nor the stat reports are sent.
        if (permission.equals("")) {
            Toast.makeText(getApplicationContext(),
                    R.string.select_one_right, Toast.LENGTH_SHORT).show();
            return;
        }

        // The chosen settings are reported before the request is sent, so they are counted even
        // when the server later refuses the link.
        showPermissionSummary(permission, password, expiration);

        // Creates or updates the link with the given rights, password and expiration. The success
        // callback then delivers the URL in one of three ways, chosen by selectedApp as read when
        // the reply arrives.
        AsyncOperationEngine
                .execute(new FileVersionTask(file, permission, password,
                        expiration,
                        new FileVersionTask.FileVersionCallback() {
                            @Override
                            public void onResult(int status,
                                                 final JSONObject result) {
                                if (status == 200) {
                                    // Saves the number of days from today to the chosen expiration
                                    // as the new default. The next share then starts from the same
                                    // length of time.
                                    settings.setLinkDefaultExpiration(DateUtil.daysUntil(expiration));

                                    // local cache delivery code
                                    String path = result.optString("path");
                                    String deliveryCode = result.optString("code");

                                    String name = StringUtils.getFileName(path);
                                    String text = result.optString("url");

                                    // A null selectedApp means the copy-link row was used. The URL
                                    // goes to the clipboard and a confirmation toast is shown.
                                    if (selectedApp == null) {
                                        StringUtils.copyToClipboard(text,
                                                ShareActivity.this);
                                        Toast.makeText(ShareActivity.this,
                                                R.string.copy_success,
                                                Toast.LENGTH_SHORT).show();
                                        MessageUtil.recordShareType(getResources().getString(
                                                R.string.avatar_link_share_type_click_type_copy));
                                    } else {
                                        // QQ is chosen by the activity class name. The Tencent
                                        // instance is created on first use and reused after that.
                                        if (isQQTarget(selectedApp
                                                .getActivityName())) {
                                            if (tencent == null) {
                                                tencent = Tencent.createInstance(QQ_APP_ID,
                                                        AppContext
                                                                .getInstance());
                                            }
                                            shareToQQ(text);

                                            MessageUtil.recordShareType(getResources().getString(
                                                    R.string.avatar_link_share_type_click_type_qq));
                                            // Returns from the callback here, so the delivery code
                                            // and favorite updates further down do not run on the
                                            // QQ path.
                                            return;
                                        } else {
                                            // The WeChat SDK path is only taken when logged in to
                                            // the public cloud. Otherwise WeChat falls through to
                                            // the general send-intent path like any other app.
                                            if (AppPreferences.getInstance().isLoginPublicCloud() && isWeChatTarget(selectedApp
                                                    .getActivityName())) {
                                                if (wxApi == null) {
                                                    wxApi = WXAPIFactory
                                                            .createWXAPI(
                                                                    AppContext
                                                                            .getInstance(),
                                                                    WECHAT_APP_ID,
                                                                    true);
                                                    // The API object is created and registered only
                                                    // once. Later shares reuse the same wxApi.
                                                    wxApi.registerApp(WECHAT_APP_ID);
                                                }

                                                shareToWeChat(text);
                                                MessageUtil.recordShareType(getResources().getString(
                                                        R.string.avatar_link_share_type_click_type_wechat));
                                                StatReporter.reportFileListHit("wx_share");
                                                // As on the QQ path, this return skips the local
                                                // delivery code update below.
                                                return;
                                            } else {
                                                if (isMailTarget(selectedApp.getActivityName())) {
                                                    StatReporter.reportFileListHit("mail");
                                                }

                                                if (isSmsTarget(selectedApp.getActivityName())) {
                                                    StatReporter.reportFileListHit("sms");
                                                }
                                                // Mail and SMS are only counted in the stats. They,
                                                // and every other app, receive the link through
                                                // sendShareUrl, with the file name taken from the
                                                // returned path as subject.
                                                sendShareUrl(selectedApp, name, text);
                                                MessageUtil.recordShareType(getResources().getString(
                                                        R.string.avatar_link_share_type_click_type_others));
                                            }
                                        }
                                    }

                                    // The code returned by the server is saved on the entity, and
                                    // copied to the favorite record of the same name for the
                                    // current user if one exists, so both show that the file has a
                                    // link.
                                    if (file != null) {
                                        file.deliveryCode = deliveryCode;
                                        file.save();
                                        FavoriteFile favoriteFile = FavoriteFile.findByName(file.name, AppContext.userId);
                                        if (favoriteFile != null) {
                                            favoriteFile.setDeliveryCode(file.deliveryCode);
                                            favoriteFile.update();
                                        }
                                    }
                                } else if (result != null) {
                                    // On failure, the server's message text is shown as a toast. A
                                    // failure with a null result shows nothing.
                                    String message = result.optString("message");
                                    Toast.makeText(ShareActivity.this,
                                            message, Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                        }));

        // Checks deliveryCode when the request is made, not after it succeeds, so a file with an
        // existing link is logged as a modify.
        if (TextUtils.isEmpty(file.deliveryCode)) {
            LogUploader.reportEvent(getString(R.string.category_outlink), getString(R.string.action_create), getString(R.string.content_file_or_directory));
        } else {
            LogUploader.reportEvent(getString(R.string.category_outlink), getString(R.string.action_modify), getString(R.string.content_file_or_directory));
        }
    }

    /**
     * Turns the settings into the text labels used by the share-settings report. Rights are
     * detected by letter regardless of order, and an empty string matches no branch, so
     * permissionTypes stays "".
     */
    private void showPermissionSummary(String permission, String password,
                                       String expiration) {

        String permissionTypes = "";
        String isSet_password = !StringUtils.isEmpty(password) ? getResources()
                .getString(
                        R.string.avatar_link_share_setting_type_isSet_password_true)
                : getResources().getString(
                R.string.avatar_link_share_setting_type_isSet_password_false);
        String isSet_validity = !StringUtils.isEmpty(expiration) ? getResources()
                .getString(
                        R.string.avatar_link_share_setting_type_isSet_validity_true)
                : getResources().getString(
                R.string.avatar_link_share_setting_type_isSet_validity_false);
        // The seven branches cover every non-empty mix of r, w and p, so the result depends only
        // on which letters are present.
        if (permission.contains("r") && permission.contains("w")
                && permission.contains("p")) {
            permissionTypes = getResources()
                    .getString(
                            R.string.avatar_link_share_setting_type_permission_types_upload_download_preview);
        } else if (permission.contains("r") && permission.contains("w")
                && !permission.contains("p")) {
            permissionTypes = getResources()
                    .getString(
                            R.string.avatar_link_share_setting_type_permission_types_upload_download);
        } else if (permission.contains("r") && !permission.contains("w")
                && permission.contains("p")) {
            permissionTypes = getResources()
                    .getString(
                            R.string.avatar_link_share_setting_type_permission_types_download_preview);
        } else if (!permission.contains("r") && permission.contains("w")
                && permission.contains("p")) {
            permissionTypes = getResources()
                    .getString(
                            R.string.avatar_link_share_setting_type_permission_types_upload_preview);
        } else if (!permission.contains("r") && !permission.contains("w")
                && permission.contains("p")) {
            permissionTypes = getResources()
                    .getString(
                            R.string.avatar_link_share_setting_type_permission_types_preview);
        } else if (!permission.contains("r") && permission.contains("w")
                && !permission.contains("p")) {
            permissionTypes = getResources()
                    .getString(
                            R.string.avatar_link_share_setting_type_permission_types_upload);
        } else if (permission.contains("r") && !permission.contains("w")
                && !permission.contains("p")) {
            permissionTypes = getResources()
                    .getString(
                            R.string.avatar_link_share_setting_type_permission_types_download);
        }

        // Sends the expiration state, the password state and the rights label together in one
        // report.
        MessageUtil.reportShareSettings(isSet_validity, isSet_password,
                permissionTypes);
    }

    /**
     * 分享到qq
     */
    public void shareToQQ(String linkurl) {

        // The QQ share parameters are passed as a Bundle. The title is the current user's name
        // followed by a fixed phrase, the summary is the file's description and the target URL is
        // the link.
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", AppPreferences
                .getInstance().getUserName()
                + getString(R.string.share_link_to_you));
        params.putString("summary",
                file.description);
        params.putString("targetUrl", linkurl);
        params.putString("imageUrl", "");
        // The app name sent to QQ is the app_name string followed directly by the QQ app id.
        params.putString("appName", getString(R.string.app_name)
                + QQ_APP_ID);
        // Needs tencent to be set already. createShare creates it just before calling this method.
        tencent.shareToQQ(ShareActivity.this,
                params, null);
    }

    /**
     * 分享到微信
     */
    public void shareToWeChat(String linkurl) {

        // Sends the link as a web page message. Needs wxApi to be created and registered first,
        // which createShare does.
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = linkurl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = AppPreferences
                .getInstance().getUserName()
                + getString(R.string.share_link_to_you);
        msg.description = file.description;
        // For files only, a line with the formatted size is added under the description. Folders
        // keep just the description.
        if (!file.isDir) {
            msg.description += "\n" +
                    getFileDescription(); // add file description
        }
        // The thumbnail comes from the icon for the file type. It may be null when no icon
        // matches.
        msg.thumbData = getThumbData();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "";
        req.message = msg;
        // Targets a chat session. The transaction string is empty, so no request id is set for
        // matching the reply.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        wxApi.sendReq(req);

    }

    /**
     * 获取微信分享缩略图
     */
    public byte[] getThumbData() {
        // Picks an icon resource and converts it to bytes. It returns null when no resource id is
        // found (0).
        byte[] thumb = null;
        int res = 0;
        // Folders always use the folder icon. Files look up an icon by a type key taken from their
        // encoded path with a leading "/" added.
        if (file.isDir) {
            res = R.drawable.img_folder;
        } else {
            String key = FileTypeUtils.getFileTypeKey("/"
                    .concat(StringUtils.encodePath(file.path)));
            res = FileUtils.getIconByExtension(key);
        }

        if (res != 0) {
            Bitmap bitmap = FileUtils.decodeBitmapResource(this, res);
            thumb = FileUtils.bitmapToBytes(bitmap);
        }
        return thumb;
    }

    /**
     * 获取文件描述
     */
    public String getFileDescription() {
        // Builds the text from the size label string and the size formatted by StorageUtil, for
        // example the label followed by a value such as 1.2 MB.
        return getString(R.string.property_size)
                + StorageUtil.formatSize(file.size);
    }

    /**
     * share url with other app抽屉方式分享
     */
    public void sendShareUrl(ShareAppInfo shareApp, String title, String url) {
        // Sends the link straight to one app by naming its package and activity. The system
        // chooser is not shown.
        Intent intent = new Intent(Intent.ACTION_SEND);
        ComponentName comp = new ComponentName(shareApp.getPackageName(),
                shareApp.getActivityName());
        intent.setComponent(comp);
        intent.setType("text/plain");

        // The body is the comment text, filled in with the app name, followed directly by the URL.
        // The subject is the file name passed in as title.
        String comment = getString(R.string.share_link_comment,
                getString(R.string.app_name))
                + url;
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, comment);
        // NEW_TASK starts the target activity in its own task, separate from this one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * 过期选择期
     *
     * @param expiration 当前过期日期 (yyyy-MM-dd)
     */
    private void showExpirationPicker(String expiration) {

        // Expects a yyyy-MM-dd string. The click listener computes a default first when expiration
        // is null, so this is never given null from there.
        View dateTimeLayout = View.inflate(ShareActivity.this,
                R.layout.date_time_dialog, null);

        final DatePicker datePicker = (DatePicker) dateTimeLayout
                .findViewById(R.id.date_picker);
        // The minimum is set slightly before the current time, so today itself can still be
        // picked.
        datePicker.setMinDate(System.currentTimeMillis() - 5000);

        // Splits the string into year, month and day on "-". The month is lowered by one because
        // DatePicker months count from 0, so "03" becomes 2.
        String[] s = expiration.split("-");
        // The change listener is empty. The picked date is only read when OK is pressed.
        datePicker.init(Integer.parseInt(s[0]), Integer.parseInt(s[1]) - 1,
                Integer.parseInt(s[2]), new DatePicker.OnDateChangedListener() {

                    @Override
                    public void onDateChanged(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                    }
                });

        TitledDialog.Builder builder = new TitledDialog.Builder(
                ShareActivity.this);
        builder.setTitle(R.string.expiration);
        builder.setContentView(dateTimeLayout);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        StringBuffer sb = new StringBuffer();
                        // Adds the one back to the month and pads it to two digits. For example,
                        // picker month 2 and day 7 become "03" and "07", which gives the same
                        // yyyy-MM-dd form the picker was started from.
                        sb.append(String.format("%d-%02d-%02d",
                                datePicker.getYear(),
                                datePicker.getMonth() + 1,
                                datePicker.getDayOfMonth()));
                        // The picked date is stored only after the limit check, so a rejected
                        // date never reaches expiration.
                        String picked = sb.toString();

                        // The number of days from today to the picked date is checked against the
                        // server limit.
                        int daysUntil = DateUtil
                                .daysUntil(picked);

                        // A date past the limit shows a toast with the limit written as readable
                        // days and returns before the dialog is dismissed.
                        if (maxValidDays > 0 && daysUntil > maxValidDays) {
                            String formatValidDays = DateUtil
                                    .formatValidDays(ShareActivity.this,
                                            maxValidDays);
                            Toast.makeText(
                                    ShareActivity.this,
                                    getString(
                                            R.string.link_expiration_more_than,
                                            formatValidDays),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The new value is written to the activity field, not to the method
                        // parameter of the same name. The expiration row then redraws with the new
                        // date.
                        ShareActivity.this.expiration = picked;
                        dialog.dismiss();
                        adapter.notifyDataSetChanged();
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        ResDialog dialog = builder.create();
        dialog.setOwnerActivity(ShareActivity.this);
        dialog.show();
    }

    /**
     * 设置密码
     */
    private void showPasswordDialog() {
        // Reuses the single-input layout from the folder dialog for password entry. The field is
        // found by its folder_name id.
        View view = View.inflate(this, R.layout.disk_create_folder_dialog, null);
        final EditText editText = (EditText) view
                .findViewById(R.id.folder_name);
        editText.setHint(R.string.login_password_null);
        // Fills in the current password and selects it all, so typing replaces it in one go.
        if (password != null) {
            editText.setText(password);
            editText.selectAll();
        }

        ResDialog dialog = new ResDialog.Builder(this)
                .setTitle(R.string.password_secure)
                .setContentView(view)
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        })
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // The input is trimmed, so a value of only spaces counts as empty.
                                String editPwd = editText.getText()
                                        .toString().trim();
                                // An empty password is refused only when the server requires one.
                                // The toast shows, and the old password stays as it was.
                                if (StringUtils.isEmpty(editPwd) && needPassword) {
                                    Toast.makeText(ShareActivity.this, R.string.link_force_passwod, Toast.LENGTH_SHORT)
                                            .show();
                                } else {
                                    // An empty value is accepted here when no password is
                                    // required. The row then shows none, and the link is made
                                    // without a password.
                                    password = editPwd;
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }).create();
        // Keeps the keyboard open so the password can be typed right away.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        dialog.show();
    }

    // 计算有效期
    private String computeExpiration(final long defaultExpiration) {
        // defaultExpiration is a long, so the whole product is worked out in long. For example, 30
        // days give 30 × 86,400,000 = 2,592,000,000 ms, which is more than an int can hold. The
        // sum is then formatted as a date string.
        return DateUtil.formatDate((System.currentTimeMillis() + (defaultExpiration * 24 * 60 * 60 * 1000)));
    }

    /**
     * ShareActivity项目数据
     */
    public static class ShareItem {
        /**
         * type places the row in one of the bands that decide how it is drawn and clicked. app is
         * set only for ITEM_APP rows, icon only for the action rows, and checked is not read when
         * drawing.
         */
        public int type;
        public Drawable icon;
        public String title;
        public String subtitle;
        public boolean checked;
        public ShareAppInfo app;

        public ShareItem(int type, Drawable icon, String title, String subtitle,
                         boolean checked, ShareAppInfo app) {
            this.type = type;
            this.icon = icon;
            this.title = title;
            this.subtitle = subtitle;
            this.checked = checked;
            this.app = app;
        }
    }

    /**
     * ShareActivity 数据适配器
     */
    public class ShareAdapter extends BaseAdapter {
        /**
         * The rows in display order. getItemId and holder.position are list indexes into this
         * list.
         */
        private List<ShareItem> items = new ArrayList<ShareItem>();

        public void addItem(ShareItem Item) {
            items.add(Item);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ShareItem item = items.get(position);
            ViewHolder holder = null;

            // A new row view caches its child views in a holder. A reused one has all visibility
            // and enabled states reset first, because the previous row type may have hidden or
            // disabled parts.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(
                        R.layout.list_item_share, parent, false);
                holder = new ViewHolder();
                holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                holder.detailIconView = (ImageView) convertView
                        .findViewById(R.id.icon_detail);
                holder.titleView = (TextView) convertView.findViewById(R.id.name);
                holder.subtitleView = (TextView) convertView
                        .findViewById(R.id.description);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                holder.iconView.setVisibility(View.VISIBLE);
                holder.detailIconView.setVisibility(View.VISIBLE);
                holder.titleView.setVisibility(View.VISIBLE);
                holder.subtitleView.setVisibility(View.VISIBLE);
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setEnabled(true);
                convertView.setEnabled(true);
            }

            // The background and height are set again on every call, because a reused view may
            // have been a divider with a line color and a shorter height.
            convertView.setBackgroundResource(R.drawable.item_bg);
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    FileUtils.dpToPx(ShareActivity.this, ITEM_HEIGHT));
            convertView.setLayoutParams(layoutParams);

            // Saves the index so the shared click listener can find this row's item from the view
            // tag.
            holder.position = position;
            holder.titleView.setText(item.title);
            holder.titleView.setTextSize(TEXT_SIZE_NORMAL);
            holder.subtitleView.setText(item.subtitle);
            // Only rows built with an icon set one here. App rows set their icon in their own
            // branch below.
            if (item.icon != null) {
                holder.iconView.setImageDrawable(item.icon);
            }

            // Setting rows, types 1 to 9, show their live value as the subtitle and have no icon
            // or checkbox.
            if (item.type > ITEM_TYPE_MIN && item.type < ITEM_PERMISSION_BASE) {
                holder.iconView.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.GONE);

                // A null expiration means the link never expires. Otherwise DateUtil formats the
                // yyyy-MM-dd string for display.
                if (item.type == ITEM_EXPIRATION) {
                    if (expiration != null) {
                        holder.subtitleView.setText(DateUtil.formatExpiration(
                                expiration, ShareActivity.this));
                    } else {
                        holder.subtitleView.setText(R.string.for_ever);
                    }
                } else if (item.type == ITEM_PASSWORD) {
                    // Shows only whether a password is set, never the password itself.
                    if (password == null || password.equals("")) {
                        holder.subtitleView.setText(R.string.none);
                    } else {
                        holder.subtitleView.setText(R.string.password_set);
                    }
                }
            } else if (item.type > ITEM_PERMISSION_BASE
                    && item.type < ITEM_APP_BASE) {
                // Permission rows are drawn from modeFlags through getCheck. A row is disabled
                // when its right is not granted, or when it is the only right the file can grant.
                holder.iconView.setVisibility(View.GONE);
                holder.detailIconView.setVisibility(View.GONE);
                holder.subtitleView.setVisibility(View.GONE);

                // Upload is locked when the file allows neither download nor preview, because it
                // is then the only right that can be shared.
                if (item.type == ITEM_UPLOAD) {
                    if (file.canUpload()) {
                        holder.checkBox.setChecked(getCheck(MODE_UPLOAD));
                        // Only the upload row can be locked this way, so the user cannot clear the
                        // one right that is left.
                        if (!file.canDownload() && !file.canPreview()) {
                            holder.checkBox.setEnabled(false);
                            convertView.setEnabled(false);
                        }
                    } else {
                        holder.checkBox.setChecked(false);
                        holder.checkBox.setEnabled(false);
                        convertView.setEnabled(false);
                    }
                }

                // Download is locked when preview is not possible and upload is also not
                // available, meaning not a folder or no upload right. For example, a plain file
                // that can be downloaded but not previewed has a disabled download row.
                if (item.type == ITEM_DOWNLOAD) {
                    if (file.canDownload()) {
                        holder.checkBox.setChecked(getCheck(MODE_DOWNLOAD));
                        if (!file.canUpload() || !file.isDir) {
                            if (!file.canPreview()) {
                                holder.checkBox.setEnabled(false);
                                convertView.setEnabled(false);
                            }
                        }
                    } else {
                        holder.checkBox.setChecked(false);
                        holder.checkBox.setEnabled(false);
                        convertView.setEnabled(false);
                    }
                }

                // Preview follows the same rule with the roles swapped: it is locked when download
                // is not possible and there is no folder upload either.
                if (item.type == ITEM_PREVIEW) {
                    if (file.canPreview()) {
                        holder.checkBox.setChecked(getCheck(MODE_PREVIEW));
                        if (!file.canUpload() || !file.isDir) {
                            if (!file.canDownload()) {
                                holder.checkBox.setEnabled(false);
                                convertView.setEnabled(false);
                            }
                        }
                    } else {
                        holder.checkBox.setChecked(false);
                        holder.checkBox.setEnabled(false);
                        convertView.setEnabled(false);
                    }
                }

            } else if (item.type > ITEM_APP_BASE && item.type < ITEM_APP) {
                // Action rows, types 21 to 29, keep their icon and show only a small title.
                holder.detailIconView.setVisibility(View.GONE);
                holder.subtitleView.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.GONE);
                holder.titleView.setTextSize(TEXT_SIZE_SMALL);
            } else if (item.type == ITEM_APP) {
                holder.subtitleView.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.GONE);
                holder.iconView.setImageDrawable(item.app.getIcon());
                holder.titleView.setTextSize(TEXT_SIZE_SMALL);
                holder.titleView.setText(item.app.getLabel());
            } else if (item.type == ITEM_DIVIDER) {
                holder.detailIconView.setVisibility(View.GONE);
                holder.subtitleView.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.GONE);
                holder.iconView.setVisibility(View.GONE);
                holder.titleView.setVisibility(View.GONE);

                convertView.setBackgroundResource(R.color.listview_item_line_color);
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        FileUtils.dpToPx(ShareActivity.this, DIVIDER_HEIGHT));
                convertView.setLayoutParams(params);
            }

            // One listener is shared by every row. It finds the row through the holder tag, not
            // through the view itself.
            convertView.setOnClickListener(clickListener);

            return convertView;
        }

        /**
         * Sends each tap to the action for its row type. Permission taps change modeFlags
         * directly, while copy and app taps use the current flags, password and expiration to call
         * createShare.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag is the ViewHolder set in getView, and its position is the index of the
                // row last drawn into this view.
                ViewHolder holder = (ViewHolder) v.getTag();
                final ShareItem item = items.get(holder.position);

                if (item.type == ITEM_EXPIRATION) {
                    // The picker needs a date string. A forever link therefore gets a default
                    // first, clamped to the server limit the same way loadServerConfig does it.
                    if (expiration == null) {
                        // 默认过期时间
                        if (maxValidDays > 0
                                && maxValidDays < settings
                                .getLinkDefaultExpiration()) {
                            if (maxValidDays >= 30) {
                                settings.setLinkDefaultExpiration(30);
                                expiration = computeExpiration((long) 30);
                            } else {
                                expiration = computeExpiration((long) maxValidDays);
                            }
                        } else {
                            expiration = computeExpiration((long) settings
                                    .getLinkDefaultExpiration());
                        }
                    }
                    // The picker only changes expiration when OK is pressed with a date within the
                    // limit.
                    showExpirationPicker(expiration);
                } else if (item.type == ITEM_PASSWORD) {
                    showPasswordDialog();
                } else if (item.type > ITEM_PERMISSION_BASE
                        && item.type < ITEM_APP_BASE) {
                    // Preview is the fallback, so any permission row that is not download or
                    // upload toggles the preview bit.
                    int mode = MODE_PREVIEW;
                    if (item.type == ITEM_DOWNLOAD) {
                        mode = MODE_DOWNLOAD;
                    } else if (item.type == ITEM_UPLOAD) {
                        mode = MODE_UPLOAD;
                    }

                    // The checkbox state on screen decides the direction. When checked, XOR clears
                    // the bit, for example 6 ^ 2 = 4. When unchecked, OR sets it.
                    if (holder.checkBox.isChecked()) {
                        item.checked = false;
                        holder.checkBox.setChecked(false);
                        // Only modeFlags changes what the rows show later. item.checked is kept in
                        // step but not read when drawing.
                        modeFlags = modeFlags ^ mode;
                    } else {
                        item.checked = true;
                        holder.checkBox.setChecked(true);
                        modeFlags = modeFlags | mode;
                    }
                } else if (item.type == ITEM_COPY_LINK) {
                    // Clearing selectedApp before the request makes the success callback copy the
                    // URL instead of sending it to an app.
                    selectedApp = null;
                    createShare(file, buildModeString(), password,
                            expiration);
                    StatReporter.reportFileListHit("copy_link");
                } else if (item.type == ITEM_APP) {
                    // The chosen app is saved before the request, because the async callback reads
                    // selectedApp when the reply arrives.
                    selectedApp = item.app;
                    createShare(file, buildModeString(), password,
                            expiration);

                    // log apps sharing (mail, sms etc.)
                    LogUploader.reportEvent(getString(R.string.category_outlink), getString(R.string.action_send), getString(R.string.content_file_or_directory));
                } else if (item.type == ITEM_TOGGLE_APPS) {
                    // buildAppItems sets a new adapter on the list, so the redraw below is called
                    // on that new adapter, since adapter now refers to it.
                    if (appsState == APPS_COLLAPSED) {
                        buildAppItems(APPS_EXPANDED);
                    } else {
                        buildAppItems(APPS_COLLAPSED);
                    }

                    adapter.notifyDataSetChanged();
                }
            }
        };

        /**
         * Holds the child views of a row so getView does not call findViewById again, along with
         * the index of the row last drawn into the view.
         */
        class ViewHolder {
            public ImageView iconView;
            public TextView titleView;
            public TextView subtitleView;
            public ImageView detailIconView;
            public CheckBox checkBox;
            public int position;
        }
    }

}
