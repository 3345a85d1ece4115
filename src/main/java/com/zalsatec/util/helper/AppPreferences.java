/*
 * Keeps the app's settings, the signed-in account and the user's last view in the default
 * SharedPreferences, through one process-wide instance. init must run once with a Context before
 * any other call, because it fills the preferences and editor fields that every getter and setter
 * uses. Each setter puts one key on the shared editor and commits it at once, and each getter
 * supplies its own default for a missing key. Per-account settings take a prefix joined straight
 * onto the key, and the path methods build local file paths under the download folder from stored
 * values and TaskInfo fields.
 */
package com.zalsatec.util.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.model.trans.TaskInfo;
import com.zalsatec.util.FileTypeUtils;
import com.zalsatec.util.ServerConfig;
import com.zalsatec.util.StorageUtil;

import java.io.File;

public class AppPreferences {

    /**
     * Both fields stay null until init runs, so any getter or setter called earlier fails with a
     * NullPointerException.
     */
    private SharedPreferences preferences;
    /**
     * One editor is reused by every setter; commit writes synchronously and returns only once the
     * value is stored.
     */
    private SharedPreferences.Editor editor;

    private AppPreferences() {
    }

    /**
     * The holder class is loaded, and the instance built, on the first getInstance call; JVM class
     * initialisation makes that creation happen once even across threads.
     */
    private static class SingletonHolder {
        private static AppPreferences INSTANCE = new AppPreferences();
    }

    public static AppPreferences getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
    }

    /**
     * The prefix is joined without a separator, so prefix "42" stores the key "42set_only_wifi"; a
     * setter and its getter meet only when both get the same prefix.
     */
    public void setOnlyWifi(String prefix, boolean isOnlyWifi) {
        editor.putBoolean(prefix + "set_only_wifi", isOnlyWifi);
        editor.commit();
    }

    public boolean isOnlyWifi(String prefix) {
        return preferences.getBoolean(prefix + "set_only_wifi", false);
    }

    public void setReceivePush(String prefix, boolean receive) {
        editor.putBoolean(prefix + "set_receive_push", receive);
        editor.commit();
    }

    public boolean isReceivePush(String prefix) {
        // Unlike the other flags, a missing value reads as true, so push stays on until it is
        // turned off.
        return preferences.getBoolean(prefix + "set_receive_push", true);
    }

    public void setUserName(String userName) {
        editor.putString("user_name", userName);
        editor.commit();
    }

    public String getUserName() {
        return preferences.getString("user_name", "");
    }

    public void setUserRole(String userRole) {
        editor.putString("user_role", userRole);
        editor.commit();
    }

    public String getUserRole() {
        return preferences.getString("user_role", "");
    }

    public void setPasswd(String passwd) {
        editor.putString("passwd", passwd);
        editor.commit();
    }

    public String getPasswd() {
        return preferences.getString("passwd", "");
    }

    public void setDomain(String domain) {
        editor.putString("domain", domain);
        editor.commit();
    }

    public String getDomain() {
        return preferences.getString("domain", "");
    }

    public void setUserId(String userId) {
        editor.putString("user_id", userId);
        editor.commit();
    }

    public String getUserId() {

        // With no stored id the caller gets "guest" rather than an empty string.
        return preferences.getString("user_id", "guest");
    }

    public void setDownloadPosition(String prefix, String downloadPosition) {
        editor.putString(prefix + "download_position", downloadPosition);
        editor.commit();
    }

    public String getDownloadPosition(String prefix) {
        // The default folder is download/<user name> under StorageUtil.getAppDir(); with an empty
        // stored user name it is the download folder itself.
        File downloadPosition = new File(StorageUtil.getAppDir(),
                "download/" + AppPreferences.getInstance().getUserName());
        // A stored value wins over the default, so a chosen download position survives a change of
        // user name.
        return preferences.getString(prefix + "download_position",
                downloadPosition.getAbsolutePath());
    }

    public String getPastVersionPath(String type, String version,
                                     String filename) {
        // Example: type "ent", version "3" and filename "/docs/a.pdf" give
        // "pastversion/ent/docs/a.pdf/v3." followed by the extension FileTypeUtils returns for the
        // filename; type and filename are joined with no separator, so filename must bring its own
        // leading slash.
        return "pastversion/" + type + filename + "/v" + version + "."
                + FileTypeUtils.getExtension(filename);
    }

    public File getDownloadDir() {
        // AppContext.userId is used as the prefix, so each account reads its own stored download
        // position.
        final String downloadPosition = getDownloadPosition(AppContext.userId);
        return new File(downloadPosition);
    }

    public String getTaskPath(TaskInfo info) {
        String dest = getDownloadPosition(AppContext.userId);
        String relative;
        // Zero means the current file, stored as pathType/remoteUrl; any other value places the
        // past version under pastversion/.
        if (info.isOldversionDownload == 0) {
            relative = info.pathType + "/" + info.remoteUrl;
        } else {
            relative = getPastVersionPath(info.pathType, info.version,
                    info.remoteUrl);
        }
        // A ".." segment would let the joined path climb above the download folder, so such a path
        // throws instead of being returned.
        if (hasParentSegment(relative)) {
            throw new IllegalArgumentException("Invalid task path: " + relative);
        }
        dest += "/" + relative;
        return dest;
    }

    private static boolean hasParentSegment(String path) {
        // Splits on both "/" and "\\", so "ent/a/..\\b" has a ".." segment and returns true, while
        // a name such as "a..b" is one segment and returns false.
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    public long getSpaceAll(String prefix) {
        // Space figures read as 0 until values have been stored.
        return preferences.getLong(prefix + "space_all_long", 0);
    }

    public void setSpaceAll(String prefix, long spaceAll) {
        editor.putLong(prefix + "space_all_long", spaceAll);
        editor.commit();
    }

    public long getSpaceUsed(String prefix) {
        return preferences.getLong(prefix + "space_used_long", 0);
    }

    public void setSpaceUsed(String prefix, long spaceUsed) {
        editor.putLong(prefix + "space_used_long", spaceUsed);
        editor.commit();
    }

    public String getSort(String prefix) {
        // With nothing stored, listings sort ascending by "mtime" (see getOrderBy).
        return preferences.getString(prefix + "sort", "asc");
    }

    public void setSort(String prefix, String sort) {
        editor.putString(prefix + "sort", sort);
        editor.commit();
    }

    public String getOrderBy(String prefix) {
        return preferences.getString(prefix + "orderby", "mtime");
    }

    public void setOrderBy(String prefix, String orderby) {
        editor.putString(prefix + "orderby", orderby);
        editor.commit();
    }

    public boolean isPreviewSupport(String prefix) {
        return preferences.getBoolean(prefix + "preview_support", false);
    }

    public void setPreviewSupport(String prefix, boolean isSupport) {
        editor.putBoolean(prefix + "preview_support", isSupport);
        editor.commit();
    }

    public boolean isFirstTime() {
        return preferences.getBoolean("first_time", true);
    }

    public void markFirstTimeDone() {
        editor.putBoolean("first_time", false);
        editor.commit();
    }

    public void setDocumentDownloadFile(boolean flag) {
        editor.putBoolean("document_download_file", flag);
        editor.commit();
    }

    public boolean isLoginPublicCloud() {
        return preferences.getBoolean("login_public_cloud", true);
    }

    public String getPreviewType() {
        // Both branches read the same key; only the default differs: "owa" when signed in to the
        // public cloud, empty otherwise.
        if (isLoginPublicCloud()) {
            return preferences.getString("support_preview_type", "owa");
        } else {
            return preferences.getString("support_preview_type", "");
        }
    }

    public void setPreviewType(String type) {
        editor.putString("support_preview_type", type);
        editor.commit();
    }

    public String getSpaceName() {
        // Picks the English or the other stored company space name by the device language; both
        // fall back to R.string.menu_disk.
        if (CommonUtils.isEnglishLocale(AppContext.getInstance())) {
            return getCompanySpaceNameEn();
        } else {
            return getCompanySpaceNameZh();
        }
    }

    public String getCompanySpaceNameZh() {
        return preferences.getString("company_space_name_zh",
                AppContext.getInstance().getString(R.string.menu_disk));
    }

    public void setCompanySpaceNameZh(String name) {
        editor.putString("company_space_name_zh", name);
        editor.commit();
    }

    public String getCompanySpaceNameEn() {
        return preferences.getString("company_space_name_en",
                AppContext.getInstance().getString(R.string.menu_disk));
    }

    public void setCompanySpaceNameEn(String name) {
        editor.putString("company_space_name_en", name);
        editor.commit();
    }

    public String getPersonalSpaceName() {
        if (CommonUtils.isEnglishLocale(AppContext.getInstance())) {
            return getPersonalSpaceNameEn();
        } else {
            return getPersonalSpaceNameZh();
        }
    }

    public String getPersonalSpaceNameZh() {
        // Keys are case-sensitive and must stay exactly as written, or values stored earlier are
        // no longer found.
        return preferences.getString("Self_SPACE_NAME_ZH",
                AppContext.getInstance().getString(R.string.menu_personalfile));
    }

    public void setPersonalSpaceNameZh(String name) {
        editor.putString("Self_SPACE_NAME_ZH", name);
        editor.commit();
    }

    public String getPersonalSpaceNameEn() {
        return preferences.getString("Self_SPACE_NAME_EN",
                AppContext.getInstance().getString(R.string.menu_personalfile));
    }

    public void setPersonalSpaceNameEn(String name) {
        editor.putString("Self_SPACE_NAME_EN", name);
        editor.commit();
    }

    public String getDefaultOpenNode() {
        return preferences.getString("default_open_node", "ent");
    }

    public void setDefaultOpenNode(String node) {
        editor.putString("default_open_node", node);
        editor.commit();
    }

    public String getLastReviewedFolder() {
        return preferences.getString("last_reviewed_folder", "");
    }

    public void setLastReviewedFolder(String folder) {
        editor.putString("last_reviewed_folder", folder);
        editor.commit();
    }

    public String getLastReviewedSpace() {
        return preferences.getString("last_reviewed_space", "");
    }

    public void setLastReviewedSpace(String space) {
        editor.putString("last_reviewed_space", space);
        editor.commit();
    }

    public String getLastReviewedPrefixNeid() {
        return preferences.getString("last_reviewed_prefix_neid", "");
    }

    public void setLastReviewedPrefixNeid(String prefix) {
        editor.putString("last_reviewed_prefix_neid", prefix);
        editor.commit();
    }

    public int getLastReviewedParentNeid() {
        // -1 is returned when nothing has been saved, so callers can tell an unset parent from id
        // 0.
        return preferences.getInt("last_reviewed_parent_neid", -1);
    }

    public void setLastReviewedParentNeid(int parentNeid) {
        editor.putInt("last_reviewed_parent_neid", parentNeid);
        editor.commit();
    }

    public String getLastReviewedParentCursor() {
        return preferences.getString("last_reviewed_parent_cursor", "");
    }

    public void setLastReviewedParentCursor(String token) {
        editor.putString("last_reviewed_parent_cursor", token);
        editor.commit();
    }

    public String getUploadingPicturePrefix() {
        return preferences.getString("prefix_of_uploading_picture", "");
    }

    public void setUploadingPicturePrefix(String prefix) {
        editor.putString("prefix_of_uploading_picture", prefix);
        editor.commit();
    }

    public String getGesturePassword() {
        // The key must keep its spelling as it stands, since any change drops the stored value.
        return preferences.getString("guesture_lock_password", "");
    }

    public void setGesturePassword(String password) {
        editor.putString("guesture_lock_password", password);
        editor.commit();
    }

    public boolean isSecondaryAuthSupport() {
        return preferences.getBoolean("secondary_auth_support", false);
    }

    public void setSecondaryAuthSupport(boolean bool) {
        editor.putBoolean("secondary_auth_support", bool);
        editor.commit();
    }

    public int getSecondaryAuthType() {
        return preferences.getInt("secondary_auth_type", 0);
    }

    public void setSecondaryAuthType(int type) {
        editor.putInt("secondary_auth_type", type);
        editor.commit();
    }

    public String getUserColor() {
        return preferences.getString("user_color", "#000000");
    }

    public void setUserColor(String userColor) {
        editor.putString("user_color", userColor);
        editor.commit();
    }

    public boolean isPersonalSpaceDisabled() {
        return preferences.getBoolean("disable_personal_space", false);
    }

    public void setPersonalSpaceDisabled(boolean bool) {
        editor.putBoolean("disable_personal_space", bool);
        editor.commit();
    }

    public boolean isFtsOpen() {
        return preferences.getBoolean("open_fts", false);
    }

    public void setFtsOpen(boolean bool) {
        editor.putBoolean("open_fts", bool);
        editor.commit();
    }

    public void setGestureOpen(boolean bool) {
        editor.putBoolean("open_guesture", bool);
        editor.commit();
    }

    public boolean isGestureOpen() {
        // The gesture lock reads as on until it is turned off.
        return preferences.getBoolean("open_guesture", true);
    }

    public void setLinkDefaultExpiration(int expiration) {
        editor.putInt("link_defult_expiration", expiration);
        editor.commit();
    }

    public int getLinkDefaultExpiration() {
        // A missing link expiration reads as 30.
        return preferences.getInt("link_defult_expiration", 30);
    }

    public void setAndroidId(String id) {
        editor.putString("android_id", id);
        editor.commit();
    }

    public String getAndroidId() {
        return preferences.getString("android_id", "");
    }

    public boolean isGuestMode() {
        return preferences.getBoolean("guest_mode", false);
    }

    public void setGuestMode(boolean bool) {
        editor.putBoolean("guest_mode", bool);
        editor.commit();
    }

    public boolean isCommonRemindShown() {
        return preferences.getBoolean("popwindow_common_remind", true);
    }

    public void setCommonRemindShown(boolean bool) {
        editor.putBoolean("popwindow_common_remind", bool);
        editor.commit();
    }

    public boolean isPrivateDc() {
        return preferences.getBoolean("is_private_dc", false);
    }

    public void setPrivateDc(boolean bool) {
        editor.putBoolean("is_private_dc", bool);
        editor.commit();
    }

    public boolean isConsoleVirusFileDownload() {
        return preferences.getBoolean("console_virus_file_download", false);
    }

    public void setConsoleVirusFileDownload(boolean bool) {
        editor.putBoolean("console_virus_file_download", bool);
        editor.commit();
    }

    public boolean isRealNameAuthentication() {
        return preferences.getBoolean("real_name_authentication", false);
    }

    public void setRealNameAuthentication(boolean bool) {
        editor.putBoolean("real_name_authentication", bool);
        editor.commit();
    }

    /** The server has told its domain, i.e. the app has signed in to it once (see DomainFetcher). */
    public boolean hasServerConfig() {
        return !ServerConfig.getInstance().getDomain().isEmpty();
    }

    public void resetLastReviewed() {
        // All five last-reviewed keys go in one commit, so the next getters return their defaults
        // ("" and -1) together.
        editor.remove("last_reviewed_folder").remove("last_reviewed_space").remove("last_reviewed_prefix_neid")
                .remove("last_reviewed_parent_neid").remove("last_reviewed_parent_cursor");
        editor.commit();
    }

    /** 1 while transfers stopped by the app (e.g. no network) wait to be resumed. */
    public int getPausedTaskFlag() {
        return preferences.getInt("paused_task_flag", 0);
    }

    public void setPausedTaskFlag(int flag) {
        editor.putInt("paused_task_flag", flag);
        editor.commit();
    }

    /** Local place of a file below the download folder: pathType[/owner]/path. */
    public String getSpacePath(String pathType, String ownerId, String path) {
        // No separator is added before path, so pathType "ent", ownerId "42" and path "/a/b.txt"
        // give "ent/42/a/b.txt", and an empty or null ownerId gives "ent/a/b.txt".
        return pathType + (StringUtils.isEmpty(ownerId) ? "" : "/" + ownerId) + path;
    }
}
