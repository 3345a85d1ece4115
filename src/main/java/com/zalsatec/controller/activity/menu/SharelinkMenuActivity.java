/*
 * Shows a pulldown menu for one outbound share link: it reads the link type, file entity and
 * new-or-history flag from the intent, builds or loads a ShareLinkInfo, shows its password, expiry
 * and permission summary, and offers a grid of share targets found among installed text-sharing
 * apps. Control runs addChildView, initViews, loadLinkSettings, prepareLinkInfo and
 * refreshLinkDetailViews in that order, with server round trips for enterprise policy and
 * smart-link statistics. A tapped target either creates the link on the server first, finishing in
 * ShareCallback, or uses the history link as it is; dispatchShare then sends it through the chosen
 * app and closes the menu.
 */
package com.zalsatec.controller.activity.menu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.dingtalk.share.ddsharemodule.DDShareApiFactory;
import com.android.dingtalk.share.ddsharemodule.IDDShareApi;
import com.android.dingtalk.share.ddsharemodule.message.DDImageMessage;
import com.android.dingtalk.share.ddsharemodule.message.DDMediaMessage;
import com.android.dingtalk.share.ddsharemodule.message.DDWebpageMessage;
import com.android.dingtalk.share.ddsharemodule.message.SendMessageToDD;
import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.network.request.FetchInfoByFileTask;
import com.zalsatec.net.request.api.JsonRequest;
import com.zalsatec.net.request.api.link.CreateLinkRequest;
import com.zalsatec.network.request.FetchInfoByNameTask;
import com.zalsatec.controller.activity.BaseMenuActivity;
import com.zalsatec.controller.activity.SmartShareActivity;
import com.zalsatec.controller.activity.link.ShareLinkActivity;
import com.zalsatec.controller.activity.link.ShareSecurityLinkActivity;
import com.zalsatec.model.listener2.ApiCallback;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.ShareAppInfo;
import com.zalsatec.model.link.ShareLinkInfo;
import com.zalsatec.util.StorageUtil;
import com.zalsatec.util.FileUtils;
import com.zalsatec.util.DateUtil;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.BitFlags;
import com.zalsatec.util.helper.StringUtils;
import com.zalsatec.util.FileTypeUtils;
import com.zalsatec.util.StatReporter;
import com.zalsatec.util.image.ImageLoader;
import com.zalsatec.util.image.ImageUrls;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 外链分享页面
 */
public class SharelinkMenuActivity extends BaseMenuActivity {
    /**
     * Random letters used as the password of every new link type; generated once when the activity
     * is constructed and copied into linkInfo by prepareLinkInfo.
     */
    private String linkName = StringUtils.randomLetters();

    /**
     * Link being shown and shared: created empty and filled by prepareLinkInfo for new links,
     * taken whole from the intent for history links, and replaced by the server's copy in
     * ShareCallback after a create succeeds.
     */
    private ShareLinkInfo linkInfo;//链接信息
    private AppPreferences settings = AppPreferences.getInstance();
    /**
     * Expiry date string computed at construction from the default number of days in settings;
     * prepareLinkInfo may shorten it to the policy maximum or, for smart links, to 90 days.
     */
    private String expireDate = formatExpireDate((long) settings.getLinkDefaultExpiration());

    private RelativeLayout linkInfoLayout;
    private TextView shareLinkText;
    private TextView linkInfoText;
    private TextView linkDetailText;
    private TextView passwordText;
    private TextView expirationText;
    private TextView cancelText;
    private TextView linkStateText;
    private TextView accessNumText;
    private TextView readNumText;
    private TextView downloadNumText;
    private TextView readTimeNumText;

    /**
     * True when the menu builds a new link, false for a history link; read from the intent with
     * true as default, it decides between creating on the server and sharing at once.
     */
    private boolean newLink;

    private RecyclerView shareWayList;

    private ShareAdapter shareAdapter;

    /**
     * Last installed activity whose name contains the mail keyword; set while building the share
     * grid and handed to sendShareUrl by the email route.
     */
    private ShareAppInfo shareAppInfo; //邮件分享需要
    /**
     * SDK clients, each created on first use by its share route and reused for later shares from
     * this menu.
     */
    private Tencent tencentApi;
    private IWXAPI wxApi;
    private IDDShareApi ddShareApi;

    private LinearLayout statisticsLayout;

    private RelativeLayout warningLayout;
    private TextView warningText;

    /**
     * App credentials passed to the QQ, WeChat and DingTalk SDK factories.
     */
    private static String qqAppId = "YOUR_QQ_APP_ID";

    private static String wxAppId = "YOUR_WX_APP_ID";

    private static String dingAppKey = "YOUR_DING_APP_KEY";

    /**
     * Substrings matched against the activity class names of installed share targets to recognise
     * mail apps and the WeChat, QQ, WorkWechat and DingTalk share screens.
     */
    private static String mailKeyword = "mail";
    private static String wechatShareActivity = "com.tencent.mm.ui.tools.ShareImgUI";
    private static String qqShareActivity = "com.tencent.mobileqq.activity.JumpActivity";
    private static String weworkShareActivity = "com.tencent.wework.launch.AppSchemeLaunchActivity";
    private static String dingShareActivity = "com.alibaba.android.rimet.biz.BokuiActivity";

    /**
     * Entity the menu was opened for; copied into new links by prepareLinkInfo and reattached to
     * the server's link object in ShareCallback.
     */
    private FileEntity fileEntity;

    private final int typeSecurityLink = 2;

    private final int typeSmartShare = 3;

    /**
     * Share-type codes stored in ShareItem.shareType and switched on in dispatchShare: 4 email, 5
     * copy link, 11 WorkWechat, 12 DingTalk; WeChat and QQ items use the literals 2 and 3.
     */
    private final int typeEmail = 4;

    private final int typeCopyLink = 5;

    private final int typeWorkWechat = 11;

    private final int typeDing = 12;

    /**
     * Link kind as the branches below treat it: 1 normal, 2 security, 3 smart; overwritten from
     * the intent, which gives -1 when the extra is absent.
     */
    private int linkType = 1;

    private List<ShareItem> shareItems = new ArrayList<ShareItem>();

    /**
     * Policy limits loaded from the enterprise detail JSON in loadLinkSettings; the -1 and false
     * defaults mean no limit and stay in place when the policy is empty or not fetched.
     */
    private int maxValidDays = -1; //最长有效期

    private boolean needPassword = false; //是否必须设置密码

    private int maxDownloadTimes = -1; //最大下载次数

    private boolean forbiddenPreview = false; //禁止预览

    private boolean forbiddenUpload = false; //禁止上传

    private boolean forbiddenDownload = false; //禁止下载

    private boolean staffOnly = false; //是否仅限企业内部

    private int maxReadingNum = -1; //最大允许阅读人数

    private int maxReadingTime = -1; //最大允许阅读时间

    private String waterMarkText; //水印文字

    private boolean onlyRead = false; //在线阅读

    private boolean forbiddenPrinting = false; //禁止打印

    private boolean autoDelete = false; //阅后焚毁

    /**
     * Permission flags derived by computePermissionCode and resolveSecurityLinkType; they start
     * false and become true only when the entity's permission bits allow the action and the policy
     * does not forbid it.
     */
    private boolean previewable = false;

    private boolean writable = false;

    private boolean readable = false;

    @Override
    public void addChildView() {

        // The link type must be read before initViews, which checks it to retitle the menu for
        // smart links.
        linkType = getIntent().getIntExtra("box_intent_create_link_type", -1);
        fileEntity = (FileEntity) getIntent().getSerializableExtra("box_intent_fileentity");
        newLink = getIntent().getBooleanExtra("box_intent_link_new_link", true);

        // Menu content is inflated into the base class's pulldown container rather than set as the
        // activity's content view.
        View childView = View.inflate(this, R.layout.layout_activity_share_link_menu, null);

        mPulldownMenu.addView(childView);//向主界面添加layout

        initViews();

        // Both branches end in loadLinkSettings; a new link starts as an empty ShareLinkInfo to be
        // filled, while a history link arrives complete in the intent.
        if (newLink) {
            linkInfo = new ShareLinkInfo();
            loadLinkSettings();
        } else {
            linkInfo = (ShareLinkInfo) getIntent().getSerializableExtra("box_intent_link_share_link_info");
            loadLinkSettings();
        }

    }

    /**
     * Binds the menu's views and click handlers; relies on linkType being set already and ends by
     * styling the link-info row as enabled until the approval state says otherwise.
     */
    private void initViews() {

        warningLayout = (RelativeLayout) findViewById(R.id.rel_warning_text);
        warningText = (TextView) findViewById(R.id.tv_warning_text);
        // Accounts without real-name authentication get a warning banner; prepareLinkInfo also
        // forces login for their normal and security links.
        if (!settings.isRealNameAuthentication()) { //企业认证警告
            warningText.setText(R.string.text_un_real_name_authentication);
            warningLayout.setVisibility(View.VISIBLE);
        }
        shareLinkText = (TextView) findViewById(R.id.tv_share_link);
        if (linkType == 3) {
            shareLinkText.setText(R.string.link_share_link_smartshare);
        }
        statisticsLayout = (LinearLayout) findViewById(R.id.ll_smartshare_statistics);
        accessNumText = (TextView) findViewById(R.id.tv_count_acess_num);
        readNumText = (TextView) findViewById(R.id.tv_count_read_num);
        downloadNumText = (TextView) findViewById(R.id.tv_count_download_num);
        readTimeNumText = (TextView) findViewById(R.id.tv_count_read_time_num);
        linkStateText = (TextView) findViewById(R.id.tv_link_state);
        linkInfoLayout = (RelativeLayout) findViewById(R.id.rel_linkInfo);
        linkInfoText = (TextView) findViewById(R.id.tv_link_info);
        passwordText = (TextView) findViewById(R.id.tv_password);
        expirationText = (TextView) findViewById(R.id.tv_expiration);
        cancelText = (TextView) findViewById(R.id.tv_menu_cancel);
        linkDetailText = (TextView) findViewById(R.id.tv_link_detail);

        // Opens the editor matching linkType, with any value other than 2 or 3 using the
        // normal-link editor, and finishes this menu so the editor takes over the flow.
        linkInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Class targetClass = ShareLinkActivity.class;
                if (linkType == 1) {
                    targetClass = ShareLinkActivity.class;
                } else if (linkType == 2) {
                    targetClass = ShareSecurityLinkActivity.class;
                } else if (linkType == 3) {
                    targetClass = SmartShareActivity.class;
                }
                Intent intent = new Intent(SharelinkMenuActivity.this, targetClass);
                intent.putExtra("box_intent_fileentity", linkInfo.fileEntity);
                intent.putExtra("FileToShare", linkInfo.fileEntity);
                //传递是否是新建链接，true为新建，false为历史链接
                intent.putExtra("box_intent_link_new_link", newLink);
                //如果不是新建链接需要传递该链接的信息
                if (!newLink) {
                    intent.putExtra("box_intent_link_history_link", true);
                    intent.putExtra("box_intent_link_history_link_info", linkInfo);
                }
                startActivity(intent);
                finish();
            }
        });

        shareWayList = (RecyclerView) findViewById(R.id.recy_share_the_way);

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        styleLinkInfo(linkInfoText, true);
    }

    /**
     * Entry point for grid taps: a new link exists only locally until CreateLinkRequest succeeds,
     * so it is created first and shared from ShareCallback, while a history link already has a URL
     * and is dispatched at once.
     */
    private void requestLinkAndShare(int shareType){
        if(newLink){
            shareByType(shareType);
        }else{
            dispatchShare(shareType);
        }
    }

    /**
     * @return void    返回类型
     * 函数名称：shareByType
     * 函数作用:点击分享方式
     */
    private void shareByType(int shareType){
        // The share type rides on the callback, so the route chosen before the network call is the
        // one run after it; the progress dialog shown here is dismissed in the callback.
        SharelinkMenuActivity.ShareCallback callback = new SharelinkMenuActivity.ShareCallback();
        callback.setRequestType(shareType);
        AsyncOperationEngine.execute(new CreateLinkRequest(linkInfo, callback));
        showProgress();
    }

    //点击复制链接
    private void copyLinkToClipboard(){
        // Copied text is the URL, then a space, the localized password label and the password when
        // one is set, so a recipient gets both in one paste.
        String linkAddress = linkInfo.url;
        if (!StringUtils.isEmpty(linkInfo.password)) {
            linkAddress += " " + this.getResources().getString(R.string.password) + ": " + linkInfo.password;
        }
        StringUtils.copyToClipboard(linkAddress, this);
        Toast.makeText(SharelinkMenuActivity.this, R.string.copy_success, Toast.LENGTH_SHORT).show();
    }

    //分享到钉钉
    private void shareToDing(){
        // The DingTalk client is created once and reused by both the image and the webpage route.
        if (ddShareApi == null) {
            ddShareApi = DDShareApiFactory.createDDShareApi(this, dingAppKey, true);
        }

        // Only an image with no password and at most 9 MiB goes as a picture; the image route
        // sends no text, so a password would not reach the recipient, and every other case goes as
        // a webpage card.
        if(FileTypeUtils.isImage(linkInfo.fileEntity.path) && StringUtils.isEmpty(linkInfo.password)
                && !isLargeFile()){
            shareDingImage();
        }else{
            shareDingWebpage();
        }

        // Statistics are reported as soon as the share starts, before the asynchronous image
        // download or folder count returns.
        StatReporter.reportLinkToApp("ding_ding_share");
    }

    /**
     * Downloads the preview at size 2 from ImageUrls and hands DingTalk the local file path, so
     * the send happens only when the download callback fires.
     */
    private void shareDingImage(){
        ImageLoader.downloadFile(SharelinkMenuActivity.this, ImageUrls.getSizedFilePreviewUrl(linkInfo.fileEntity, 2), new ImageLoader.FileCallback() {
            @Override
            public void onFileLoaded(File file) {
                DDImageMessage imageMessage = new DDImageMessage();
                imageMessage.mImageUrl = file.getAbsolutePath();

                DDMediaMessage mediaMessage = new DDMediaMessage();
                mediaMessage.mMediaObject = imageMessage;

                SendMessageToDD.Req req = new SendMessageToDD.Req();
                req.mMediaMessage = mediaMessage;

                ddShareApi.sendReq(req);
            }
        });
    }

    /**
     * Builds a webpage card with the link URL and the file name as title; req and mediaMessage are
     * final so the folder callback can fill the content and send later.
     */
    private void shareDingWebpage(){
        final DDWebpageMessage webpageMessage = new DDWebpageMessage();
        webpageMessage.mUrl = linkInfo.url;

        final DDMediaMessage mediaMessage = new DDMediaMessage();
        mediaMessage.mMediaObject = webpageMessage;
        mediaMessage.mTitle = linkInfo.fileEntity.name;

        final SendMessageToDD.Req req = new SendMessageToDD.Req();
        req.mMediaMessage = mediaMessage;

        // Folders need a server call for their file and folder counts before the card is sent; a
        // non-200 status leaves both counts at 0 and the card is still sent.
        if (linkInfo.fileEntity.isDir) {
            AsyncOperationEngine.execute(new FetchInfoByFileTask(linkInfo.fileEntity,
                    new FetchInfoByFileTask.InfoCallback() {
                        @Override
                        public void onResult(int statusCode, JSONObject response) {
                            int fileNum = 0;
                            int dirNum = 0;
                            if (statusCode == 200) {
                                fileNum = response.optInt("file_num", 0);
                                dirNum = response.optInt("dir_num", 0);
                            }
                            // With a password the content has two lines, the password line first,
                            // then the text formatted from fileNum and dirNum.
                            if (StringUtils.isEmpty(linkInfo.password)) {
                                mediaMessage.mContent = getString(R.string.text_file_num_dir_num, fileNum, dirNum);
                            } else {
                                mediaMessage.mContent = getResources().getString(R.string.password)
                                        + " : "
                                        + linkInfo.password
                                        + "\n"
                                        + getString(R.string.text_file_num_dir_num, fileNum, dirNum);
                            }

                            ddShareApi.sendReq(req);
                        }
                    }));

        } else {
            // Files skip the network call and describe themselves by their formatted size, sent at
            // once.
            if (StringUtils.isEmpty(linkInfo.password)) {
                mediaMessage.mContent = getString(R.string.text_size, StorageUtil.formatSize(linkInfo.fileEntity.size));
            } else {
                mediaMessage.mContent = getResources().getString(R.string.password)
                        + " : "
                        + linkInfo.password
                        + "\n"
                        + getString(R.string.text_size, StorageUtil.formatSize(linkInfo.fileEntity.size));
            }
            ddShareApi.sendReq(req);
        }
    }

    //分享到WorkWechat
    private void shareToWorkWechat(){
        // WorkWechat is reached by a plain-text ACTION_SEND limited to its package, so everything,
        // URL included, goes into EXTRA_TEXT.
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage("com.tencent.wework");
        intent.setType("text/plain");

        if (linkInfo.fileEntity.isDir) {
            AsyncOperationEngine.execute(new FetchInfoByFileTask(linkInfo.fileEntity,
                    new FetchInfoByFileTask.InfoCallback() {
                        @Override
                        public void onResult(int statusCode, JSONObject response) {
                            int fileNum = 0;
                            int dirNum = 0;
                            if (statusCode == 200) {
                                fileNum = response.optInt("file_num", 0);
                                dirNum = response.optInt("dir_num", 0);
                            }

                            // Summary is the URL on its first line, then the optional password
                            // line, then the folder counts.
                            String summary = linkInfo.url + "\n";

                            if (StringUtils.isEmpty(linkInfo.password)) {
                                summary += getString(R.string.text_file_num_dir_num, fileNum, dirNum);
                            } else {
                                summary += getResources().getString(R.string.password)
                                        + " : "
                                        + linkInfo.password
                                        + "\n"
                                        + getString(R.string.text_file_num_dir_num, fileNum, dirNum);
                            }
                            intent.putExtra(Intent.EXTRA_TEXT, summary);

                            startActivity(intent);
                        }
                    }));
        } else {
            // Same layout for files, with the formatted size in place of the counts and no network
            // call.
            String summary = linkInfo.url + "\n";

            if (StringUtils.isEmpty(linkInfo.password)) {
                summary += getString(R.string.text_size, StorageUtil.formatSize(linkInfo.fileEntity.size));
            } else {
                summary += getResources().getString(R.string.password) + " : " + linkInfo.password + "\n"
                        + getString(R.string.text_size, StorageUtil.formatSize(linkInfo.fileEntity.size));
            }
            intent.putExtra(Intent.EXTRA_TEXT, summary);

            startActivity(intent);
        }
    }

    /**
     * 函数名称：sendShareUrl
     * 函数作用: 发送链接地址，
     *
     * @param appInfo 应用信息
     */
    public void sendShareUrl(ShareAppInfo appInfo) {
        // Sends the link text to the exact activity named in appInfo; dispatchShare calls it for
        // the email route with the mail activity remembered while building the grid.
        Intent intent = new Intent(Intent.ACTION_SEND);


        ComponentName com = new ComponentName(appInfo.getPackageName(), appInfo.getActivityName());
        intent.setComponent(com);
        intent.setType("text/plain");

        // Body is the share_link_comment string formatted with the app name, with the URL appended
        // and then the password when set; the file name becomes the subject.
        String description = getString(R.string.share_link_comment,
                getString(R.string.app_name)) + linkInfo.url;
        if (!StringUtils.isEmpty(linkInfo.password)) {
            description += " " + this.getResources().getString(R.string.password) + ": " + linkInfo.password;
        }

        intent.putExtra(Intent.EXTRA_SUBJECT, linkInfo.fileEntity.name);
        intent.putExtra(Intent.EXTRA_TEXT, description);

        //启动分享发送的属性
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_ACTIVITY_NEW_TASK is set because the menu closes right after this call in
        // dispatchShare.
        startActivity(intent);
    }

    //分享到QQ好友
    private void shareToQq() {
        // The Tencent client is bound to the application context rather than the activity and
        // created once.
        if (tencentApi == null) {
            tencentApi = Tencent.createInstance(qqAppId,
                    AppContext.getInstance());
        }

        // QQ sends a picture whenever the entity is an image and there is no password; unlike the
        // WeChat and DingTalk routes this path has no size check.
        if (FileTypeUtils.isImage(linkInfo.fileEntity.path) && StringUtils.isEmpty(linkInfo.password)) {
            shareQqImage();
        } else {
            shareQqWebpage();
        }
    }

    private void shareQqImage() {
        ImageLoader.downloadFile(SharelinkMenuActivity.this, ImageUrls.getSizedFilePreviewUrl(linkInfo.fileEntity, 2), new ImageLoader.FileCallback() {
            @Override
            public void onFileLoaded(File file) {
                // A null file means the preview download gave nothing, and nothing is shared in
                // that case.
                if (file != null) {
                    Bundle params = new Bundle();
                    params.putString("imageLocalUrl", file.getAbsolutePath());
                    // appName is the app's display name with the QQ app id appended, as in the
                    // webpage route.
                    params.putString("appName", getString(R.string.app_name) + qqAppId);
                    // req_type differs between routes: 5 here with a local image path, 1 in the
                    // webpage route with title, summary, target URL and icon.
                    params.putInt("req_type", 5);
                    tencentApi.shareToQQ(SharelinkMenuActivity.this, params, null);
                }
            }
        });
    }

    /**
     * Webpage share: title is the file name, summary is the size or folder counts with an optional
     * password line first, and the icon is a local PNG from prepareThumbnailPath.
     */
    private void shareQqWebpage() {
        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", linkInfo.fileEntity.name);
        // For folders the whole bundle is completed inside the count callback, so shareToQQ runs
        // only after the counts arrive, with 0 and 0 on a failed call.
        if (linkInfo.fileEntity.isDir) {
            AsyncOperationEngine.execute(new FetchInfoByFileTask(linkInfo.fileEntity,
                    new FetchInfoByFileTask.InfoCallback() {
                        @Override
                        public void onResult(int statusCode, JSONObject response) {
                            int fileNum = 0;
                            int dirNum = 0;
                            if (statusCode == 200) {
                                fileNum = response.optInt("file_num", 0);
                                dirNum = response.optInt("dir_num", 0);
                            }
                            if (StringUtils.isEmpty(linkInfo.password)) {
                                params.putString("summary", getString(R.string.text_file_num_dir_num, fileNum, dirNum));
                            } else {
                                params.putString("summary",
                                        getResources().getString(R.string.password)
                                                + " : "
                                                + linkInfo.password
                                                + "\n"
                                                + getString(R.string.text_file_num_dir_num, fileNum, dirNum));
                            }

                            String imagePath = prepareThumbnailPath();
                            params.putString("targetUrl", linkInfo.url);
                            params.putString("imageUrl", imagePath);
                            params.putString("appName", getString(R.string.app_name) + qqAppId);

                            tencentApi.shareToQQ(SharelinkMenuActivity.this, params, null);
                        }
                    }));
        } else {
            if (StringUtils.isEmpty(linkInfo.password)) {
                params.putString("summary", getString(R.string.text_size, StorageUtil.formatSize(linkInfo.fileEntity.size)));
            } else {
                params.putString("summary", getResources().getString(R.string.password)
                        + " : " + linkInfo.password + "\n"
                        + getString(R.string.text_size, StorageUtil.formatSize(linkInfo.fileEntity.size)));
            }

            String imagePath = prepareThumbnailPath();
            params.putString("targetUrl", linkInfo.url);
            params.putString("imageUrl", imagePath);
            params.putString("appName", getString(R.string.app_name) + qqAppId);
            tencentApi.shareToQQ(SharelinkMenuActivity.this, params, null);
        }
    }

    /**
     * Returns a local PNG path for the entity's icon: the folder drawable for directories,
     * otherwise the drawable for the file's extension. The PNG is cached as fileicon/<resource
     * entry name>.png under the app directory and written only on first use.
     */
    private String prepareThumbnailPath() {
        int thumbnailId = R.drawable.img_folder;
        if (!linkInfo.fileEntity.isDir) {
            // The file name is prefixed with a slash so getFileType receives it in path form.
            thumbnailId = FileUtils.getIconByExtension(FileTypeUtils.getFileType("/".concat(StringUtils.getFileName(linkInfo.fileEntity.path))));
        }

        String iconName = getResources().getResourceEntryName(thumbnailId);
        File file = new File(StorageUtil.getAppDir(),
                "fileicon/" + iconName + ".png");
        // An existing cache file is reused as is; the drawable is decoded and compressed only when
        // the file is missing.
        if (!file.exists()) {
            try {
                File folder = new File(
                        StorageUtil.getAppDir(), "fileicon");

                if (!folder.exists()) {
                    // mkdir creates only the last directory level, so the app directory itself
                    // must already exist.
                    folder.mkdir();
                }
                file.createNewFile();
                // The cast expects the icon resource to be a bitmap drawable; PNG is lossless, so
                // the quality value 100 has no effect.
                BitmapDrawable drawable = (BitmapDrawable) getResources()
                        .getDrawable(thumbnailId);
                Bitmap bitmap = drawable.getBitmap();
                FileOutputStream fileOutputStream = new FileOutputStream(
                        file.getAbsoluteFile());
                bitmap.compress(Bitmap.CompressFormat.PNG, 100,
                        fileOutputStream);
                fileOutputStream.close();
            } catch (Exception e) {
                // Any exception is printed and the method still returns the path below.
                e.printStackTrace();
            }

        }

        return file.getAbsolutePath();
    }

    //分享到微信
    private void shareToWechat(){
        // The WeChat API is created on the application context and registered with the app id
        // once, before its first sendReq.
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(AppContext.getInstance(), wxAppId, true);
            wxApi.registerApp(wxAppId);
        }

        // Same rule as DingTalk: a picture only for a password-free image of at most 9 MiB,
        // otherwise a webpage card.
        if(FileTypeUtils.isImage(linkInfo.fileEntity.path) && StringUtils.isEmpty(linkInfo.password)
                && !isLargeFile()){
            shareWechatImage();
        }else{
            shareWechatWebpage();
        }

        StatReporter.reportLinkToApp("wx_share");
    }

    /**
     * 9*1024*1024 is 9,437,184 bytes; a file of exactly that size is not large, one byte more is.
     */
    private boolean isLargeFile(){
        return linkInfo.fileEntity.size > 9*1024*1024;
    }

    /**
     * Downloads the preview, sends it by local path, and builds an 80x80 scaled copy of it as the
     * message's thumbData.
     */
    private void shareWechatImage(){
        ImageLoader.downloadFile(SharelinkMenuActivity.this, ImageUrls.getSizedFilePreviewUrl(linkInfo.fileEntity, 2), new ImageLoader.FileCallback() {
            @Override
            public void onFileLoaded(File file) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

                WXImageObject imageObject = new WXImageObject();
                imageObject.setImagePath(file.getAbsolutePath());

                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = imageObject;

                Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 80, 80, true);
                bitmap.recycle();
                msg.thumbData = FileUtils.bitmapToBytes(thumb);

                final SendMessageToWX.Req req = new SendMessageToWX.Req();
                // Transaction tag is "img" followed by the millisecond clock, giving each image
                // request its own id.
                req.transaction = "img"+System.currentTimeMillis();
                req.message = msg;
                // WXSceneSession targets a chat conversation rather than the timeline or
                // favourites.
                req.scene = SendMessageToWX.Req.WXSceneSession;

                wxApi.sendReq(req);
            }
        });
    }

    /**
     * Builds a webpage card with the URL, a file-name title and a resource icon as thumbnail; the
     * description, as in the DingTalk and QQ cards, holds the size or folder counts with an
     * optional password line.
     */
    private void shareWechatWebpage(){
        final WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = linkInfo.url;

        final WXMediaMessage msg = new WXMediaMessage(webpageObject);
        msg.title = linkInfo.fileEntity.name;


        msg.thumbData = getThumbData();

        final SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf("");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;

        // Folders send only after the count callback sets the description; files set it and send
        // at once.
        if (linkInfo.fileEntity.isDir) {
            AsyncOperationEngine.execute(new FetchInfoByFileTask(linkInfo.fileEntity,
                    new FetchInfoByFileTask.InfoCallback() {
                        @Override
                        public void onResult(int statusCode, JSONObject response) {
                            int fileNum = 0;
                            int dirNum = 0;
                            if (statusCode == 200) {
                                fileNum = response.optInt("file_num", 0);
                                dirNum = response.optInt("dir_num", 0);
                            }
                            if (StringUtils.isEmpty(linkInfo.password)) {
                                msg.description = getString(R.string.text_file_num_dir_num, fileNum, dirNum);
                            } else {
                                msg.description = getResources().getString(R.string.password)
                                        + " : "
                                        + linkInfo.password
                                        + "\n"
                                        + getString(R.string.text_file_num_dir_num, fileNum, dirNum);
                            }

                            wxApi.sendReq(req);
                        }
                    }));

        } else {
            if (StringUtils.isEmpty(linkInfo.password)) {
                msg.description = getString(R.string.text_size, StorageUtil.formatSize(linkInfo.fileEntity.size));
            } else {
                msg.description = getResources().getString(R.string.password)
                        + " : "
                        + linkInfo.password
                        + "\n"
                        + getString(R.string.text_size, StorageUtil.formatSize(linkInfo.fileEntity.size));
            }
            wxApi.sendReq(req);
        }
    }

    /**
     * Picks a drawable for the entity and returns it as bytes for a WeChat thumbnail. Folders
     * choose among team, shared and plain folder icons by isTeam, isShared and sourceType; files
     * use the icon for their extension.
     */
    public byte[] getThumbData() {
        int imageViewResource = 0;
        if (linkInfo.fileEntity.isDir) {
            // isTeam and isShared are Boolean objects, so each is null-checked before unboxing; a
            // null isTeam falls through to the plain folder icons.
            Boolean availability = linkInfo.fileEntity.isTeam;
            Boolean externalState = linkInfo.fileEntity.isShared;
            int sourceType = linkInfo.fileEntity.sourceType;
            imageViewResource = R.drawable.img_shared;
            // Example: a team folder with sourceType 4 gets img_team_ronghe, with 1 gets
            // img_team_native, and with 0, 2, 3 or any other value gets img_team.
            if (availability != null && availability) {
                if (sourceType == 0) {
                    imageViewResource = R.drawable.img_team;
                } else if (sourceType == 1) {
                    imageViewResource = R.drawable.img_team_native;
                } else if (sourceType == 2) {
                    imageViewResource = R.drawable.img_team;
                } else if (sourceType == 3) {
                    imageViewResource = R.drawable.img_team;
                } else if (sourceType == 4) {
                    imageViewResource = R.drawable.img_team_ronghe;
                } else {
                    imageViewResource = R.drawable.img_team;
                }

            } else if (availability != null && externalState != null && externalState && !availability) {
                // Shared, non-team folders: sourceType 1 and 4 have their own icons, and a value
                // outside 0 to 4 keeps img_shared set before the branches.
                if (sourceType == 0) {
                    imageViewResource = R.drawable.img_shared;
                } else if (sourceType == 1) {
                    imageViewResource = R.drawable.img_shared_native;
                } else if (sourceType == 2) {
                    imageViewResource = R.drawable.img_shared;
                } else if (sourceType == 3) {
                    imageViewResource = R.drawable.img_shared;
                } else if (sourceType == 4) {
                    imageViewResource = R.drawable.img_share_ronghe;
                }
            } else {
                if (sourceType == 0) {
                    imageViewResource = R.drawable.img_folder;
                } else if (sourceType == 1) {
                    imageViewResource = R.drawable.img_folder_native;
                } else if (sourceType == 2) {
                    imageViewResource = R.drawable.img_folder;
                } else if (sourceType == 3) {
                    imageViewResource = R.drawable.img_folder;
                } else if (sourceType == 4) {
                    imageViewResource = R.drawable.img_floder_ronghe;
                } else {
                    imageViewResource = R.drawable.img_folder;
                }
            }
        } else {
            imageViewResource = FileUtils.getIconByExtension(FileTypeUtils.getFileType("/".concat(StringUtils.getFileName(linkInfo.fileEntity.path))));
        }
        byte[] imageBytes = null;
        // A zero resource id leaves thumbData null; otherwise FileUtils decodes the drawable and
        // turns it into bytes.
        if (imageViewResource != 0) {
            Bitmap thumbBitmap = FileUtils.decodeBitmapResource(this, imageViewResource);
            imageBytes = FileUtils.bitmapToBytes(thumbBitmap);
        }

        return imageBytes;
    }

    /**
     * 函数名称：prepareLinkInfo
     * 函数作用:设置创建链接的传递的值
     *
     */
    private void prepareLinkInfo(){
        // Fills linkInfo for a new link by type, then refreshes the views; a history link already
        // holds its values, so only smart links first fetch their statistics.
        if (newLink) {
            // The policy maximum shortens the default expiry only when it is positive and smaller;
            // e.g. with a default of 30 days, maxValid 7 gives today plus 7 days, while maxValid 0
            // or 60 keeps 30.
            if (maxValidDays > 0 && maxValidDays < settings.getLinkDefaultExpiration()) {
                expireDate = formatExpireDate((long) maxValidDays);
            }
            // Normal link: privilege from computePermissionCode, the generated password,
            // autoPassword on, linkMode 0, no control info; a positive download limit is copied,
            // otherwise downloadLimit keeps the ShareLinkInfo initial value.
            if(linkType == 1){//普通外链
                linkInfo.fileEntity = fileEntity;
                linkInfo.fileId = linkInfo.fileEntity.fileId;
                // Link name is the formatted current time followed by a localized suffix that
                // differs per link type.
                linkInfo.name = DateUtil.formatDateTime(System.currentTimeMillis()) + getResources().getString(R.string.link_name_end);
                linkInfo.privilege = computePermissionCode();
                linkInfo.password = linkName;
                linkInfo.expiration = expireDate;
                linkInfo.autoPassword = true;
                linkInfo.linkMode = 0;
                linkInfo.controlInfo = null;
                linkInfo.description = "";
                linkInfo.remindEnabled = false;
                if (maxDownloadTimes > 0) { // 下载限制次数
                    linkInfo.downloadLimit = maxDownloadTimes;
                }

                // Login is required when the account lacks real-name authentication or the policy
                // sets staffOnly; it is never set false here, so otherwise the ShareLinkInfo
                // initial value applies.
                if(!settings.isRealNameAuthentication() || staffOnly){
                    linkInfo.loginRequired = true;
                }
            }else if(linkType == 2){//安全外链
                // Security link: privilege "rp" or "r" from resolveSecurityLinkType, linkMode 1,
                // autoPassword off, and controlInfo carrying the reading and document controls as
                // JSON.
                linkInfo.fileEntity = fileEntity;
                linkInfo.fileId = linkInfo.fileEntity.fileId;
                linkInfo.name = DateUtil.formatDateTime(System.currentTimeMillis()) + getResources().getString(R.string.link_name_end_security);
                linkInfo.privilege = resolveSecurityLinkType();
                linkInfo.password = linkName;
                linkInfo.expiration = expireDate;
                if(!settings.isRealNameAuthentication() || staffOnly){
                    linkInfo.loginRequired = true;
                }

                if (maxDownloadTimes > 0) {
                    linkInfo.downloadLimit = maxDownloadTimes;
                }
                linkInfo.linkMode = 1;
                linkInfo.autoPassword = false;

                //构建控制信息
                JSONObject controlJson = new JSONObject();
                try {
                    // Policy values map to server fields: non-positive reading limits become -1, a
                    // non-empty watermark text sets water_mark 1, and printable is the inverse of
                    // forbiddenPrinting. Example: maxReadingNum 5, no watermark, printing
                    // forbidden gives reading_num 5, reading_time -1, water_mark 0, only_read 0,
                    // printable 0, auto_delete 0.
                    if (maxReadingNum > 0) {
                        controlJson.put("reading_num", maxReadingNum);
                    } else {
                        controlJson.put("reading_num", -1);
                    }
                    if (maxReadingTime > 0) {
                        controlJson.put("reading_time", maxReadingTime);
                    } else {
                        controlJson.put("reading_time", -1);
                    }
                    if(!StringUtils.isEmpty(waterMarkText)){
                        controlJson.put("water_mark", 1);
                        controlJson.put("water_mark_txt", waterMarkText);
                    }else{
                        controlJson.put("water_mark", 0);
                        controlJson.put("water_mark_txt", "");
                    }
                    if(onlyRead){
                        controlJson.put("only_read", 1);
                    }else{
                        controlJson.put("only_read", 0);
                    }
                    if(forbiddenPrinting){
                        controlJson.put("printable", 0);
                    }else{
                        controlJson.put("printable", 1);
                    }
                    if(autoDelete){
                        controlJson.put("auto_delete", 1);
                    }else{
                        controlJson.put("auto_delete", 0);
                    }
                    linkInfo.controlInfo = controlJson;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }else if(linkType == 3){
                //智能外链
                if(DateUtil.daysUntil(expireDate) > 90){
                    // Smart links expire at most 90 days out; e.g. a default date 180 days ahead
                    // is replaced by today plus 90.
                    expireDate = formatExpireDate((long) 90);
                }
                // Smart link: privilege from getSmartSharePermission, the generated password and
                // passwordMode 1; no download or reading limits are set here.
                linkInfo.fileEntity = fileEntity;
                linkInfo.fileId = linkInfo.fileEntity.fileId;
                linkInfo.name = DateUtil.formatDateTime(System.currentTimeMillis()) + getResources().getString(R.string.text_title_end_smartshare);
                linkInfo.privilege = getSmartSharePermission();
                linkInfo.password = linkName;
                linkInfo.expiration = expireDate;
                linkInfo.passwordMode = 1;
            }
            // Views refresh only after linkInfo is filled, since the detail text reads its
            // privilege, password and expiration.
            refreshLinkDetailViews();
        }else{
            // History smart links show statistics, so their view refresh waits for
            // loadDownloadStats.
            if(linkType == 3) {
                loadDownloadStats();
            }else{
                refreshLinkDetailViews();
            }
        }
    }

    /**
     * Fetches visit statistics for a history smart link by its linkCode and writes them into the
     * statistics row, then refreshes the rest of the view whether or not the call succeeded.
     */
    private void loadDownloadStats(){
        FetchInfoByNameTask request = new FetchInfoByNameTask(linkInfo.linkCode,
                new FetchInfoByNameTask.InfoCallback() {
                    @Override
                    public void onResult(int statusCode, JSONObject response) {
                        dismissProgress();
                        if (statusCode == 200) {
                            int downloadNum = response.optInt("downloadNum");
                            int visitNum = response.optInt("visitNum");
                            int visitPeopleNum = response.optInt("visitPeopleNum");
                            long readingTime = response.optLong("visitTime");

                            // Counts above 99 collapse to "99+"; e.g. 150 shows "99+" and 42 shows
                            // "42".
                            if (downloadNum > 99) {
                                downloadNumText.setText("99+");
                            } else {
                                downloadNumText.setText(downloadNum + "");
                            }

                            if (visitNum > 99) {
                                readNumText.setText("99+");
                            } else {
                                readNumText.setText(visitNum + "");
                            }

                            if (visitPeopleNum > 99) {
                                accessNumText.setText("99+");
                            } else {
                                accessNumText.setText(visitPeopleNum + "");
                            }

                            // visitTime is read as a long and shown through
                            // DateUtil.formatDuration.
                            readTimeNumText.setText(DateUtil.formatDuration(readingTime));
                        }

                        refreshLinkDetailViews();
                    }
                });
        showProgress();
        AsyncOperationEngine.execute(request);
    }

    /**
     * Security links offer download only, optionally with preview: "rp" when the entity's
     * permission allows preview and the policy does not forbid it, else "r". It also sets the
     * previewable field.
     */
    private String resolveSecurityLinkType() {
        if (BitFlags.canPreview(fileEntity.permission)) {
            previewable = true;
            if (forbiddenPreview) {
                previewable = false;
            }
        }
        return previewable ? "rp" : "r";
    }

    /**
     * @return void    返回类型
     * 函数名称：refreshLinkDetailViews
     * 函数作用:刷新分享的内容和分享item
     */
    private void refreshLinkDetailViews() {
        // The statistics row is shown only for history smart links, the case in which
        // loadDownloadStats filled it.
        if (!newLink && linkType == 3) {
            statisticsLayout.setVisibility(View.VISIBLE);
        }

        String linkState = "";
        // Normal link summary: login scope, a slash, the allow label, then the granted actions.
        // Example: privilege "rwp" builds "/comment/upload/download", the leading slash is cut,
        // and the result is scope + "/" + allow + "comment/upload/download".
        if (linkType == 1) {//普通外链
            if (linkInfo.loginRequired) {//仅限企业内部
                linkState += getString(R.string.link_login_box_available);
            } else {
                linkState += getString(R.string.text_isStaffOnly_all_use);
            }
            //加载权限
            if (!StringUtils.isEmpty(linkInfo.privilege)) {
                linkState += "/" + getString(R.string.text_allow);
                String permission = "";
                if (linkInfo.privilege.contains("p")) {
                    permission += "/" + getString(R.string.file_comment);
                }
                if (linkInfo.privilege.contains("w")) {
                    permission += "/" + getString(R.string.disk_upload);
                }
                if (linkInfo.privilege.contains("r")) {
                    permission += "/" + getString(R.string.download);
                }

                linkState += permission.substring(1);

            }
        } else if (linkType == 3) {//智能外链
            // Smart link summary: staffOnly shows the login scope, otherwise receiverSetting 0, 1
            // or 2 picks the receiver label; then download allowed or not, by whether privilege
            // contains "r".
            int receiverControl = 0;
            if (linkInfo.receiverSetting == 0) {
                receiverControl = R.string.text_receiver_setting_none;
            } else if (linkInfo.receiverSetting == 1) {
                receiverControl = R.string.text_receiver_setting_need_email_phone;
            } else if (linkInfo.receiverSetting == 2) {
                receiverControl = R.string.text_receiver_setting_need_captcha;
            }
            if (staffOnly) {
                linkState += getString(R.string.link_login_box_available);
            } else {
                linkState += getString(receiverControl);
            }
            //加载权限
            if (linkInfo.privilege.contains("r")) {
                linkState += "/" + getString(R.string.link_privilege_allow_download);
            } else {
                linkState += "/" + getString(R.string.text_not_allow_download);
            }

        } else if (linkType == 2) { //安全外链
            // Security link summary: scope, an allow-comment part for "p", a download-count part
            // for "r", and always the native control label last.
            if (linkInfo.loginRequired) {//仅限企业内部
                linkState += getString(R.string.link_login_box_available);
            } else {
                linkState += getString(R.string.text_isStaffOnly_all_use);
            }
            //加载权限
            if (!StringUtils.isEmpty(linkInfo.privilege)) {
                String permission = "";
                if (linkInfo.privilege.contains("p")) {
                    permission += "/" + getString(R.string.text_allow)
                            + getString(R.string.file_comment);
                }
                if (linkInfo.privilege.contains("r")) {
                    permission += "/";
                    // The link's own downloadLimit wins unless it is -1; then a positive policy
                    // maximum is shown, else unlimited. E.g. downloadLimit -1 with
                    // maxDownloadTimes 10 shows the 10-times text.
                    if (linkInfo.downloadLimit != -1) {
                        permission += getString(R.string.text_downloadtimes_times, linkInfo.downloadLimit);
                    } else {
                        if (maxDownloadTimes > 0) {
                            permission += getString(R.string.text_downloadtimes_times, maxDownloadTimes);
                        } else {
                            permission += getString(R.string.text_downloadtimes_unlimited);
                        }
                    }
                }
                linkState += permission;
            }
            linkState += "/" + getString(R.string.text_security_link_native_control);
        }

        linkDetailText.setText(linkState);

        //设置过期时间
        if (!TextUtils.isEmpty(linkInfo.expiration)) {
            // An empty expiration string is shown as never expiring.
            expirationText.setText(DateUtil.formatExpiration(linkInfo.expiration, this));
        } else {
            expirationText.setText(getString(R.string.share_link_menu_expiration,
                    getString(R.string.for_ever)));
        }

        //设置密码
        if (!TextUtils.isEmpty(linkInfo.password)) {
            passwordText.setText(getString(R.string.share_link_menu_password, linkInfo.password));
        } else {
            passwordText.setText(R.string.share_link_menu_password_no);
        }

        //设置分享item
        List<ShareAppInfo> appInfos = loadShareAppList();
        // The grid is built from installed text/plain share targets: first keep activities whose
        // name matches a known app, then add items in a fixed order, WeChat, QQ, WorkWechat,
        // DingTalk, copy link and email, one per matching activity. Copy link is always added, so
        // the grid always has at least one cell.
        List<ShareAppInfo> shareAppInfos = new ArrayList<ShareAppInfo>();
        for (ShareAppInfo shareAppInfo : appInfos) {
            if (isWechatApp(shareAppInfo.getActivityName())) {
                shareAppInfos.add(shareAppInfo);
            }
            if (isQqApp(shareAppInfo.getActivityName())) {
                shareAppInfos.add(shareAppInfo);
            }
            if (isWorkWechatApp(shareAppInfo.getActivityName())) {
                shareAppInfos.add(shareAppInfo);
            }
            if (isDingApp(shareAppInfo.getActivityName())) {
                shareAppInfos.add(shareAppInfo);
            }
            // The last mail activity seen becomes this.shareAppInfo for the email route, while
            // each match still gets its own grid item.
            if (isEmailApp(shareAppInfo.getActivityName())) {
                this.shareAppInfo = shareAppInfo;
                shareAppInfos.add(shareAppInfo);
            }
        }
        //微信
        for (ShareAppInfo shareAppInfo : shareAppInfos) {
            if (isWechatApp(shareAppInfo.getActivityName())) {
                ShareItem shareItem = new ShareItem();
                shareItem.iconRes = R.drawable.icon_share_wechat;
                shareItem.labelRes = R.string.link_wechat;
                // WeChat and QQ items use the codes 2 and 3, the cases dispatchShare routes to
                // shareToWechat and shareToQq.
                shareItem.shareType = 2;
                shareItems.add(shareItem);
            }
        }
        //qq
        for (ShareAppInfo shareAppInfo : shareAppInfos) {
            if (isQqApp(shareAppInfo.getActivityName())) {
                ShareItem shareItem = new ShareItem();
                shareItem.iconRes = R.drawable.icon_share_qq;
                shareItem.labelRes = R.string.link_qq;
                shareItem.shareType = 3;
                shareItems.add(shareItem);
            }
        }
        //workwechat
        for (ShareAppInfo shareAppInfo : shareAppInfos) {
            if (isWorkWechatApp(shareAppInfo.getActivityName())) {
                ShareItem shareItem = new ShareItem();
                shareItem.iconRes = R.drawable.icon_share_wwechat;
                shareItem.labelRes = R.string.link_work_wechat;
                shareItem.shareType = typeWorkWechat;
                shareItems.add(shareItem);
            }
        }
        //ding
        for (ShareAppInfo shareAppInfo : shareAppInfos) {
            if (isDingApp(shareAppInfo.getActivityName())) {
                ShareItem shareItem = new ShareItem();
                shareItem.iconRes = R.drawable.icon_share_ding;
                shareItem.labelRes = R.string.link_ding_ding;
                shareItem.shareType = typeDing;
                shareItems.add(shareItem);
            }
        }
        //复制链接
        ShareItem copyItem = new ShareItem();
        copyItem.iconRes = R.drawable.icon_share_copy_link;
        copyItem.labelRes = R.string.link_copy_link;
        copyItem.shareType = typeCopyLink;
        shareItems.add(copyItem);
        //邮件
        for (ShareAppInfo shareAppInfo : shareAppInfos) {
            if (isEmailApp(shareAppInfo.getActivityName())) {
                ShareItem shareItem = new ShareItem();
                shareItem.iconRes = R.drawable.icon_share_email;
                shareItem.labelRes = R.string.link_email;
                shareItem.shareType = typeEmail;
                shareItems.add(shareItem);
            }
        }
        // Four vertical columns; the adapter is given the shareItems field itself, so it shows
        // every item appended to it.
        shareAdapter = new ShareAdapter(shareItems);
        shareWayList.setLayoutManager(new GridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false));
        shareWayList.setAdapter(shareAdapter);


        // History links show an approval badge: 0 in use, 1 waiting with the link-info row
        // disabled so the editor cannot open, 4 passed, 2 refused. An expired link overrides the
        // badge with the expired label; other state values leave the badge text unset here.
        if (!newLink) {  //历史链接 审核功能
            linkStateText.setVisibility(View.VISIBLE);
            if (linkInfo.approvalState == 0) {
                linkStateText.setText(R.string.link_state_using);
                linkStateText.setTextColor(getResources().getColor(R.color.link_approval_state_pass));
                linkStateText.setBackgroundResource(R.drawable.bg_link_state_pass);
                styleLinkInfo(linkInfoText, true);
            } else if (linkInfo.approvalState == 1) {
                linkStateText.setText(R.string.link_state_wait_approval);
                linkStateText.setTextColor(getResources().getColor(R.color.link_approval_state_wait));
                linkStateText.setBackgroundResource(R.drawable.bg_link_state_wait);
                styleLinkInfo(linkInfoText, false);
            } else if (linkInfo.approvalState == 4) {
                linkStateText.setText(R.string.link_state_passed);
                linkStateText.setTextColor(getResources().getColor(R.color.link_approval_state_pass));
                linkStateText.setBackgroundResource(R.drawable.bg_link_state_pass);
                styleLinkInfo(linkInfoText, true);
            } else if (linkInfo.approvalState == 2) {
                linkStateText.setText(R.string.link_state_refuse);
                linkStateText.setTextColor(getResources().getColor(R.color.link_approval_state_refuse));
                linkStateText.setBackgroundResource(R.drawable.bg_link_state_refuse);
                styleLinkInfo(linkInfoText, true);
            }
            if (linkInfo.expired) {
                linkStateText.setText(R.string.link_state_expire);
                linkStateText.setTextColor(getResources().getColor(R.color.link_approval_state_refuse));
                linkStateText.setBackgroundResource(R.drawable.bg_link_state_refuse);
                styleLinkInfo(linkInfoText, true);
            }
        } else {
            linkStateText.setVisibility(View.GONE);
        }

        // A staffOnly policy replaces the banner text and shows it, even when the real-name
        // warning was set in initViews.
        if (staffOnly) {
            warningText.setText(R.string.text_link_control_staffonly);
            warningLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Enables or disables the link-info row and its text together, switching the text colour and
     * showing the arrow only when enabled. setCompoundDrawables uses the drawable's bounds as set,
     * so they are sized to its minimum dimensions first.
     */
    private void styleLinkInfo(TextView linkInfoText, boolean enabled) {
        linkInfoLayout.setEnabled(enabled);
        linkInfoText.setEnabled(enabled);

        if (enabled) {
            linkInfoText.setTextColor(getResources().getColor(R.color.link_info_enable));

            Drawable drawable = AppContext.getInstance().getResources().getDrawable(R.drawable.setting_arrow);

            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());

            linkInfoText.setCompoundDrawables(null, null, drawable, null);
        } else {
            linkInfoText.setTextColor(getResources().getColor(R.color.link_info_disable));
            linkInfoText.setCompoundDrawables(null, null, null, null);
        }
    }

    /**
     * 函数名称：loadShareAppList
     *
     * @return List<ShareAppInfo> 返回分享的应用列表
     * 函数作用:加载能够分享的应用集合
     */
    private List<ShareAppInfo> loadShareAppList() {
        // Wraps each resolved share activity in a ShareAppInfo with package, activity name, label
        // and icon; returns null if the query gave null.
        List<ShareAppInfo> shareAppInfos = new ArrayList<ShareAppInfo>();
        PackageManager pManager = getPackageManager();

        List<ResolveInfo> activityList = getShareApps(SharelinkMenuActivity.this);
        if (activityList == null) {
            return null;
        }


        for (ResolveInfo app : activityList) {
            ShareAppInfo shareApp = new ShareAppInfo();
            shareApp.setPackageName(app.activityInfo.packageName);
            shareApp.setActivityName(app.activityInfo.name);
            shareApp.setLabel(app.loadLabel(pManager).toString());
            shareApp.setIcon(app.loadIcon(pManager));
            shareAppInfos.add(shareApp);
        }
        return shareAppInfos;

    }

    /**
     * 函数名称：getShareApps
     *
     * @param context 上下文
     * @return List<ResolveInfo> 可分享的组件信息
     * 函数作用:根据包管理器获取所有具备分享功能的应用列表
     */
    public List<ResolveInfo> getShareApps(Context context) {
        // Asks the package manager for every activity accepting ACTION_SEND of text/plain in the
        // default category; the empty list made here is replaced by the query result.
        List<ResolveInfo> mApps = new ArrayList<ResolveInfo>();

        Intent intent = new Intent(Intent.ACTION_SEND, null);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("text/plain");// 纯文本
        PackageManager pManager = context.getPackageManager();

        mApps = pManager.queryIntentActivities(intent, 0);

        return mApps;
    }

    /**
     * 是否邮件应用
     *
     * @param name
     * @return
     */
    private boolean isEmailApp(String name) {
        // A plain substring test on the activity class name, so any activity whose name contains
        // "mail" counts as an email app.
        if (name.contains(mailKeyword)) {
            return true;
        }
        return false;
    }

    /**
     * 是否微信应用
     *
     * @param name
     * @return
     */
    private boolean isWechatApp(String name) {
        // This and the next three checks match the known share activity class names from the
        // fields as substrings of the resolved activity name.
        if (name.contains(wechatShareActivity)) {
            return true;
        }
        return false;
    }

    /**
     * 是否QQ应用
     *
     * @param name
     * @return
     */
    private boolean isQqApp(String name) {
        if (name.contains(qqShareActivity)) {
            return true;
        }
        return false;
    }

    private boolean isWorkWechatApp(String name){
        if(name.contains(weworkShareActivity)){
            return true;
        }
        return false;
    }

    private boolean isDingApp(String name){
        if(name.contains(dingShareActivity)){
            return true;
        }
        return false;
    }

    /**
     * Builds the normal-link privilege from the entity's permission bits minus the policy's
     * forbidden actions; upload counts only for folders. Letters are r for download, w for upload
     * and p for preview, in a fixed order. Example: a folder allowing all three with
     * forbiddenDownload set gives writable and previewable only, so "wp"; a file allowing nothing
     * gets an empty code.
     */
    private String computePermissionCode() {
        if (BitFlags.canUpload(fileEntity.permission) && fileEntity.isDir) {
            writable = true;
            if (forbiddenUpload) {
                writable = false;
            }
        }
        if (BitFlags.canPreview(fileEntity.permission)) {
            previewable = true;
            if (forbiddenPreview) {
                previewable = false;
            }
        }
        if (BitFlags.canDownload(fileEntity.permission)) {
            readable = true;
            if (forbiddenDownload) {
                readable = false;
            }
        }
        String code = "";
        if (previewable && writable && readable) {
            code = "rwp";
        } else if (writable && readable) {
            code = "rw";
        } else if (previewable && writable) {
            code = "wp";
        } else if (previewable && readable) {
            code = "rp";
        } else if (readable) {
            code = "r";
        } else if (writable) {
            code = "w";
        } else if (previewable) {
            code = "p";
        }

        return code;
    }

    /**
     * Settles the policy before prepareLinkInfo: history links go straight through, entities whose
     * pathType is not "ent" use the default expiry as their maximum, and "ent" entities fetch the
     * policy for the link type first with a progress dialog until the response.
     */
    private void loadLinkSettings() {
        if (!newLink) {
            prepareLinkInfo();
            return;
        }

        if (!fileEntity.pathType.equals("ent")) {
            maxValidDays = settings.getLinkDefaultExpiration(); //最长有效期
            prepareLinkInfo();
        } else {
            // Server link type: 0 for normal, 1 for security; smart links and any other value send
            // 0.
            int linkTypeClient = 0; //默认是普通外链
            if (linkType == 1) {
                linkTypeClient = 0;
            } else if (linkType == 2) {
                linkTypeClient = 1;
            }

            JsonRequest jsonRequest = new JsonRequest(linkTypeClient, fileEntity.fileId, new JsonRequest.DetailCallback() {
                @Override
                public void onResponse(int statusCode, JSONObject jsonReponse) {
                    dismissProgress();
                    if (statusCode == 200) {
                        jsonReponse = jsonReponse.optJSONObject("content");
                        // detail is a JSON string inside content; the literal "{}" means no
                        // policy, so prepareLinkInfo runs with the defaults.
                        String detailJson = (String) jsonReponse.opt("detail");
                        if (detailJson.equals("{}")) {
                            prepareLinkInfo();
                        } else {
                            try {
                                JSONObject json = new JSONObject(detailJson);
                                // Missing keys fall back to 0 for maxValid, which prepareLinkInfo
                                // treats as no clamp, -1 for the count and reading limits, and
                                // false for the switches.
                                maxValidDays = json.optInt("maxValid");
                                needPassword = json.optBoolean("needPassword");
                                maxDownloadTimes = json.optInt("maxDownloadTimes", -1);
                                forbiddenPreview = json.optBoolean("forbiddenPreview");
                                forbiddenUpload = json.optBoolean("forbiddenUpload");
                                forbiddenDownload = json.optBoolean("forbiddenDownload");
                                staffOnly = json.optBoolean("staffOnly");
                                maxReadingNum = json.optInt("maxReadingNum", -1);
                                maxReadingTime = json.optInt("maxReadingTime", -1);
                                waterMarkText = json.optString("waterMarkText");
                                onlyRead = json.optBoolean("onlyRead");
                                forbiddenPrinting = json.optBoolean("forbiddenPrinting");
                                autoDelete = json.optBoolean("autoDelete");

                                prepareLinkInfo();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    } else {
                        // On failure the server's message, when present, is shown as a toast and
                        // the menu closes.
                        if (jsonReponse != null) {
                            String message = jsonReponse.optString("message");
                            if (!StringUtils.isEmpty(message)) {
                                AppContext.getInstance().showToastShort(message);
                            }
                        }

                        SharelinkMenuActivity.this.onBackPressed();
                    }

                }
            });
            this.showProgress();

            AsyncOperationEngine.execute(jsonRequest);
        }
    }

    /**
     * Adds the given number of days in milliseconds to now; days is a long, so the product is
     * computed in long, e.g. 90 days is 7,776,000,000 ms.
     */
    private String formatExpireDate(long days) {
        return DateUtil.formatDate(System.currentTimeMillis() + days * 24 * 60 * 60 * 1000);
    }

    /**
     * One grid cell: icon and label resource ids and the share-type code passed to
     * requestLinkAndShare.
     */
    class ShareItem{
        public int iconRes;
        public int labelRes;
        public int shareType;
    }

    /**
     * Grid adapter over the share items with a single view type; each cell is a label with its
     * icon on top.
     */
    class ShareAdapter extends RecyclerView.Adapter{

        private List<ShareItem> items;

        public ShareAdapter(List<ShareItem> items){
            this.items = items;
        }

        @Override
        public int getItemCount(){
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i){
            return createItemHolder(viewGroup, i);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh, int pos){
            bindItem((ShareItemHolder)vh, pos);
        }

        public ShareItemHolder createItemHolder(ViewGroup parent, int viewType){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_share_the_way_item, parent, false);
            final ShareItemHolder holder = new ShareItemHolder(view);
            // The position is looked up at click time with getAdapterPosition, so the listener set
            // once per holder follows rebinding.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v){
                    int pos = holder.getAdapterPosition();
                    ShareItem item = items.get(pos);

                    requestLinkAndShare(item.shareType);
                }
            });

            return holder;
        }

        /**
         * Sets the label and top icon; for history links the label is disabled when the link was
         * refused (2) or has expired, and enabled for states 0, 1 and 4.
         */
        public void bindItem(ShareItemHolder holder, int pos){
            ShareItem item = items.get(pos);

            holder.labelView.setText(item.labelRes);
            Drawable drawable = AppContext.getInstance().getResources().getDrawable(item.iconRes);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());

            holder.labelView.setCompoundDrawables(null, drawable, null, null);

            //历史外链
            if (!newLink) {
                if (linkInfo.approvalState == 0) {
                    holder.labelView.setEnabled(true);
                } else if (linkInfo.approvalState == 1) {
                    holder.labelView.setEnabled(true);
                } else if (linkInfo.approvalState == 4) {
                    holder.labelView.setEnabled(true);
                } else if (linkInfo.approvalState == 2) {
                    holder.labelView.setEnabled(false);
                }
                if (linkInfo.expired) {
                    holder.labelView.setEnabled(false);
                }
            }
        }

        class ShareItemHolder extends RecyclerView.ViewHolder{

            TextView labelView;

            public ShareItemHolder(View itemView){
                super(itemView);

                labelView = (TextView)itemView.findViewById(R.id.tv_share_the_way);
            }
        }
    }

    /**
     * Receives the CreateLinkRequest result for a new link and runs the share route chosen before
     * the request.
     */
    class ShareCallback implements ApiCallback {

        private int requestType;

        public void setRequestType(int requestType) {
            this.requestType = requestType;
        }

        @Override
        public void onResponse(int statusCode, JSONObject jsonResponse) {
            dismissProgress();
            if (statusCode == 200) {
                // The created link replaces the local draft with the values the server returned
                // and gets back the entity the menu was opened with, so the share routes can read
                // its name, path, size and folder flag.
                ShareLinkInfo linkInfo = ShareLinkInfo.fromJson(jsonResponse);
                linkInfo.fileEntity = fileEntity;
                SharelinkMenuActivity.this.linkInfo = linkInfo;

                dispatchShare(requestType);
            } else {
                // On failure only a toast with the server's message is shown; the menu stays open
                // and the draft link is kept.
                if (jsonResponse != null) {
                    String message = jsonResponse.optString("message");
                    if (!StringUtils.isEmpty(message)) {
                        AppContext.getInstance().showToastShort(message);
                    }
                }
            }
        }

    }

    /**
     * Runs the share route for a type code and then closes the menu; asynchronous routes such as
     * image downloads and folder counts may complete after the close. Unknown codes only close the
     * menu.
     */
    private void dispatchShare(int requestType){
        switch(requestType){
            case typeEmail:{
                sendShareUrl(shareAppInfo);
                onBackPressed();
                break;
            }
            case typeCopyLink:{
                copyLinkToClipboard();
                onBackPressed();
                break;
            }
            case typeWorkWechat: {
                shareToWorkWechat();
                onBackPressed();
                break;
            }
            case typeDing: {
                shareToDing();
                onBackPressed();
                break;
            }
            case 3: {
                shareToQq();
                onBackPressed();
                break;
            }
            case 2: {
                shareToWechat();
                onBackPressed();
                break;
            }
            default:{
                onBackPressed();
            }
        }
    }

    /**
     * Smart links always get the preview-only privilege "p".
     */
    private String getSmartSharePermission(){
        String code = "";

        code += "p";

        return code;
    }
}
