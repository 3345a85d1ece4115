/*
 * Builds preview URLs for favorite and file records and finds locally downloaded copies of files.
 * Preview URLs point at the server's preview_router and carry the record's fields as query
 * parameters. The sized variants append a width and height taken from the thumbnail or screen
 * dimensions. All members here are static.
 */
package com.zalsatec.util.image;

import com.zalsatec.AppContext;
import com.zalsatec.model.FavoriteFile;
import com.zalsatec.model.FileEntity;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.util.ActivityUtil;
import com.zalsatec.util.FileHasher;
import com.zalsatec.util.ServerConfig;
import com.zalsatec.util.StorageUtil;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.StringUtils;

import java.io.File;

public abstract class ImageUrls implements AsyncOperation {

    public static String logTag = "ZalsaTec:AsyncImageOperation";
    public static String sizeMedium = "medium";
    public static String sizeLarge = "large";

    public static String thumbsDir = "thumbs";
    /**
     * Evaluated when the class loads, so AppContext must exist by then.
     */
    public static File cacheDir = StorageUtil.getCacheDir(AppContext.getInstance());

    // 下载目录中存在且哈希一致的文件才返回
    public static File getCachedFile(FileEntity file) {
        // The path is the current user's download folder, with pathType and path joined directly
        // and no separator added between them.
        File cachedFile = new File(AppPreferences.getInstance().getDownloadPosition(AppContext.userId), file.pathType + file.path);
        if (cachedFile.exists() && cachedFile.isFile()) {
            // Hashes the whole file on every call, so the cost grows with file size; file.hash
            // must be non-null for the comparison.
            String realHash = FileHasher.hashFile(cachedFile);
            if (file.hash.equals(realHash)) {
                return cachedFile;
            }
        }
        return null;
    }


    public static String getPreviewUrl(FavoriteFile record) {
        // Only path is run through StringUtils.encodePath and prefixed with "/"; the other fields
        // are appended in their plain string form.
        return ServerConfig.getInstance().getServerUrl() + "/preview_router"
                + "?type=" + "pic"
                + "&root=" + "databox"
                + "&path=" + "/" + StringUtils.encodePath(record.path)
                + "&rev=" + record.rev
                + "&prefix_neid=" + record.prefixNeid
                + "&path_type=" + record.pathType
                + "&from=" + record.from
                + "&neid=" + record.neid
                + "&hash=" + record.hash;
    }

    public static String getSizedPreviewUrl(FavoriteFile record, int mode) {
        String url = getPreviewUrl(record);
        // Example: with a 1080x1920 screen and a nonzero mode, this appends
        // "&width=1080&height=1920".
        if (mode == 0) {
            url = url + "&width=" + ActivityUtil.getThumbnailWidth()
                    + "&height=" + ActivityUtil.getThumbnailHeight();
        } else {
            url = url + "&width=" + ActivityUtil.getScreenWidth()
                    + "&height=" + ActivityUtil.getScreenHeight();
        }
        return url;
    }


    public static String getPreviewUrlForFile(FileEntity fileEntity) {
        // Builds the same query as getPreviewUrl, but from FileEntity fields.
        return ServerConfig.getInstance().getServerUrl() + "/preview_router"
                + "?type=" + "pic"
                + "&root=" + "databox"
                + "&path=" + "/" + StringUtils.encodePath(fileEntity.path)
                + "&rev=" + fileEntity.rev
                + "&prefix_neid=" + fileEntity.prefixNeid
                + "&path_type=" + fileEntity.pathType
                + "&from=" + fileEntity.from
                + "&neid=" + fileEntity.neid
                + "&hash=" + fileEntity.hash;
    }

    public static String getSizedFilePreviewUrl(FileEntity fileEntity, int mode) {
        String url = getPreviewUrlForFile(fileEntity);
        if (mode == 0) {
            url = url + "&width=" + ActivityUtil.getThumbnailWidth()
                    + "&height=" + ActivityUtil.getThumbnailHeight();
        } else {
            url = url + "&width=" + ActivityUtil.getScreenWidth()
                    + "&height=" + ActivityUtil.getScreenHeight();
        }
        return url;
    }
}
