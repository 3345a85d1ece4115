/*
 * Turns server JSON, favorites, transfer tasks and offline records into one file-or-folder model
 * and caches it in SQLite. Each factory sets the stored fields and then calls prepare(), which
 * derives the name and parent from the path and copies stored values into the alias fields.
 * fromCursor does the same on reading back, and toValues writes only stored fields, so aliases
 * never reach the table. Permission checks test bits of accessMode through BitFlags. Queries page
 * a folder's children by parent path and space, and deletes remove a path's subtree by prefix
 * match.
 */
package com.zalsatec.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalsatec.AppContext;
import com.zalsatec.model.database.DatabaseManager;
import com.zalsatec.model.trans.TaskInfo;
import com.zalsatec.util.StorageUtil;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.BitFlags;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A file or folder on the server: parsed from the server's JSON, cached in the "metadata" table
 * (one row per path). Several callers know a value under another name (size/bytes,
 * isFolder/isDir, ...); those alias fields are filled from the stored value by prepare().
 */
public class FileEntity implements Serializable, Cloneable {
    private static final String TABLE = "metadata";
    // "2015-01-02T03:04:05+0800" and "Fri, 02 Jan 2015 03:04:05 +0800" style times
    public static final Pattern DATE_TIME_PATTERN = Pattern.compile("(\\d{2,4}-\\d{2}-\\d{2})T(\\d{2}:\\d{2}):\\d{2}.*");
    /**
     * Accepts a space instead of the T and makes the seconds optional. Both patterns capture the
     * date and the hh:mm that normalizeTime joins.
     */
    public static final Pattern DATE_PATTERN = Pattern.compile("(\\d{2,4}-\\d{2}-\\d{2}) (\\d{2}:\\d{2})(:\\d{2})?");

    /** An ORDER BY clause for the metadata table; folders come first in the file orders. */
    public static class FileSortOrder implements Serializable {
        public final String key;
        public final boolean ascending;

        public FileSortOrder(String key, boolean ascending) {
            this.key = key;
            this.ascending = ascending;
        }

        @Override
        public String toString() {
            // key already lists every sort column, so the direction applies only to the last one.
            // SORT_NAME_DESC gives "_is_dir DESC, _name DESC", which keeps folders first in either
            // direction.
            return key + (ascending ? " ASC" : " DESC");
        }
    }

    /**
     * The _is_dir DESC prefix puts rows with _is_dir 1 (folders) before rows with 0 (files).
     */
    public static final FileSortOrder SORT_NAME_ASC = new FileSortOrder("_is_dir DESC, _name", true);
    public static final FileSortOrder SORT_NAME_DESC = new FileSortOrder("_is_dir DESC, _name", false);
    public static final FileSortOrder SORT_SIZE_ASC = new FileSortOrder("_is_dir DESC, _bytes", true);
    public static final FileSortOrder SORT_SIZE_DESC = new FileSortOrder("_is_dir DESC, _bytes", false);
    public static final FileSortOrder SORT_MTIME_ASC = new FileSortOrder("_is_dir DESC, _modified", true);
    public static final FileSortOrder SORT_MTIME_DESC = new FileSortOrder("_is_dir DESC, _modified", false);
    /** The server's order, as stored while listing. */
    public static final FileSortOrder DEFAULT_SORT_ORDER = new FileSortOrder("_order", true);
    public static final FileSortOrder DEFAULT_ORDER = DEFAULT_SORT_ORDER;

    // ---- stored fields (columns of "metadata") ----
    public String parentPath = "";
    /**
     * Stored as _order, the column DEFAULT_SORT_ORDER sorts by; fromJson leaves it at 0.
     */
    public int order;
    public String name = "";
    public String path = "";
    public int parentNeid;
    public String subPath = "";
    public String nsid = "";
    public String rev = "";
    public long bytes;
    public String creator = "";
    public String hash = "";
    public int accessMode;
    public String deliveryCode = "";
    public boolean hasHistoryVersion;
    public boolean isDir;
    public boolean shareDir;
    public boolean isShared;
    /**
     * "0" or an empty value means unlocked; any other value is the id of the locking user.
     */
    public String lockUid = "0";
    /**
     * 1 when the reply's is_deleted is true, else 0; isDeleted tests for non-zero.
     */
    public int deleteFlag;
    public boolean isTeam;
    public int teamId;
    public String modifyTime = "";
    /**
     * The folder's delta cursor; updateParent blanks it in the parent row.
     */
    public String cursor = "";
    public boolean hasMore;
    public int neid;
    public String pathType = "";
    public boolean shareToPersonal = true;
    public String from = "";
    public String prefixNeid = "";
    public boolean isBookmark;
    public boolean hasDocsLock;
    public boolean authable;
    public int commentNum;
    public int bookmarkId;
    public int folderDcType;
    public int accessRestriction;
    public int regionId;
    public String updator = "";
    public String utime = "";
    public boolean isVirus;
    public String version = "";

    // ---- values of the reply that are not stored ----
    public String sizeText = "";
    public int fileNum, dirNum, itemCount, totalCount;
    public String linkUrl = "", downloadUrl = "", linkId = "", description = "";
    public String approvers = "", approvalUsers = "", bookmarkInfo = "";
    public boolean needApproval, mustApproval, hideDownloadTimes, hideVersion, needLinkSetting, canManage;
    public int localState;
    public String localInfo = "";
    public int reservedIntAc, collectionCount, openType, previewMode;
    public boolean isEditing, selected;

    // ---- the same values under the names some callers use (filled by prepare) ----
    public boolean isFolder, isFile, collected, isCollected, isBookmarked, hasVirus;
    public long size, length;
    public int access, permission, permissions;
    public int neId, fileId, id, folderId, serverId, rootId, onlineId, collectionId;
    public int type, kind, sourceType, dataCenter, dataCenterId, status, revision, versionNo;
    public int fileCount, folderCount;
    public String entryId = "", prefixId = "", spaceId = "", transferId = "", origin = "", ownerId = "";
    public String spaceType = "", scope = "", dcType = "", serverName = "", url = "";
    public String mtime = "", time = "", linkCode = "", shareLink = "", folderSize = "";

    private static DatabaseManager db() {
        return DatabaseManager.getInstance();
    }

    // ---------------- parsing ----------------

    /** One entry of a listing or a metadata reply. Never null. */
    public static FileEntity fromJson(JSONObject json) {
        // A null object returns an entity with only the defaults; prepare is not run, so the
        // aliases stay at their defaults too.
        FileEntity e = new FileEntity();
        if (json == null) return e;
        e.path = json.optString("path");
        // clean turns null or the literal text "null" (in any case) into "", so string fields end
        // up empty rather than holding "null".
        e.pathType = clean(json.optString("path_type"));
        e.neid = json.optInt("neid");
        e.from = clean(json.optString("from"));
        e.prefixNeid = clean(json.optString("prefix_neid"));
        e.rev = clean(json.optString("rev"));
        e.version = clean(json.optString("rev_index"));
        e.bytes = json.optLong("bytes");
        // Keeps the server's size text; when it is empty, prepare fills it from bytes.
        e.sizeText = clean(json.optString("size"));
        e.hash = clean(json.optString("hash"));
        e.accessMode = json.optInt("access_mode");
        e.deliveryCode = clean(json.optString("delivery_code"));
        e.isDir = json.optBoolean("is_dir");
        e.modifyTime = normalizeTime(json.optString("modified"));
        // A missing lock_uid becomes 0 and so the string "0", which isLocked reads as unlocked.
        e.lockUid = json.optInt("lock_uid") + "";
        e.isShared = json.optBoolean("is_shared");
        e.isTeam = json.optBoolean("is_team");
        e.teamId = json.optInt("team_id");
        e.deleteFlag = json.optBoolean("is_deleted") ? 1 : 0;
        e.cursor = clean(json.optString("cursor"));
        e.hasMore = json.optBoolean("has_more");
        // Defaults to true when the key is absent, matching the field's initializer.
        e.shareToPersonal = json.optBoolean("share_to_personal", true);
        // bookmark_id serves twice: any non-zero id marks the entry as bookmarked, and the id
        // itself is kept.
        e.isBookmark = json.optInt("bookmark_id") != 0;
        e.bookmarkId = json.optInt("bookmark_id");
        e.hasDocsLock = json.optBoolean("has_docs_lock");
        e.authable = json.optBoolean("authable");
        e.commentNum = json.optInt("comment_num");
        e.folderDcType = json.optInt("folder_dc_type");
        e.accessRestriction = json.optInt("access_restriction");
        e.regionId = json.optInt("region_id");
        e.creator = clean(json.optString("creator"));
        e.updator = clean(json.optString("updator"));
        e.utime = normalizeTime(json.optString("utime"));
        e.isVirus = json.optBoolean("isvirus");
        e.nsid = clean(json.optString("nsid"));
        e.hasHistoryVersion = json.optBoolean("has_more_version");
        e.shareDir = json.optBoolean("share_dir");
        e.fileNum = json.optInt("file_num");
        e.dirNum = json.optInt("dir_num");
        e.linkUrl = clean(json.optString("link_url"));
        e.downloadUrl = clean(json.optString("download_url"));
        e.description = clean(json.optString("desc"));
        e.totalCount = json.optInt("total", json.optInt("total_count"));
        JSONArray content = json.optJSONArray("content");
        // Counts the entries of the content array in this reply; an absent array gives 0.
        e.itemCount = content == null ? 0 : content.length();
        // prepare must run last, because it reads path, bytes, sizeText and the other stored
        // fields set above.
        e.prepare();
        return e;
    }

    public static FileEntity parse(JSONObject json) {
        return fromJson(json);
    }

    private static String clean(String s) {
        return s == null || s.equalsIgnoreCase("null") ? "" : s;
    }

    /** "YYYY-MM-DDThh:mm:ss+hhmm" becomes "YYYY-MM-DD hh:mm"; other text is kept. */
    public static String normalizeTime(String t) {
        // Empty input and "null" give "", so a missing time never shows up as text.
        if (TextUtils.isEmpty(t) || t.equalsIgnoreCase("null")) return "";
        Matcher m = DATE_TIME_PATTERN.matcher(t);
        // Tries the T form first, then the space form with optional seconds. Either way the result
        // is the date, a space and hh:mm; text matching neither form is returned unchanged.
        if (!m.matches()) m = DATE_PATTERN.matcher(t);
        return m.matches() ? m.group(1) + " " + m.group(2) : t;
    }

    /** Derives the name and parent from the path and fills the alias fields from the stored ones. */
    public void prepare() {
        if (path == null) path = "";
        // Cuts a trailing slash unless the path is just "/", so "/docs/" becomes "/docs".
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        int slash = path.lastIndexOf('/');
        // Example: "/docs/a.txt" has its last slash at index 5, giving the name "a.txt" and the
        // parent "/docs"; "/a" gives the parent "/". For "/" or a path with no slash, the parent
        // keeps its old value and name becomes the path only if name is still empty, so a name
        // already set by a factory survives.
        if (path.length() > 1 && slash >= 0) {
            name = path.substring(slash + 1);
            parentPath = slash == 0 ? "/" : path.substring(0, slash);
        } else if (TextUtils.isEmpty(name)) {
            name = path;
        }
        // The block below overwrites every alias from the stored fields. Anything written into an
        // alias beforehand is lost unless it is first copied back into a stored field, as
        // refreshState does.
        isFolder = isDir;
        isFile = !isDir;
        collected = isCollected = isBookmarked = isBookmark;
        hasVirus = isVirus;
        size = length = bytes;
        access = permission = permissions = accessMode;
        neId = fileId = id = folderId = serverId = neid;
        entryId = String.valueOf(neid);
        onlineId = collectionId = bookmarkId;
        // prefixNeid and version are text. toInt turns empty, non-numeric or overflowing text into
        // 0, so rootId and revision are 0 in those cases.
        rootId = toInt(prefixNeid);
        prefixId = spaceId = transferId = prefixNeid;
        origin = ownerId = from;
        spaceType = scope = dcType = serverName = pathType;
        url = path;
        type = kind = sourceType = folderDcType;
        dataCenter = dataCenterId = regionId;
        status = deleteFlag;
        versionNo = revision = toInt(version);
        mtime = time = modifyTime;
        linkCode = shareLink = deliveryCode;
        // Fills sizeText only when the reply sent no size text; formatSize() instead always
        // overwrites it.
        if (TextUtils.isEmpty(sizeText)) sizeText = StorageUtil.formatSize(bytes);
        folderSize = sizeText;
        fileCount = fileNum;
        folderCount = dirNum;
    }

    private static int toInt(String s) {
        try {
            // Surrounding spaces are trimmed, so " 12 " gives 12; null or "" gives 0 without
            // parsing.
            return s == null || s.length() == 0 ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // the steps callers run after parsing all come down to prepare()
    public void normalize() { prepare(); }
    public void initAttrs() { prepare(); }
    public void initMeta() { prepare(); }
    public void initPath() { prepare(); }
    public void initAccess() { prepare(); }
    public void initLocalInfo() { prepare(); }
    public void formatSize() { sizeText = StorageUtil.formatSize(bytes); folderSize = sizeText; }
    /**
     * Re-normalizes the stored time and syncs its two aliases; all other aliases are left as they
     * are.
     */
    public void formatTime() { modifyTime = normalizeTime(modifyTime); mtime = time = modifyTime; }

    /** Takes over the status values that a status reply wrote (bookmark, comments, virus flag). */
    public void refreshState() {
        // Reads the alias before prepare overwrites it: a status reply sets isBookmarked, and this
        // step turns it into the stored flag.
        isBookmark = isBookmarked;
        // An entry that is not bookmarked drops its id, so isBookmark and bookmarkId agree when
        // the entry is stored.
        if (!isBookmark) bookmarkId = 0;
        // A true isVirus stays true; hasVirus can only add the flag, never clear it.
        isVirus = isVirus || hasVirus;
        prepare();
    }

    public void refreshInfo() {
        refreshState();
    }

    // ---------------- conversions ----------------

    public static FileEntity copyOf(FileEntity e) {
        // Object.clone copies each field. Every field is a primitive or a String, so the copy
        // shares nothing changeable with e.
        try {
            return (FileEntity) e.clone();
        } catch (CloneNotSupportedException ex) {
            // FileEntity implements Cloneable, so Object.clone does not throw this here; the
            // exception is wrapped so callers need not catch it.
            throw new IllegalStateException(ex);
        }
    }

    public static FileEntity create(String path, String pathType) {
        FileEntity e = new FileEntity();
        e.path = path;
        e.pathType = pathType;
        // The result is always a folder. accessMode 65535 sets all sixteen low bits, which covers
        // every access bit listed below.
        e.isDir = true;
        e.accessMode = 65535;
        e.prepare();
        return e;
    }

    /** The stored folder at the path, or a new folder entity for it. */
    public static FileEntity fromPath(String path, String pathType) {
        FileEntity e = findByPath(path, pathType);
        return e != null ? e : create(path, pathType);
    }

    public static FileEntity fromSharedPath(String path, String pathType, int neid) {
        FileEntity e = fromPath(path, pathType);
        // The given neid replaces the stored one, and prepare then re-syncs neId, fileId and the
        // other id aliases.
        e.neid = neid;
        e.prepare();
        return e;
    }

    public static FileEntity fromFavorite(FavoriteFile f) {
        FileEntity e = new FileEntity();
        e.path = f.path;
        e.name = f.name;
        e.bytes = f.bytes;
        e.deliveryCode = f.deliveryCode;
        e.accessMode = f.accessMode;
        e.hash = f.hash;
        e.modifyTime = f.modifyTime;
        e.rev = f.rev;
        e.lockUid = f.lockUid;
        // The favorite's Boolean fields may be null. isDir, isShared and isTeam then count as
        // false, and shareToPersonal counts as true.
        e.isDir = f.isDir != null && f.isDir;
        e.neid = f.neid;
        e.pathType = f.pathType;
        e.from = f.from;
        e.shareToPersonal = f.shareToPersonal == null || f.shareToPersonal;
        e.isShared = f.isShared != null && f.isShared;
        e.isTeam = f.isTeam != null && f.isTeam;
        e.prefixNeid = f.prefixNeid;
        e.version = f.version;
        e.folderDcType = f.folderDcType;
        // Only a positive onlineId becomes the bookmark id; zero or a negative value gives 0.
        e.bookmarkId = f.onlineId > 0 ? f.onlineId : 0;
        // The entry counts as bookmarked only when collection equals 1.
        e.isBookmark = f.collection == 1;
        e.isVirus = f.isVirus;
        e.accessRestriction = f.accessRestriction;
        e.deleteFlag = f.isDelete ? 1 : 0;
        e.prepare();
        return e;
    }

    public static FileEntity fromTask(TaskInfo t) {
        FileEntity e = new FileEntity();
        e.path = t.remoteUrl;
        e.rev = t.rev;
        e.bytes = t.length;
        e.neid = t.neid;
        e.pathType = t.pathType;
        e.from = t.from;
        e.prefixNeid = t.prefixNeid;
        e.hash = t.hash;
        // Tasks carry no access mode, so the entity gets the full access bits (65535), as create
        // does.
        e.accessMode = 65535;
        e.prepare();
        return e;
    }

    public static FileEntity fromTaskInfo(TaskInfo t) {
        return fromTask(t);
    }

    /** An offline copy (its record in "offlinefile"). */
    public static FileEntity fromOffline(CacheManager c) {
        FileEntity e = new FileEntity();
        e.path = c.path;
        e.name = c.name;
        e.bytes = c.bytes;
        e.hash = c.hash;
        e.rev = c.rev;
        e.neid = c.neid;
        e.isDir = c.isDir;
        e.pathType = c.pathType;
        e.from = c.from;
        e.prefixNeid = c.prefixNeid;
        e.shareToPersonal = c.shareToPersonal;
        // Offline records also get the full access bits, and isDir comes straight from the record.
        e.accessMode = 65535;
        e.prepare();
        return e;
    }

    public static FileEntity fromCache(CacheManager c) {
        return fromOffline(c);
    }

    public static FileEntity fromRecent(RecentFile r) {
        // This compiles because RecentFile is assignable to FavoriteFile, so a recent file
        // converts exactly like a favorite.
        return fromFavorite(r);
    }

    public static FileEntity fromTransportFile(TransportFile t) {
        return fromTask(t.task);
    }

    // ---------------- permissions and state ----------------
    // access bits: 1 preview, 2 upload, 4 download, 8/16 links, 32 create, 64 delete, 128 rename,
    // 256 move, 512 copy

    public boolean canPreview() { return BitFlags.isBit1(accessMode); }
    /**
     * Online preview is refused for an entry flagged as a virus, even when the preview bit is set.
     */
    public boolean canPreviewOnline() { return canPreview() && !isVirus; }
    public boolean hasPreviewPermission() { return canPreview(); }
    public boolean canUpload() { return BitFlags.isBit2(accessMode); }
    public boolean canEdit() { return canUpload(); }
    public boolean canRestore() { return canUpload(); }
    public boolean canDownload() { return BitFlags.isBit4(accessMode); }
    public boolean hasDownloadPermission() { return canDownload(); }
    /**
     * Offline download, extraction and adding pictures share one rule: the download bit 4 must be
     * set and the virus flag must be clear.
     */
    public boolean canOfflineDownload() { return canDownload() && !isVirus; }
    public boolean canExtract() { return canDownload() && !isVirus; }
    public boolean canAddPicture() { return canDownload() && !isVirus; }
    /**
     * Bit 8 or bit 16 allows a link; canShare needs bit 16 alone.
     */
    public boolean canCreateLink() { return BitFlags.isBit8(accessMode) || BitFlags.isBit16(accessMode); }
    public boolean canShareLink() { return canCreateLink(); }
    public boolean canShare() { return BitFlags.isBit16(accessMode); }
    public boolean canCreate() { return BitFlags.isBit32(accessMode); }
    public boolean canCreateFolder() { return canCreate(); }
    /**
     * Choosing a data center needs a folder, the create bit 32 and folder_dc_type 4.
     */
    public boolean canSelectDataCenter() { return isDir && canCreate() && folderDcType == 4; }
    public boolean canDelete() { return BitFlags.isBit64(accessMode); }
    public boolean canRename() { return BitFlags.isBit128(accessMode); }
    public boolean hasWriteAccess() { return canUpload() || canCreate(); }
    public boolean hasWriteAuth() { return hasWriteAccess(); }
    public boolean hasWriteAuthority() { return hasWriteAccess(); }
    /**
     * Read-only means none of upload, create, delete or rename is allowed; the preview, download
     * and link bits do not count.
     */
    public boolean isReadOnly() { return !canUpload() && !canCreate() && !canDelete() && !canRename(); }
    public boolean hasCustomMode() { return accessRestriction != 0; }
    public boolean isRestricted() { return accessRestriction != 0; }
    public boolean isTeamFolder() { return isTeam; }
    public boolean isTeamSpace() { return isTeam; }
    public boolean isDeleted() { return deleteFlag != 0; }
    public boolean isFile() { return !isDir; }
    /**
     * Linked when a delivery code is stored; linkCode and shareLink mirror it after prepare.
     */
    public boolean isLinked() { return !TextUtils.isEmpty(deliveryCode); }
    public boolean isLink() { return isLinked(); }
    public boolean hasLink() { return isLinked(); }

    public static boolean isLocked(String lockUid) {
        // Both empty and "0" mean no lock, so an entity parsed without lock_uid is unlocked.
        return !TextUtils.isEmpty(lockUid) && !"0".equals(lockUid);
    }

    public static boolean isLockedByOther(String lockUid) {
        // Locked by another user when the lock id is not the current AppContext.userId;
        // isLockedByMe covers the remaining locked case.
        return isLocked(lockUid) && !lockUid.equals(AppContext.userId);
    }

    public boolean isLocked() { return isLocked(lockUid); }
    public boolean isLockedByMe() { return isLocked() && lockUid.equals(AppContext.userId); }

    /** The user holding the lock. */
    public String getUserId() { return lockUid; }

    public String getSpaceName() { return pathType; }

    /** The downloaded copy: download position / path type / path. */
    public File getLocalFile() {
        // The path is built as the download position, "/", pathType and then path, all joined with
        // no other separator.
        return new File(AppPreferences.getInstance().getDownloadPosition(AppContext.userId) + "/" + pathType + path);
    }

    /** A downloaded copy of this revision exists on the device. */
    public boolean isLocal() {
        File f = getLocalFile();
        // Only the length is compared with bytes, not the hash, so a regular file of the matching
        // size counts as this revision.
        return f.isFile() && f.length() == bytes;
    }

    /** A preview copy is already in the thumbnail cache. */
    public boolean isCached() {
        // Looks up the thumbnail cache by name alone, so the space and folder do not affect the
        // result.
        return new File(StorageUtil.getThumbCachePath(AppContext.getInstance(), name)).exists();
    }

    /** An original image that is not on the device yet (the preview shows a scaled copy). */
    public boolean hasOriginal() {
        return bytes > 0 && !isLocal();
    }

    /**
     * The icon rule lives in FavoriteFile, and FavoriteFile.fromFileEntity runs on every call.
     */
    public int getIconResId() { return FavoriteFile.fromFileEntity(this).getIconResId(); }
    public int getIconRes() { return getIconResId(); }
    public int getIconResource() { return getIconResId(); }

    /** "size  time" for files, the time alone for folders. */
    public String getInfo() {
        return isDir ? modifyTime : StorageUtil.formatSize(bytes) + "  " + modifyTime;
    }

    public String getInfoText() { return getInfo(); }
    public String getDescription() { return getInfo(); }
    public String getSizeInfo() { return StorageUtil.formatSize(bytes); }

    // ---------------- database ----------------

    private ContentValues toValues() {
        // Only stored fields go into the row. Alias and reply-only fields are never written;
        // prepare rebuilds the aliases after reading.
        ContentValues v = new ContentValues();
        v.put("_parent", parentPath);
        v.put("_order", order);
        v.put("_name", name);
        v.put("_path", path);
        v.put("_parent_neid", parentNeid);
        v.put("_sub_path", subPath);
        v.put("_nsid", nsid);
        v.put("_rev", rev);
        v.put("_bytes", bytes);
        v.put("_creator", creator);
        v.put("_hash", hash);
        v.put("_access_mode", accessMode);
        v.put("_delivery_code", deliveryCode);
        // Booleans are put as Boolean values, which SQLite keeps as 1 or 0; bool() reads them back
        // with != 0.
        v.put("_has_more_version", hasHistoryVersion);
        v.put("_is_dir", isDir);
        v.put("_share_dir", shareDir);
        v.put("_is_shared", isShared);
        v.put("_lock_uid", lockUid);
        v.put("_is_deleted", deleteFlag);
        v.put("_is_team", isTeam);
        v.put("_team_id", teamId);
        v.put("_modified", modifyTime);
        v.put("_cursor", cursor);
        v.put("_has_more", hasMore);
        v.put("_neid", neid);
        v.put("_path_type", pathType);
        v.put("_share_to_personal", shareToPersonal);
        v.put("_from", from);
        v.put("_prefix_neid", prefixNeid);
        v.put("_is_bookmark", isBookmark);
        v.put("_has_docs_lock", hasDocsLock);
        v.put("_authable", authable);
        v.put("_comment_num", commentNum);
        v.put("_bookmark_id", bookmarkId);
        v.put("_folder_dc_type", folderDcType);
        v.put("_access_restriction", accessRestriction);
        v.put("_region_id", regionId);
        v.put("_updator", updator);
        v.put("_utime", utime);
        v.put("_is_virus", isVirus);
        v.put("_version", version);
        return v;
    }

    /**
     * The inverse of toValues, column by column. A column added to one must also be added to the
     * other and to an upgrade method.
     */
    private static FileEntity fromCursor(Cursor c) {
        FileEntity e = new FileEntity();
        // str turns NULL text into "". This matters for rows written before later columns were
        // added, since those columns hold NULL.
        e.parentPath = str(c, "_parent");
        e.order = c.getInt(c.getColumnIndex("_order"));
        e.name = str(c, "_name");
        e.path = str(c, "_path");
        e.parentNeid = c.getInt(c.getColumnIndex("_parent_neid"));
        e.subPath = str(c, "_sub_path");
        e.nsid = str(c, "_nsid");
        e.rev = str(c, "_rev");
        e.bytes = c.getLong(c.getColumnIndex("_bytes"));
        e.creator = str(c, "_creator");
        e.hash = str(c, "_hash");
        e.accessMode = c.getInt(c.getColumnIndex("_access_mode"));
        e.deliveryCode = str(c, "_delivery_code");
        e.hasHistoryVersion = bool(c, "_has_more_version");
        e.isDir = bool(c, "_is_dir");
        e.shareDir = bool(c, "_share_dir");
        e.isShared = bool(c, "_is_shared");
        e.lockUid = str(c, "_lock_uid");
        e.deleteFlag = c.getInt(c.getColumnIndex("_is_deleted"));
        e.isTeam = bool(c, "_is_team");
        e.teamId = c.getInt(c.getColumnIndex("_team_id"));
        e.modifyTime = str(c, "_modified");
        e.cursor = str(c, "_cursor");
        e.hasMore = bool(c, "_has_more");
        e.neid = c.getInt(c.getColumnIndex("_neid"));
        e.pathType = str(c, "_path_type");
        e.shareToPersonal = bool(c, "_share_to_personal");
        e.from = str(c, "_from");
        e.prefixNeid = str(c, "_prefix_neid");
        e.isBookmark = bool(c, "_is_bookmark");
        e.hasDocsLock = bool(c, "_has_docs_lock");
        e.authable = bool(c, "_authable");
        e.commentNum = c.getInt(c.getColumnIndex("_comment_num"));
        e.bookmarkId = c.getInt(c.getColumnIndex("_bookmark_id"));
        e.folderDcType = c.getInt(c.getColumnIndex("_folder_dc_type"));
        e.accessRestriction = c.getInt(c.getColumnIndex("_access_restriction"));
        e.regionId = c.getInt(c.getColumnIndex("_region_id"));
        e.updator = str(c, "_updator");
        e.utime = str(c, "_utime");
        e.isVirus = bool(c, "_is_virus");
        e.version = str(c, "_version");
        // prepare re-derives the name and parent from the path and fills the aliases, which the
        // row does not hold.
        e.prepare();
        return e;
    }

    private static String str(Cursor c, String col) {
        String s = c.getString(c.getColumnIndex(col));
        return s == null ? "" : s;
    }

    private static boolean bool(Cursor c, String col) {
        return c.getInt(c.getColumnIndex(col)) != 0;
    }

    private static List<FileEntity> query(String selection, String[] args, String orderBy, String limit) {
        // limit is passed through as SQLite's LIMIT text: "1" takes one row, "20,50" skips 20 rows
        // and takes 50, and null means no limit.
        Cursor c = db().query(TABLE, null, selection, args, null, null, orderBy, limit);
        List<FileEntity> list = new ArrayList<>();
        try {
            while (c.moveToNext()) list.add(fromCursor(c));
        } finally {
            // Closing in finally frees the cursor even if a row fails to convert.
            c.close();
        }
        return list;
    }

    private static FileEntity first(List<FileEntity> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    public static FileEntity findByPath(String path, String pathType) {
        return first(query("_path=? AND _path_type=?", new String[]{path, pathType}, null, "1"));
    }

    /** rootId is the neid of the space root (prefix_neid); 0 matches any root. */
    public static FileEntity findByPath(String path, String pathType, int rootId) {
        if (rootId == 0) return findByPath(path, pathType);
        return first(query("_path=? AND _path_type=? AND _prefix_neid=?",
                new String[]{path, pathType, String.valueOf(rootId)}, null, "1"));
    }

    public static FileEntity findByPath(String path, String pathType, String from, String prefixNeid) {
        // A null from or prefixNeid matches the empty string, which is what clean and str store
        // for missing text.
        return first(query("_path=? AND _path_type=? AND _from=? AND _prefix_neid=?",
                new String[]{path, pathType, from == null ? "" : from, prefixNeid == null ? "" : prefixNeid}, null, "1"));
    }

    public static FileEntity queryByPath(String path, String pathType) {
        return findByPath(path, pathType);
    }

    public static List<FileEntity> queryListByPath(String path, String pathType) {
        return query("_path=? AND _path_type=?", new String[]{path, pathType}, null, null);
    }

    /** A stored entry with this neid whose neid is one of the comma-separated ids asked for. */
    public static FileEntity find(String fileIds, int neid) {
        // Wrapping both the list and the id in commas makes the match exact. fileIds "12, 3"
        // becomes ",12,3,", which contains ",3," but not ",2,". A null list skips the check, so
        // any stored entry with that neid is returned.
        if (fileIds != null && !("," + fileIds.replace(" ", "") + ",").contains("," + neid + ",")) return null;
        return first(query("_neid=?", new String[]{String.valueOf(neid)}, null, "1"));
    }

    public static List<FileEntity> queryChildren(String parentPath, String pathType, FileSortOrder order, int offset, int limit) {
        // The third argument excludes a row whose path equals the parent path, so a folder never
        // lists itself. offset and limit form "offset,limit", so 0 and 50 give "0,50".
        return query("_parent=? AND _path_type=? AND _path<>?", new String[]{parentPath, pathType, parentPath},
                order == null ? null : order.toString(), offset + "," + limit);
    }

    public static List<FileEntity> queryChildren(FileEntity folder, FileSortOrder order, int offset, int limit) {
        return queryChildren(folder.path, folder.pathType, order, offset, limit);
    }

    public static List<FileEntity> loadChildren(FileEntity folder, FileSortOrder order, int offset, int limit) {
        return queryChildren(folder, order, offset, limit);
    }

    public static int getTotalCount(FileEntity folder) {
        // Uses the same selection as queryChildren, so this count matches what paging returns.
        Cursor c = db().getReadableDb().rawQuery("SELECT COUNT(*) FROM metadata WHERE _parent=? AND _path_type=? AND _path<>?",
                new String[]{folder.path, folder.pathType, folder.path});
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /** Writes the row, keyed by path (the table's unique index). */
    public void save() {
        // prepare runs first so that the stored name and parent match the path.
        prepare();
        ContentValues v = toValues();
        // Update-then-insert: the row matched by path alone is replaced, and a new row is inserted
        // only when update changed none.
        if (db().update(TABLE, v, "_path=?", new String[]{path}) == 0) {
            db().insert(TABLE, v);
        }
    }

    public void saveOrUpdate() {
        save();
    }

    public void delete() {
        // Removes only this row; its subtree stays, unlike with clearLocal.
        deleteEntry(path, pathType, neid);
    }

    /** Drops the stored row so the next listing reads the entry from the server again. */
    public void invalidate() {
        db().delete(TABLE, "_path=? AND _path_type=?", new String[]{path, pathType});
    }

    /** Reloads the stored values of this entry, if it is stored. */
    public void refresh() {
        FileEntity stored = findByPath(path, pathType);
        if (stored == null) return;
        // fromCursor always leaves selected false, so the flag is saved before the copy and
        // restored after it.
        boolean checked = selected;
        // Copies every public instance field by reflection, including the aliases and reply-only
        // fields. The stored copy's aliases come from prepare, and its reply-only fields such as
        // linkUrl and fileNum hold defaults, so those are reset here.
        for (java.lang.reflect.Field f : FileEntity.class.getFields()) {
            // Static fields such as the sort orders and patterns are skipped.
            if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
            try {
                f.set(this, f.get(stored));
            } catch (IllegalAccessException ignored) {
                // public fields are always accessible
            }
        }
        selected = checked;
    }

    /** Clears the parent's delta cursor so its next listing fetches fresh content. */
    public void updateParent() {
        // prepare derives parentPath from the path; without it, a freshly built entity would
        // target a row with an empty parent path.
        prepare();
        ContentValues v = new ContentValues();
        // Writes an empty cursor, not NULL, and touches only the parent row in the same space.
        v.put("_cursor", "");
        db().update(TABLE, v, "_path=? AND _path_type=?", new String[]{parentPath, pathType});
    }

    /** Removes a deleted entry, and its subtree, from the cache. */
    public void clearLocal() {
        deleteEntry(path, pathType, neid);
        // The entry row is deleted by path, space and neid, and the subtree by path prefix within
        // the same space, whatever its neids.
        deleteChildren(path, pathType);
    }

    /** Tells whoever listens on the event bus that this entry changed. */
    public void notifyChanged() {
        // Posts the entity itself as the event, so subscribers receive a FileEntity, not an
        // EventMessage.
        EventBus.getDefault().post(this);
    }

    public static void deleteEntry(String path, String pathType, int neid) {
        db().delete(TABLE, "_path=? AND _path_type=? AND _neid=?", new String[]{path, pathType, String.valueOf(neid)});
    }

    public static void deleteChildren(String path, String pathType) {
        // The trailing slash keeps siblings out. For "/a" the prefix is "/a/" (length 3), which
        // matches "/a/b" and "/a/b/c" but not "/ab". For "/" the prefix is "/" itself, so every
        // row of the space except "/" is deleted.
        String prefix = "/".equals(path) ? "/" : path + "/";
        // SQLite's substr counts from 1, so substr(_path, 1, 3) is the first three characters.
        db().delete(TABLE, "_path_type=? AND substr(_path, 1, ?)=? AND _path<>?",
                new String[]{pathType, String.valueOf(prefix.length()), prefix, path});
    }

    /** Empties a folder (delta reset): its children and their subtrees. */
    public static void clearFolder(int neid, String path, String pathType) {
        // Delegates to deleteChildren, so the folder's own row is kept.
        deleteChildren(path, pathType);
    }

    /** An entry gone from the server, with its subtree. parentPath is the folder being synced. */
    public static void deleteItem(String path, String parentPath, String pathType) {
        db().delete(TABLE, "_path=? AND _path_type=?", new String[]{path, pathType});
        // Removes the entry by path and space, then its subtree by prefix.
        deleteChildren(path, pathType);
    }

    public static void deleteAll() {
        // With no selection, every row of the table is removed.
        db().delete(TABLE, null, null);
    }

    public static void clearAll() { deleteAll(); }
    public static void clearFileEntities() { deleteAll(); }

    // ---------------- schema upgrades (DatabaseHelper.onUpgrade) ----------------

    private static void addColumns(SQLiteDatabase db, String... columns) {
        // SQLite's ALTER TABLE adds one column per statement, so each column gets its own
        // statement; existing rows hold NULL in the new columns.
        for (String c : columns) db.execSQL("ALTER TABLE metadata ADD COLUMN " + c);
    }

    /** Version 11 stored entries without their space; the cache is dropped and filled again. */
    public static void upgradeFrom11(SQLiteDatabase db) {
        db.execSQL("DELETE FROM metadata");
    }

    public static void upgradeFrom16(SQLiteDatabase db) {
        // Adding a column that already exists makes SQLite fail, so each upgradeFromN must run
        // only once per database.
        addColumns(db, "_is_shared INTEGER", "_lock_uid TEXT", "_is_deleted INTEGER", "_is_team INTEGER",
                "_team_id INTEGER", "_has_more INTEGER");
    }

    public static void upgradeFrom17(SQLiteDatabase db) {
        addColumns(db, "_neid INTEGER", "_path_type TEXT", "_share_to_personal INTEGER", "_from TEXT");
    }

    public static void upgradeFrom19(SQLiteDatabase db) {
        addColumns(db, "_prefix_neid TEXT");
    }

    public static void upgradeFrom20(SQLiteDatabase db) {
        addColumns(db, "_is_bookmark INTEGER", "_has_docs_lock INTEGER", "_authable INTEGER",
                "_comment_num INTEGER", "_bookmark_id INTEGER");
    }

    public static void upgradeFrom27(SQLiteDatabase db) {
        addColumns(db, "_parent_neid INTEGER");
    }

    public static void upgradeFrom28(SQLiteDatabase db) {
        // _version holds the rev_index text, which prepare parses into revision and versionNo.
        addColumns(db, "_version TEXT");
    }

    public static void upgradeFrom30(SQLiteDatabase db) {
        addColumns(db, "_folder_dc_type INTEGER");
    }

    public static void upgradeFrom31(SQLiteDatabase db) {
        addColumns(db, "_access_restriction INTEGER", "_region_id INTEGER");
    }

    public static void upgradeFrom33(SQLiteDatabase db) {
        addColumns(db, "_updator TEXT", "_utime TEXT");
    }

    public static void upgradeFrom35(SQLiteDatabase db) {
        addColumns(db, "_is_virus INTEGER");
    }
}
