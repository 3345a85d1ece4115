/*
 * Holds the metadata of one stored file or folder, filled in through its setters, and carries it
 * between Android components as a Parcelable. A size can arrive either as a byte count or as
 * display text. getSize turns the text into bytes on first demand and caches the result in the
 * size field, while getSizeLabel builds a one-line label from the size and display name. The
 * access checks hand the permission field to AccessUtils. writeToParcel and the Parcel constructor
 * must move the same fields in the same order, and all three constructors share one set of
 * empty-string defaults.
 */
package com.zalsatec.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.zalsatec.R;
import com.zalsatec.c.AccessUtils;
import com.zalsatec.c.AccountValidator;
import com.zalsatec.c.NetworkUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileInfo implements Parcelable {
    /**
     * Android reads this static field to rebuild FileInfo objects from a Parcel, so its reader has
     * to stay paired with the Parcel constructor below.
     */
    public static final Parcelable.Creator CREATOR = new FileInfoCreator();
    private String cachePath = "";
    /**
     * Every constructor starts this as an empty list. It is never written to the parcel, so a copy
     * rebuilt from a parcel always comes back with no children.
     */
    private List children;
    private String displayName;
    private boolean encrypted;
    private String extra;
    private String fileId;
    private String hash;
    private String linkUrl;
    private String localPath;
    private String modifiedTime;
    private String name;
    private String owner;
    private String parentPath;
    private String previewPath = "";
    private String remoteUrl;
    private String revision;
    private String shareLink;
    private long size;
    private String sizeText;
    private String thumbnailPath = "";
    private String thumbnailUrl;
    private String version;
    /**
     * Defaults to 2. For type 1, getSize measures the file at localFilePath instead of parsing
     * sizeText.
     */
    private int fileType = 2;
    private int status = 0;
    private String path = "";
    private boolean directory = false;
    private boolean starred = false;
    private long lastModified = 0;
    /**
     * Defaults to 65535, with every one of the low 16 bits set. The can* methods pass this value
     * to AccessUtils, which decides what each bit allows.
     */
    private int permission = 65535;
    private int flags = 0;
    private int syncState = 0;
    private int errorCode = 0;
    /**
     * This is a separate field from localPath. getSize reads it only for type-1 items, and it also
     * travels through the parcel.
     */
    private String localFilePath = "";
    private String note = "";

    // Prefixes the text with the given prefix; the label is not used.
    public static String indentText(String text, String label, String prefix) {
        if (text != null) {
            // Four spaces separate prefix and text: prefix "2 MB" and text "a.txt" give "2 MB
            // a.txt". A null prefix is joined as the text "null".
            return prefix + "    " + text;
        }
        // A null text gives null rather than the prefix alone, so getSizeLabel returns null for an
        // item whose displayName is null.
        return null;
    }

    public String getExtra() {
        return this.extra;
    }

    public String getSizeLabel(Context context) {
        // Reads the size field directly rather than calling getSize. An item whose size is still 0
        // therefore shows sizeText as stored, while a nonzero size is passed to
        // NetworkUtils.formatSize. The resource string is looked up on both paths.
        if (this.size == 0) {
            return indentText(this.displayName, context.getString(R.string.disk_upload), this.sizeText);
        }
        return indentText(this.displayName, context.getString(R.string.disk_upload), NetworkUtils.formatSize(this.size));
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public String getPath() {
        return this.path;
    }

    public void setPermission(int permission) {
        this.permission = permission;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public String getName() {
        return this.name;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public boolean isDirectory() {
        return this.directory;
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEncrypted() {
        return this.encrypted;
    }

    public String getLocalPath() {
        return this.localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getRemoteUrl() {
        return this.remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public boolean hasRemoteUrl() {
        // False when AccountValidator.isEmpty reports remoteUrl empty or when it holds the literal
        // text "null"; otherwise true.
        return (AccountValidator.isEmpty(this.remoteUrl) || this.remoteUrl.equals("null")) ? false : true;
    }

    public String getModifiedTime() {
        return this.modifiedTime;
    }

    public void setModifiedTime(String modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public String getOwner() {
        return this.owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    // Falls back to the local file length, or parses the size text (e.g. "1.5 MB").
    public long getSize() {
        // The computed value is stored back into size, so the file is measured or the text parsed
        // only while size is still 0. A type-1 item never falls through to sizeText parsing, even
        // when localFilePath is null.
        if (this.size == 0 && this.fileType == 1) {
            if (this.localFilePath != null) {
                // File.length gives 0 for a missing file. In that case size stays 0 and the file
                // is measured again on the next call.
                this.size = new File(this.localFilePath).length();
            }
        } else if (this.size == 0 && this.sizeText != null) {
            float value = 0.0F;
            try {
                // The number is everything before the character that precedes the unit, which
                // assumes exactly one separator. For "512 KB", "KB" is at index 4, so substring(0,
                // 3) is "512" and the result is 512 × 1024 = 524288. The units are tried in the
                // order Byte, KB, MB, GB.
                if (this.sizeText.indexOf("Byte") != -1) {
                    value = Float.valueOf(this.sizeText.substring(0, this.sizeText.indexOf("Byte") - 1));
                } else if (this.sizeText.indexOf("KB") != -1) {
                    value = Float.valueOf(this.sizeText.substring(0, this.sizeText.indexOf("KB") - 1)) * 1024.0F;
                } else if (this.sizeText.indexOf("MB") != -1) {
                    value = Float.valueOf(this.sizeText.substring(0, this.sizeText.indexOf("MB") - 1)) * 1024.0F * 1024.0F;
                } else if (this.sizeText.indexOf("GB") != -1) {
                    value = Float.valueOf(this.sizeText.substring(0, this.sizeText.indexOf("GB") - 1)) * 1024.0F * 1024.0F * 1024.0F;
                }
            } catch (Exception e) {
                // A malformed number throws here, and so does a unit at index 0, which makes the
                // substring end -1. The trace is printed and value stays 0, so size remains 0 and
                // the text is parsed again on the next call. Text with no known unit also leaves
                // 0.
                e.printStackTrace();
            }
            // The cast truncates toward zero, so "0.5 KB" gives 512 and "1.7 Byte" gives 1.
            this.size = (long) value;
        }
        return this.size;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return this.version;
    }

    public String getSizeText() {
        return this.sizeText;
    }

    public void setSizeText(String sizeText) {
        this.sizeText = sizeText;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getParentPath() {
        return this.parentPath;
    }

    public void setParentPath(String parentPath) {
        this.parentPath = parentPath;
    }

    public int getStatusCode() {
        return this.status;
    }

    public void setPreviewPath(String previewPath) {
        this.previewPath = previewPath;
    }

    public int getPermission() {
        return this.permission;
    }

    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }

    public boolean canDelete() {
        return AccessUtils.canDelete(this.permission);
    }

    public boolean canDownload() {
        return AccessUtils.canDownload(this.permission);
    }

    public boolean canUpload() {
        return AccessUtils.canUpload(this.permission);
    }

    public boolean canShare() {
        return AccessUtils.canShare(this.permission);
    }

    public boolean canRename() {
        return AccessUtils.canRename(this.permission);
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int i) {
        // The order of these writes is the wire format. The Parcel constructor reads the fields in
        // exactly this sequence, so adding, removing or reordering a write needs the same change
        // there, or every later field is read from the wrong bytes.
        parcel.writeInt(this.fileType);
        parcel.writeInt(this.status);
        parcel.writeString(this.fileId);
        parcel.writeString(this.path);
        parcel.writeString(this.revision);
        parcel.writeString(this.name);
        parcel.writeString(this.localFilePath);
        parcel.writeString(this.hash);
        parcel.writeString(this.note);
        parcel.writeString(this.displayName);
        parcel.writeString(this.linkUrl);
        parcel.writeString(this.parentPath);
        // Each boolean travels as a single byte, 1 or 0, and is read back as true for any nonzero
        // byte.
        parcel.writeByte(this.directory ? (byte) 1 : (byte) 0);
        parcel.writeLong(this.size);
        parcel.writeString(this.sizeText);
        parcel.writeByte(this.starred ? (byte) 1 : (byte) 0);
        parcel.writeLong(this.lastModified);
        parcel.writeString(this.cachePath);
        parcel.writeString(this.previewPath);
        parcel.writeString(this.thumbnailPath);
        parcel.writeString(this.shareLink);
        parcel.writeInt(this.permission);
        parcel.writeByte(this.encrypted ? (byte) 1 : (byte) 0);
        parcel.writeInt(this.flags);
        parcel.writeString(this.localPath);
        parcel.writeString(this.remoteUrl);
        parcel.writeString(this.thumbnailUrl);
        parcel.writeString(this.owner);
        parcel.writeString(this.version);
        parcel.writeString(this.modifiedTime);
        parcel.writeInt(this.syncState);
        parcel.writeInt(this.errorCode);
        parcel.writeString(this.extra);
    }

    public FileInfo() {
        // Every String field that lacks an initializer is set to an empty string here, so a fresh
        // object returns "" rather than null from those getters. version starts at "0".
        this.fileId = "";
        this.revision = "";
        this.name = "";
        this.hash = "";
        this.displayName = "";
        this.linkUrl = "";
        this.parentPath = "";
        this.sizeText = "";
        this.shareLink = "";
        this.localPath = "";
        this.remoteUrl = "";
        this.thumbnailUrl = "";
        this.owner = "";
        this.version = "0";
        this.modifiedTime = "";
        this.extra = "";
        this.children = new ArrayList();
    }

    /**
     * Applies the same defaults as the no-argument constructor, then replaces the default type 2
     * with the given fileType.
     */
    public FileInfo(int fileType) {
        this.fileId = "";
        this.revision = "";
        this.name = "";
        this.hash = "";
        this.displayName = "";
        this.linkUrl = "";
        this.parentPath = "";
        this.sizeText = "";
        this.shareLink = "";
        this.localPath = "";
        this.remoteUrl = "";
        this.thumbnailUrl = "";
        this.owner = "";
        this.version = "0";
        this.modifiedTime = "";
        this.extra = "";
        this.children = new ArrayList();
        this.fileType = fileType;
    }

    public FileInfo(Parcel parcel) {
        this.fileId = "";
        this.revision = "";
        this.name = "";
        this.hash = "";
        this.displayName = "";
        this.linkUrl = "";
        this.parentPath = "";
        this.sizeText = "";
        this.shareLink = "";
        this.localPath = "";
        this.remoteUrl = "";
        this.thumbnailUrl = "";
        this.owner = "";
        this.version = "0";
        this.modifiedTime = "";
        this.extra = "";
        this.children = new ArrayList();
        // The parcel values overwrite the defaults above, including strings that were written as
        // null. children is the only field left at its default.
        this.fileType = parcel.readInt();
        this.status = parcel.readInt();
        this.fileId = parcel.readString();
        this.path = parcel.readString();
        this.revision = parcel.readString();
        this.name = parcel.readString();
        this.localFilePath = parcel.readString();
        this.hash = parcel.readString();
        this.note = parcel.readString();
        this.displayName = parcel.readString();
        this.linkUrl = parcel.readString();
        this.parentPath = parcel.readString();
        this.directory = parcel.readByte() != 0;
        this.size = parcel.readLong();
        this.sizeText = parcel.readString();
        this.starred = parcel.readByte() != 0;
        this.lastModified = parcel.readLong();
        this.cachePath = parcel.readString();
        this.previewPath = parcel.readString();
        this.thumbnailPath = parcel.readString();
        this.shareLink = parcel.readString();
        this.permission = parcel.readInt();
        this.encrypted = parcel.readByte() != 0;
        this.flags = parcel.readInt();
        this.localPath = parcel.readString();
        this.remoteUrl = parcel.readString();
        this.thumbnailUrl = parcel.readString();
        this.owner = parcel.readString();
        this.version = parcel.readString();
        this.modifiedTime = parcel.readString();
        this.syncState = parcel.readInt();
        this.errorCode = parcel.readInt();
        this.extra = parcel.readString();
    }
}
