/*
 * Keeps one shared cache of the custom login background and logo, read from a "custom" folder
 * inside the app cache directory. ensureCustomFiles creates that folder and starts a
 * ResumableDownloadTask for each of three expected files that is missing. Each getter decodes its
 * file again on every call when the file exists. When the file is absent, the getter returns the
 * bitmap it decoded last, which is null until one decode has succeeded.
 */
package com.zalsatec.util.helper;

import android.graphics.Bitmap;

import com.zalsatec.AppContext;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.network.request.ResumableDownloadTask;
import com.zalsatec.util.ActivityUtil;
import com.zalsatec.util.StorageUtil;
import com.zalsatec.util.image.BitmapDecoder;

import java.io.File;

/**
 * 自定义图片缓存类.
 * <p/>
 * 单例
 */
public class CustomImageCache {
    private static CustomImageCache instance;

    /**
     * Resolved once, when the singleton is built, so AppContext must be ready before the first
     * getInstance call.
     */
    private String customDir = StorageUtil.getCacheDir(AppContext.getInstance()) + "/custom";
    private Bitmap splashBitmap;
    private Bitmap iconBitmap;

    private CustomImageCache() {

    }

    /**
     * The class lock makes concurrent first calls share one instance.
     */
    public static CustomImageCache getInstance() {
        synchronized (CustomImageCache.class) {
            if (instance == null) {
                instance = new CustomImageCache();
            }
            return instance;
        }
    }

    /**
     * 确保自定义图片目录存在，本地缺少的图片提交下载任务
     */
    public void ensureCustomFiles() {
        File dir = new File(customDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        if (!StorageUtil.fileExists(customDir + "/bg_login_splash.png")) {
            // The download runs asynchronously, so a getter called right after this may still find
            // the file missing and fall back to the last bitmap.
            AsyncOperationEngine.execute(new ResumableDownloadTask(customDir + "/bg_login_splash.png", null));
        }

        if (!StorageUtil.fileExists(customDir + "/login_icon.png")) {
            AsyncOperationEngine.execute(new ResumableDownloadTask(customDir + "/login_icon.png", null));
        }

        if (!StorageUtil.fileExists(customDir + "/notification_icon.png")) {
            AsyncOperationEngine.execute(new ResumableDownloadTask(customDir + "/notification_icon.png", null));
        }

    }

    /**
     * 获取登录界面的背景图.
     *
     * @return 自定义的登录界面背景
     */
    public Bitmap getSplashBitmap() {
        String splashPath = customDir + "/bg_login_splash.png";
        if (StorageUtil.fileExists(splashPath)) {
            splashBitmap = BitmapDecoder.decodeSampledBitmap(splashPath, ActivityUtil.getScreenWidth(), ActivityUtil.getScreenHeight());
        }
        return splashBitmap;
    }

    /**
     * 获取登录界面的Logo.
     *
     * @return iconBitmap 自定义的登录界面Logo
     */
    public Bitmap getIconBitmap() {
        String iconPath = customDir + "/login_icon.png";
        if (StorageUtil.fileExists(iconPath)) {
            // The logo is sampled against the full screen size, the same bounds used for the
            // splash.
            iconBitmap = BitmapDecoder.decodeSampledBitmap(iconPath, ActivityUtil.getScreenWidth(), ActivityUtil.getScreenHeight());
        }
        return iconBitmap;
    }

}
