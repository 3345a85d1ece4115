/*
 * Wraps Glide to load preview images into views and to fetch image files, caching source data on
 * disk with DiskCacheStrategy.DATA. Thumbnail loads take a URL built by ImageUrls, while the other
 * loads take a URL directly. Every view load ends in loadInto, which optionally overrides the
 * target size, reports the result through DrawableCallback and sets the drawable when the target
 * is an ImageView. Integer.MIN_VALUE for width and height means no size override.
 */
package com.zalsatec.util.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zalsatec.AppConstants;
import com.zalsatec.model.FavoriteFile;
import com.zalsatec.model.FileEntity;
import com.zalsatec.util.ActivityUtil;

import java.io.File;

public class ImageLoader {
    public static void downloadFile(final Context context, final String url, final FileCallback callback) {
        // Each call starts its own thread, because submit().get() blocks until Glide finishes. The
        // callback then runs on that background thread, not the UI thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                File file = null;
                try {
                    file = Glide.with(context)
                            .asFile()
                            .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.DATA))
                            .load(url)
                            .submit()
                            .get();
                } catch (Exception e) {
                    // Any failure, including interruption, reaches the callback as a null file.
                    file = null;
                }
                callback.onFileLoaded(file);
            }
        });
        thread.start();
    }

    public static void loadThumbnail(Context context, FileEntity item, int mode, View target, final DrawableCallback callback) {
        String url = ImageUrls.getSizedFilePreviewUrl(item, mode);
        // MIN_VALUE skips the override, since the URL already carries a width and height from
        // ImageUrls.
        loadInto(context, url, Integer.MIN_VALUE, Integer.MIN_VALUE, target, callback);
    }

    public static void loadThumbnailForItem(Context context, FavoriteFile item, int mode, View target, final DrawableCallback callback) {
        String url = ImageUrls.getSizedPreviewUrl(item, mode);
        loadInto(context, url, Integer.MIN_VALUE, Integer.MIN_VALUE, target, callback);
    }

    public static void loadImage(Context context, String url, int mode, View target) {
        // No callback is passed, so the result is only visible when the target is an ImageView.
        loadWithSize(context, url, mode, target, null);
    }

    public static void loadImageSized(Context context, String url, int width, int height, ImageView target) {
        loadInto(context, url, width, height, target, null);
    }

    private static void loadInto(Context context, final String url, int width, int height, View target, final DrawableCallback callback) {
        RequestBuilder<Drawable> builder = Glide.with(context).load(url).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.DATA));
        // Both dimensions must be real values; a single MIN_VALUE also skips the override.
        if (width != Integer.MIN_VALUE && height != Integer.MIN_VALUE) {
            builder.apply(RequestOptions.overrideOf(width, height));
        }
        View targetView = target;
        builder.into(new CustomViewTarget<View, Drawable>(targetView) {
            @Override
            public void onLoadFailed(Drawable drawable) {
                if (callback != null) {
                    // Failure reports AppConstants.counterN with a null drawable, and success
                    // reports modeO, so callbacks tell the two apart by the first argument.
                    callback.onDrawableLoaded(AppConstants.counterN, url, null);
                }
            }

            @Override
            protected void onResourceCleared(Drawable drawable) {
            }

            @Override
            public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                if (callback != null) {
                    callback.onDrawableLoaded(AppConstants.modeO, url, drawable);
                }
                // view is the CustomViewTarget's own target; a target that is not an ImageView
                // only gets the callback.
                if (view instanceof ImageView) {
                    ((ImageView) view).setImageDrawable(drawable);
                }
            }
        });
    }

    private static void loadWithSize(Context context, String url, int mode, View target, DrawableCallback callback) {
        int width;
        int height;
        // Mode 0 uses the thumbnail dimensions; any other mode uses the screen size.
        if (mode == 0) {
            width = ActivityUtil.getThumbnailWidth();
            height = ActivityUtil.getThumbnailHeight();
        } else {
            width = ActivityUtil.getScreenWidth();
            height = ActivityUtil.getScreenHeight();
        }
        loadInto(context, url, width, height, target, callback);
    }

    public static void clearMemory(int type, Context context) {
        // type 参数未使用
        Glide glide = Glide.get(context);
        // Clears only Glide's memory cache; the disk cache is left in place.
        glide.clearMemory();
    }

    public interface DrawableCallback {
        void onDrawableLoaded(int result, String url, Drawable drawable);
    }

    public interface FileCallback {
        void onFileLoaded(File file);
    }

    /**
     * Returns the downloaded copy only when ImageUrls finds it with a matching hash; otherwise it
     * returns null.
     */
    public static File getCachedFileForRecord(FileEntity fileEntity) {
        // 尝试获取下载的缓存图片文件
        return ImageUrls.getCachedFile(fileEntity);
    }

}
