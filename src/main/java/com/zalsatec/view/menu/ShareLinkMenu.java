/*
 * Implements a slide-up menu that shows one share link's state, password and expiry, and sends
 * that link out by WeChat, QQ, email, clipboard, a new link or the link history. setShareLinkInfo
 * must be called first, because every action reads shareLinkInfo. It fills the labels, finds
 * installed share targets and enables or disables buttons by approval state. A button tap only
 * records pendingAction and starts the hide animation; the animation's end listener hides the
 * views, notifies shareLinkListener and runs the recorded action. The WeChat and QQ SDK clients
 * are created on first use and kept in fields for later shares.
 */
package com.zalsatec.view.menu;

import android.app.Activity;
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
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.controller.file.ShareLinkController;
import com.zalsatec.model.listener2.LinkActionListener;
import com.zalsatec.model.ShareAppInfo;
import com.zalsatec.model.link.LinkInfo;
import com.zalsatec.util.helper.StringUtils;
import com.zalsatec.util.StatReporter;
import com.zalsatec.util.StorageUtil;
import com.zalsatec.util.FileUtils;
import com.zalsatec.util.FileTypeUtils;
import com.zalsatec.util.DateUtil;
import com.zalsatec.util.image.ImageUrls;
import com.zalsatec.util.image.ImageLoader;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.network.request.FetchInfoByFileTask;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ShareLinkMenu extends RelativeLayout {
  /**
   * Host Activity, taken by casting the construction Context; used for strings, starting intents
   * and as the QQ share caller.
   */
  Activity activity;

  /**
   * Matched as a substring of each resolved share activity's class name, so any class name
   * containing "mail" counts as an email target.
   */
  private static String EMAIL_KEYWORD = "mail";
  /**
   * Matched against resolved activity class names only to decide whether the WeChat button is
   * shown; the share itself goes through the WeChat SDK in shareToWechat.
   */
  private static String WECHAT_SHARE_ACTIVITY = "com.tencent.mm.ui.tools.ShareImgUI";
  private static String QQ_SHARE_ACTIVITY = "com.tencent.mobileqq.activity.JumpActivity";
  /**
   * Passed to Tencent.createInstance and also appended to the app name in every QQ "appName"
   * parameter.
   */
  private static String QQ_APP_ID = "YOUR_QQ_APP_ID";
  /**
   * Used both to create the IWXAPI and to register the app with it.
   */
  private static String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

  private View shadowView;
  private LinearLayout pulldownMenu;
  private TextView passwordText, linkStateText, linkInfoText;
  private TextView emailText, wechatText, qqText;
  private LinearLayout historyLinkLayout;
  private View historyTopLine;
  private TextView expirationText;
  private LinearLayout linkInfoLayout;
  private TextView copyLinkText;
  private TextView newLinkText;
  private TextView historyLinkText;
  private TextView cancelText;
  private TranslateAnimation hideAnimation;
  private TranslateAnimation showAnimation;
  /**
   * Created on the first WeChat share and reused afterwards.
   */
  private IWXAPI wxApi;
  /**
   * Created on the first QQ share and reused afterwards.
   */
  private Tencent qqApi;

  /**
   * Called when the menu starts and finishes showing and for link-info and history requests, so it
   * must be set before toggleMenu or any hide animation runs.
   */
  public LinkActionListener shareLinkListener;
  private ShareAppInfo emailShareApp, wechatShareApp, qqShareApp;
  /**
   * Creates a fresh common link for the shown file when the new-link action runs.
   */
  private ShareLinkController fileShareLinkHelper;

  /**
   * Link currently shown; set by setShareLinkInfo and read by every share, copy and label method.
   */
  private LinkInfo shareLinkInfo;
  /**
   * Action chosen by the last tap, held until the hide animation ends; it is reset to 0 after each
   * hide, so a hide started without setting it runs nothing.
   */
  private int pendingAction = 0;

  /**
   * Codes stored in pendingAction; onAnimationEnd runs work for codes 1 to 7, and ACTION_CANCEL
   * only closes the menu.
   */
  private final int ACTION_LINK_INFO = 0x01, ACTION_WECHAT = 0x02, ACTION_QQ = 0x03,
                    ACTION_EMAIL = 0x04, ACTION_COPY_LINK = 0x05, ACTION_NEW_LINK = 0x06,
  ACTION_HISTORY_LINK= 0x07, ACTION_CANCEL = 0x08, ACTION_RESERVED_NINE = 0x09,
                    ACTION_RESERVED_TEN = 10;

  /**
   * Every constructor ends in initView, so the Context given must be an Activity.
   */
  public ShareLinkMenu(Context ctx) {
    super(ctx);
    this.initView(ctx);
  }

  public ShareLinkMenu(Context ctx, AttributeSet attrs) {
    super(ctx, attrs);
    this.initView(ctx);
  }

  public ShareLinkMenu(Context ctx, AttributeSet attrs, int defStyleAttr) {
    super(ctx, attrs, defStyleAttr);
    this.initView(ctx);
  }

  private void initView(Context context) {
    // Throws ClassCastException when the view is built with a non-Activity context.
    this.activity = (Activity)context;
    // Inflates with this view as parent, so the layout's children attach here and the findViewById
    // calls below can find them.
    View.inflate(context, R.layout.layout_share_link_menu, this);
    this.shadowView = this.findViewById(R.id.view_shadow);
    this.pulldownMenu = (LinearLayout) this.findViewById(R.id.share_link_pulldown_menu);
    this.linkStateText = (TextView)this.findViewById(R.id.tv_link_state);

    this.linkInfoLayout = (LinearLayout)this.findViewById(R.id.ll_linkInfo);
    this.linkInfoText = (TextView)this.findViewById(R.id.tv_link_info);
    this.passwordText = (TextView)this.findViewById(R.id.tv_password);
    this.expirationText = (TextView)this.findViewById(R.id.tv_expiration);
    this.wechatText = (TextView)this.findViewById(R.id.tv_wechat);
    this.qqText = (TextView)this.findViewById(R.id.tv_qq);
    this.emailText= (TextView)this.findViewById(R.id.tv_email);
    this.copyLinkText = (TextView)this.findViewById(R.id.tv_copy_link);
    this.newLinkText = (TextView)this.findViewById(R.id.tv_new_link);
    this.historyLinkText = (TextView)this.findViewById(R.id.tv_history_link);
    this.cancelText = (TextView)this.findViewById(R.id.tv_menu_cancel);
    this.historyTopLine = (View)this.findViewById(R.id.view_line_top_new_history_link);
    this.historyLinkLayout= (LinearLayout)this.findViewById(R.id.ll_new_history_link);
    this.initAnimations();
    this.initClickListeners();
  }

  /**
   * Removes the new/history link row and its separator line; GONE frees their space, and
   * setShareLinkInfo never makes them visible again.
   */
  public void hideHistoryLinkViews() {
    this.historyTopLine.setVisibility(GONE);
    this.historyLinkLayout.setVisibility(GONE);
  }

  /**
   * setShareLinkInfo re-enables the link-info row for approval states 0, 2 and 4 and for expired
   * links, so this must be called after it to take effect.
   */
  public void disableLinkInfoText() {
    this.setLinkInfoEnabled(this.linkInfoText, false);
  }

  private void initAnimations() {
    // Moves the menu from its place down by 1.0 of its own height, so it slides out below within
    // 200 ms; fillAfter keeps the end position until the views go GONE.
    this.hideAnimation = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F,
            Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F);
    this.hideAnimation.setDuration(200L);
    this.hideAnimation.setFillAfter(true);
    // Starts one full menu height below and slides into place.
    this.showAnimation = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F,
            Animation.RELATIVE_TO_SELF, 1.0F, Animation.RELATIVE_TO_SELF, 0.0F);
    this.showAnimation.setDuration(200L);
    this.showAnimation.setFillAfter(true);
    this.hideAnimation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        // Views are set GONE before the action runs, so isMenuVisible already returns false inside
        // any action or listener call.
        pulldownMenu.setVisibility(GONE);
        shadowView.setVisibility(GONE);
        ShareLinkMenu.this.setVisibility(GONE);
        // Pairs with startBottomButtonToDisplay in toggleMenu; it fires on every hide, including
        // shadow taps and cancel.
        shareLinkListener.finishBottomButtonDisplaying();
        // 菜单收起动画结束后再执行所点击的操作
        if (pendingAction == ACTION_LINK_INFO) {
          shareLinkListener.toLinkInfo(shareLinkInfo);
        } else if (pendingAction == ACTION_WECHAT) {
          shareToWechat();
        } else if (pendingAction == ACTION_QQ) {
          shareToQq();
        } else if (pendingAction == ACTION_EMAIL) {
          shareByApp(emailShareApp);
        } else if (pendingAction == ACTION_COPY_LINK) {
          copyLinkToClipboard();
        } else if (pendingAction == ACTION_NEW_LINK) {
          // Creates a new common link for the same file through the controller.
          fileShareLinkHelper.createCommonLink(shareLinkInfo.file);
        } else if (pendingAction == ACTION_HISTORY_LINK) {
          shareLinkListener.onHistoryLink(shareLinkInfo.file);
        } else if (pendingAction == ACTION_CANCEL) {
        }
        // Cleared so a later hide started by shadow, hideMenu or toggleMenu does not repeat this
        // action.
        pendingAction = 0;
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });
  }

  /**
   * A null expiration means the link never ends, so the "for ever" string is put into the same
   * expiration template.
   */
  private void updateExpiration() {
    if (this.shareLinkInfo.expiration != null) {
      this.expirationText.setText(this.activity.getString(R.string.share_link_menu_expiration,
              DateUtil.formatExpiration(this.shareLinkInfo.expiration, this.activity)));
    } else {
      this.expirationText.setText(this.activity.getString(R.string.share_link_menu_expiration,
              this.activity.getString(R.string.for_ever)));
    }
  }

  /**
   * Sends an explicit ACTION_SEND text intent to the chosen app's component; the file name is the
   * subject. For URL U and password "1234" the text is the share comment, then U, then " <password
   * label>: 1234".
   */
  public void shareByApp(ShareAppInfo info) {
    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    ComponentName componentName = new ComponentName(info.getPackageName(), info.getClassName());
    shareIntent.setComponent(componentName);
    shareIntent.setType("text/plain");
    String msg = this.activity.getString(R.string.share_link_comment, this.activity.getString(R.string.app_name));
    msg += this.shareLinkInfo.url;
    if(!StringUtils.isEmpty(this.shareLinkInfo.password)) {
      msg += " " + this.getResources().getString(R.string.password) + ": " + this.shareLinkInfo.password;
    }
    shareIntent.putExtra(Intent.EXTRA_SUBJECT, this.shareLinkInfo.file.name);
    shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
    // Starts the target activity in its own task.
    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    this.activity.startActivity(shareIntent);
  }

  private void shareToWechat() {
    // The first call creates the client and registers the app id; later calls reuse it.
    if (this.wxApi == null) {
      this.wxApi = WXAPIFactory.createWXAPI(AppContext.getInstance(), WECHAT_APP_ID, true);
      this.wxApi.registerApp(WECHAT_APP_ID);
    }

    // Images go as images only with no password and at most 9 MiB; a 5 MB JPEG without password is
    // sent as an image, but with a password it goes as a webpage so the description can carry the
    // password.
    if (FileTypeUtils.isImageFile(this.shareLinkInfo.file.path) &&
        StringUtils.isEmpty(this.shareLinkInfo.password) && !this.isLargeFile()) {
      this.shareWechatImage();
    } else {
      this.shareWechatWebpage();
    }
    // The image branch finishes asynchronously, so this count can be reported before the request
    // is sent.
    StatReporter.reportFileListHit("wx_share");
  }

  private void shareWechatImage() {
    // Downloads the preview from getSizedFilePreviewUrl with argument 2 and shares that local
    // file.
    ImageLoader.downloadFile(this.activity, ImageUrls.getSizedFilePreviewUrl(this.shareLinkInfo.file,
            2), new ImageLoader.FileCallback() {
      @Override
      public void onFileLoaded(File file) {
        // The full bitmap is decoded only to make an 80x80 thumbnail; it is recycled after
        // scaling, and WeChat gets the image by path.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        WXImageObject imageObject = new WXImageObject();
        imageObject.setImagePath(file.getAbsolutePath());
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imageObject;
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 80, 80, true);
        bitmap.recycle();
        msg.thumbData = FileUtils.bitmapToBytes(thumb);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Tags the request with "img" plus the current time in milliseconds.
        req.transaction = "img" + System.currentTimeMillis();
        req.message = msg;
        // WXSceneSession sends the message to a chat.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        ShareLinkMenu.this.wxApi.sendReq(req);
      }
    });
  }

  private boolean isLargeFile() {
    // 9 * 1024 * 1024 = 9,437,184 bytes; a file of exactly that size is not large, one byte more
    // is.
    return this.shareLinkInfo.file.size > 9 * 1024 * 1024;
  }

  /**
   * Sends the link as a webpage titled with the file name and with the type icon as thumbnail.
   * Folders need item counts from the server, so their request is sent in the callback; files are
   * sent at once with their size.
   */
  private void shareWechatWebpage() {
    WXWebpageObject webpage = new WXWebpageObject();
    webpage.webpageUrl = this.shareLinkInfo.url;
    final WXMediaMessage msg = new WXMediaMessage(webpage);
    msg.title = this.shareLinkInfo.file.name;
    msg.thumbData = this.getThumbData();

    final SendMessageToWX.Req req = new SendMessageToWX.Req();
    req.transaction  = "";
    req.message = msg;
    req.scene = SendMessageToWX.Req.WXSceneSession;

    if (this.shareLinkInfo.file.isDir) {
      AsyncOperationEngine.execute(new FetchInfoByFileTask(this.shareLinkInfo.file, new FetchInfoByFileTask.InfoCallback() {
        @Override
        public void onResult(int status, JSONObject jsonObject) {
          int fileNum = 0, dirNum = 0;
          // Any status other than 200 leaves both counts at 0, and the share still goes out
          // showing zero files and folders.
          if (status == 200) {
            fileNum = jsonObject.optInt("file_num", 0);
            dirNum = jsonObject.optInt("dir_num", 0);
          }

          if (StringUtils.isEmpty(ShareLinkMenu.this.shareLinkInfo.password)) {
            msg.description = ShareLinkMenu.this.activity.getString(R.string.text_file_num_dir_num, fileNum, dirNum);
          } else {
            // A password is put on its own first line, before the counts.
            msg.description = ShareLinkMenu.this.getResources().getString(R.string.password) + " : " + ShareLinkMenu.this.shareLinkInfo.password + "\n" +
                    ShareLinkMenu.this.activity.getString(R.string.text_file_num_dir_num, fileNum, dirNum);
          }
          ShareLinkMenu.this.wxApi.sendReq(req);
        }}));
    } else {
      if (StringUtils.isEmpty(this.shareLinkInfo.password)) {
        msg.description = this.activity.getString(R.string.text_size, StorageUtil.formatSize(this.shareLinkInfo.file.size));
      } else {
        // Same layout as the folder case, with the formatted size in place of the counts.
        msg.description = this.getResources().getString(R.string.password) + " : " + this.shareLinkInfo.password + "\n" +
                this.activity.getString(R.string.text_size, StorageUtil.formatSize(this.shareLinkInfo.file.size));
      }
      this.wxApi.sendReq(req);
    }
  }

  public void setOnShareLinkListener(LinkActionListener listener) {
    this.shareLinkListener = listener;
  }

  public void setFileShareLinkHelper(ShareLinkController shareLinkHelper) {
    this.fileShareLinkHelper = shareLinkHelper;
  }

  /**
   * Folders use the folder icon; files get an icon from the extension of their encoded path with a
   * leading "/". An icon id of 0 gives null thumbnail bytes.
   */
  public byte[] getThumbData() {
    int imageId = 0;
    if (this.shareLinkInfo.file.isDir) {
      imageId = R.drawable.img_folder;
    } else {
      String filePath = "/".concat(StringUtils.encodePath(this.shareLinkInfo.file.path));
      String fileType = FileTypeUtils.getFileType(filePath);

      imageId = FileUtils.getIconByExtension(fileType);
    }
    if (imageId != 0) {
      return FileUtils.bitmapToBytes(FileUtils.decodeBitmapResource(this.activity, imageId));
    } else {
      return null;
    }
  }

  /**
   * The size label and the formatted size are joined with no separator.
   */
  public String getFileDescription() {
    return this.activity.getString(R.string.property_size) + StorageUtil.formatSize(this.shareLinkInfo.file.size);
  }

  /**
   * Unlike WeChat, QQ has no size limit on image sharing and reports no statistic; images without
   * a password go as images, the rest as webpages.
   */
  private void shareToQq() {
    if (this.qqApi == null) {
      this.qqApi = Tencent.createInstance(QQ_APP_ID, AppContext.getInstance());
    }

    if (FileTypeUtils.isImageFile(this.shareLinkInfo.file.path) &&
            StringUtils.isEmpty(this.shareLinkInfo.password)) {
      this.shareQqImage();
    } else {
      this.shareQqWebpage();
    }

  }

  private void shareQqImage() {
    // Uses the same preview download as WeChat; when the download yields null, nothing is shared.
    ImageLoader.downloadFile(this.activity, ImageUrls.getSizedFilePreviewUrl(this.shareLinkInfo.file,
            2), new ImageLoader.FileCallback() {
      @Override
      public void onFileLoaded(File file) {
        if (file != null) {
          Bundle params = new Bundle();
          params.putString("imageLocalUrl", file.getAbsolutePath());
          params.putString("appName", ShareLinkMenu.this.activity.getString(R.string.app_name) + QQ_APP_ID);
          params.putInt("req_type", 5);
          ShareLinkMenu.this.qqApi.shareToQQ(ShareLinkMenu.this.activity, params, null);
        }
      }
    });
  }

  /**
   * Builds the QQ webpage parameters with the same folder/file split as shareWechatWebpage; for
   * folders the summary, target URL and icon are added, and the share is made, inside the server
   * callback.
   */
  private void shareQqWebpage() {
    final Bundle params = new Bundle();
    params.putInt("req_type", 1);
    params.putString("title", this.shareLinkInfo.file.name);
    if (this.shareLinkInfo.file.isDir) {
      AsyncOperationEngine.execute(new FetchInfoByFileTask(this.shareLinkInfo.file, new FetchInfoByFileTask.InfoCallback() {
        @Override
        public void onResult(int status, JSONObject jsonObject) {
          int fileNum = 0, dirNum = 0;
          if (status == 200) {
            fileNum = jsonObject.optInt("file_num", 0);
            dirNum = jsonObject.optInt("dir_num", 0);
          }

          if (StringUtils.isEmpty(ShareLinkMenu.this.shareLinkInfo.password)) {
            params.putString("summary", ShareLinkMenu.this.activity.getString(R.string.text_file_num_dir_num, fileNum, dirNum));
          } else {
            params.putString("summary", ShareLinkMenu.this.getResources().getString(R.string.password) + " : " + ShareLinkMenu.this.shareLinkInfo.password + "\n" +
                    ShareLinkMenu.this.activity.getString(R.string.text_file_num_dir_num, fileNum, dirNum));
          }

          // QQ takes the thumbnail as a file path, so the type icon is written to local storage
          // first.
          String path = ShareLinkMenu.this.getFileIconNativePath();
          params.putString("targetUrl", ShareLinkMenu.this.shareLinkInfo.url);
          params.putString("imageUrl", path);
          params.putString("appName", ShareLinkMenu.this.activity.getString(R.string.app_name) + QQ_APP_ID);
          ShareLinkMenu.this.qqApi.shareToQQ(ShareLinkMenu.this.activity, params, null);
        }}));
    } else {
      if (StringUtils.isEmpty(this.shareLinkInfo.password)) {
        params.putString("summary", this.activity.getString(R.string.text_size, StorageUtil.formatSize(this.shareLinkInfo.file.size)));
      } else {
        params.putString("summary", this.getResources().getString(R.string.password) + " : " + this.shareLinkInfo.password + "\n" +
                this.activity.getString(R.string.text_size, StorageUtil.formatSize(this.shareLinkInfo.file.size)));
      }

      String path = this.getFileIconNativePath();
      params.putString("targetUrl", this.shareLinkInfo.url);
      params.putString("imageUrl", path);
      params.putString("appName", this.activity.getString(R.string.app_name) + QQ_APP_ID);
      this.qqApi.shareToQQ(this.activity, params, null);
    }
  }

  /**
   * Picks the same icon as getThumbData and caches it as a PNG at fileicon/<resource entry
   * name>.png under the app directory. The file is written only when it is missing, and its path
   * is returned even when writing throws.
   */
  private String getFileIconNativePath() {
    int icon;
    if (this.shareLinkInfo.file.isDir) {
      icon = R.drawable.img_folder;
    } else {
      String filePath = "/".concat(StringUtils.encodePath(this.shareLinkInfo.file.path));
      String fileType = FileTypeUtils.getFileType(filePath);
      icon = FileUtils.getIconByExtension(fileType);
    }

    String name = this.getResources().getResourceEntryName(icon);

    File file = new File(StorageUtil.getAppDir(), "fileicon/" + name + ".png");
    if (!file.exists()) {
      try {
        File dir = new File(StorageUtil.getAppDir(), "fileicon");
        // Creates only the single "fileicon" level, so the app directory itself must already
        // exist.
        if (!dir.exists()) {
          dir.mkdir();
        }

        file.createNewFile();
        BitmapDrawable sd = (BitmapDrawable)this.getResources().getDrawable(icon);
        Bitmap bitmap = sd.getBitmap();
        OutputStream os = new FileOutputStream(file.getAbsoluteFile());
        // PNG is lossless, so the quality value 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        os.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return file.getAbsolutePath();
  }

  /**
   * Copies the URL, plus " <password label>: <password>" when a password is set, without the share
   * comment used in shareByApp.
   */
  private void copyLinkToClipboard() {
    String msg = this.shareLinkInfo.url;
    if(!StringUtils.isEmpty(this.shareLinkInfo.password)) {
      msg += " " + this.getResources().getString(R.string.password) + ": " + this.shareLinkInfo.password;
    }
    StringUtils.copyToClipboard(msg, this.activity);
    Toast.makeText(this.activity, R.string.copy_success, Toast.LENGTH_SHORT).show();
  }

  private void initClickListeners() {
    // A tap on the shadow closes the menu without setting pendingAction, so no action runs.
    this.shadowView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        pulldownMenu.startAnimation(hideAnimation);
      }
    });

    // Each button only records its action and starts the hide; the work runs after the animation
    // ends.
    this.linkInfoLayout.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        pendingAction = ACTION_LINK_INFO;
        pulldownMenu.startAnimation(hideAnimation);
      }
    });

    this.wechatText.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        pendingAction = ACTION_WECHAT;
        pulldownMenu.startAnimation(hideAnimation);
      }
    });

    this.qqText.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        pendingAction = ACTION_QQ;
        pulldownMenu.startAnimation(hideAnimation);
      }
    });

    this.emailText.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        pendingAction = ACTION_EMAIL;
        pulldownMenu.startAnimation(hideAnimation);
      }
    });

    this.copyLinkText.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        pendingAction = ACTION_COPY_LINK;
        pulldownMenu.startAnimation(hideAnimation);
      }
    });

    this.newLinkText.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        pendingAction = ACTION_NEW_LINK;
        pulldownMenu.startAnimation(hideAnimation);
      }
    });

    this.historyLinkText.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        pendingAction = ACTION_HISTORY_LINK;
        pulldownMenu.startAnimation(hideAnimation);
      }
    });

    this.cancelText.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        pendingAction = ACTION_CANCEL;
        pulldownMenu.startAnimation(hideAnimation);
      }
    });
  }

  /**
   * Runs whatever pendingAction holds when the animation ends, normally nothing.
   */
  public void hideMenu() {
    this.pulldownMenu.startAnimation(this.hideAnimation);
  }

  /**
   * A menu that is still animating out has not yet gone GONE, so a toggle then restarts the hide
   * instead of showing it.
   */
  public void toggleMenu() {
    if (this.pulldownMenu.getVisibility() == GONE) {
      this.setVisibility(VISIBLE);
      this.shadowView.setVisibility(VISIBLE);
      this.pulldownMenu.setVisibility(VISIBLE);
      this.pulldownMenu.startAnimation(this.showAnimation);
      // The listener is notified as soon as the show animation starts, not when it ends.
      this.shareLinkListener.startBottomButtonToDisplay();
    } else {
      this.pulldownMenu.startAnimation(this.hideAnimation);
    }
  }

  /**
   * True from toggleMenu until the end of the hide animation.
   */
  public boolean isMenuVisible() {
    return this.pulldownMenu.getVisibility() == VISIBLE;
  }

  /**
   * Fills the expiration and password labels, shows buttons for installed share targets, sets the
   * fixed icons, then styles the state label by approval state. An expired link overrides the
   * approval styling.
   */
  public void setShareLinkInfo(LinkInfo linkInfo) {
    this.shareLinkInfo = linkInfo;

    this.updateExpiration();
    this.updatePassword();

    List<ShareAppInfo> list = this.getShareAppList();
    // Each target is checked against all three patterns; when two match the same one, the later
    // ShareAppInfo replaces the earlier. Buttons are only shown here, never hidden again.
    for (ShareAppInfo info : list) {
      if (this.isEmailTarget(info.getClassName())) {
        this.emailText.setVisibility(View.VISIBLE);
        Drawable shareEmail = AppContext.getInstance().getResources()
                .getDrawable(R.drawable.icon_share_email);
        shareEmail.setBounds(0, 0,
                shareEmail.getMinimumWidth(), shareEmail.getMinimumHeight());
        this.emailText.setCompoundDrawables(null, shareEmail, null, null);
        this.emailShareApp = info;
      }

      if (this.isWechatTarget(info.getClassName())) {
        this.wechatText.setVisibility(View.VISIBLE);
        Drawable shareEmail = AppContext.getInstance().getResources()
                .getDrawable(R.drawable.icon_share_wechat);
        shareEmail.setBounds(0, 0,
                shareEmail.getMinimumWidth(), shareEmail.getMinimumHeight());
        this.wechatText.setCompoundDrawables(null, shareEmail, null, null);
        this.wechatShareApp = info;
      }

      if (this.isQqTarget(info.getClassName())) {
        this.qqText.setVisibility(View.VISIBLE);
        Drawable shareEmail = AppContext.getInstance().getResources()
            .getDrawable(R.drawable.icon_share_qq);
        shareEmail.setBounds(0, 0,
            shareEmail.getMinimumWidth(), shareEmail.getMinimumHeight());
        this.qqText.setCompoundDrawables(null, shareEmail, null, null);
        this.qqShareApp = info;
      }
    }

    // The copy, new-link and history icons are set on every call, whatever targets are installed.
    Drawable shareCopyLink = AppContext.getInstance().getResources()
            .getDrawable(R.drawable.icon_share_copy_link);
    shareCopyLink.setBounds(0, 0,
            shareCopyLink.getMinimumWidth(), shareCopyLink.getMinimumHeight());
    this.copyLinkText.setCompoundDrawables(null, shareCopyLink, null, null);

    Drawable shareNewLink = AppContext.getInstance().getResources()
        .getDrawable(R.drawable.icon_share_new_link);
    shareNewLink.setBounds(0, 0,
        shareNewLink.getMinimumWidth(), shareNewLink.getMinimumHeight());
    this.newLinkText.setCompoundDrawables(null, shareNewLink, null, null);

    Drawable historyLink = AppContext.getInstance().getResources().getDrawable(R.drawable.icon_share_history_link);
    historyLink.setBounds(0, 0, historyLink.getMinimumWidth(), historyLink.getMinimumHeight());
    this.historyLinkText.setCompoundDrawables(null, historyLink, null, null);

    // 0 and 4 allow link info and sharing, 1 blocks link info but allows sharing, 2 allows link
    // info but blocks sharing; any other value keeps the previous styling.
    if (linkInfo.approvalState == 0) {
      this.linkStateText.setText(R.string.link_state_using);
      this.linkStateText.setTextColor(this.getResources().getColor(R.color.link_approval_state_pass));
      this.linkStateText.setBackgroundResource(R.drawable.bg_link_state_pass);
      this.setLinkInfoEnabled(this.linkInfoText, true);
      this.setShareToOutEnable(true);
    } else if (linkInfo.approvalState == 1) {
      this.linkStateText.setText(R.string.link_state_wait_approval);
      this.linkStateText.setTextColor(this.getResources().getColor(R.color.link_approval_state_wait));
      this.linkStateText.setBackgroundResource(R.drawable.bg_link_state_wait);
      this.setLinkInfoEnabled(this.linkInfoText, false);
      this.setShareToOutEnable(true);
    } else if (linkInfo.approvalState == 4) {
      this.linkStateText.setText(R.string.link_state_passed);
      this.linkStateText.setTextColor(this.getResources().getColor(R.color.link_approval_state_pass));
      this.linkStateText.setBackgroundResource(R.drawable.bg_link_state_pass);
      this.setLinkInfoEnabled(this.linkInfoText, true);
      this.setShareToOutEnable(true);
    } else if (linkInfo.approvalState == 2) {
        this.linkStateText.setText(R.string.link_state_refuse);
      this.linkStateText.setTextColor(this.getResources().getColor(R.color.link_approval_state_refuse));
      this.linkStateText.setBackgroundResource(R.drawable.bg_link_state_refuse);
      this.setLinkInfoEnabled(this.linkInfoText, true);
      this.setShareToOutEnable(false);
    }

    // Checked after the approval state so it wins; a link with state 0 that has expired shows the
    // expired label and cannot be shared out.
    if (linkInfo.deliveryExpired) {
      this.linkStateText.setText(R.string.link_state_expire);
      this.linkStateText.setTextColor(this.getResources().getColor(R.color.link_approval_state_refuse));
      this.linkStateText.setBackgroundResource(R.drawable.bg_link_state_refuse);
      this.setLinkInfoEnabled(this.linkInfoText, true);
      this.setShareToOutEnable(false);
    }
  }

  /**
   * Null or empty password shows the no-password text, otherwise the password inside the template.
   */
  private void updatePassword() {
    if (this.shareLinkInfo.password != null && !this.shareLinkInfo.password.equals("")) {
      this.passwordText.setText(this.activity.getString(R.string.share_link_menu_password, this.shareLinkInfo.password));
    } else {
      this.passwordText.setText(R.string.share_link_menu_password_no);
    }
  }

  /**
   * Affects only the four outward buttons; the new-link and history buttons stay as they are.
   */
  public void setShareToOutEnable(boolean enabled){
    this.wechatText.setEnabled(enabled);
    this.qqText.setEnabled(enabled);
    this.emailText.setEnabled(enabled);
    this.copyLinkText.setEnabled(enabled);
  }

  /**
   * Wraps each ResolveInfo in a ShareAppInfo with package, class, loaded label and loaded icon;
   * returns null when the query result is null.
   */
  private List<ShareAppInfo> getShareAppList() {
    List<ShareAppInfo> mShareList = new ArrayList<>();
    PackageManager pm = this.activity.getPackageManager();
    List<ResolveInfo> resolveInfoList = queryShareTargets(this.activity);

    if (resolveInfoList == null) {
      return null;
    }

    for (ResolveInfo resolveInfo : resolveInfoList) {
      ShareAppInfo info = new ShareAppInfo();
      info.setPackageName(resolveInfo.activityInfo.packageName);
      info.setClassName(resolveInfo.activityInfo.name);
      info.setLabel(resolveInfo.loadLabel(pm).toString());
      info.setIcon(resolveInfo.loadIcon(pm));
      mShareList.add(info);
    }
    return mShareList;
  }

  /**
   * Receives a class name, and checks it with a substring match.
   */
  private boolean isEmailTarget(String targetPackageName) {
    if (targetPackageName.contains(EMAIL_KEYWORD)) {
      return true;
    }
    return false;
  }

  private boolean isWechatTarget(String targetPackageName) {
    if (targetPackageName.contains(WECHAT_SHARE_ACTIVITY)) {
      return true;
    }
    return false;
  }

  private boolean isQqTarget(String targetPackageName) {
    if (targetPackageName.contains(QQ_SHARE_ACTIVITY)) {
      return true;
    }
    return false;
  }

  /**
   * Lists activities in the default category that accept ACTION_SEND with text/plain, with no
   * query flags.
   */
  public List<ResolveInfo> queryShareTargets(Context context) {
    List<ResolveInfo> share = new ArrayList<>();
    Intent it = new Intent(Intent.ACTION_SEND, null);
    it.addCategory(Intent.CATEGORY_DEFAULT);
    it.setType("text/plain");
    PackageManager pm = context.getPackageManager();
    return pm.queryIntentActivities(it, 0);
  }

  /**
   * Enables or disables both the row and its text; enabled shows the arrow drawable on the right
   * in the enabled color, disabled removes it and uses the disabled color.
   */
  private void setLinkInfoEnabled(TextView linkInfo, boolean isEnabled) {
    linkInfoLayout.setEnabled(isEnabled);
    linkInfo.setEnabled(isEnabled);
    if (isEnabled) {
      linkInfo.setTextColor(activity.getResources().getColor(R.color.link_info_enable));
      Drawable ic = AppContext.getInstance().getResources().getDrawable(R.drawable.setting_arrow);
      ic.setBounds(0, 0, ic.getMinimumWidth(), ic.getMinimumHeight());
      linkInfo.setCompoundDrawables(null, null, ic, null);
    } else {
      linkInfo.setTextColor(activity.getResources().getColor(R.color.link_info_disable));
      linkInfo.setCompoundDrawables(null, null, null, null);
    }
  }
}
