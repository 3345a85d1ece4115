/*
 * Keeps a share link's settings in one Serializable object that serves both as the draft sent when
 * creating a link and as the parsed server answer. fromJson maps the server's keys onto the
 * fields, and controlInfo, being transient, is dropped whenever the object is serialized.
 */
package com.zalsatec.model.link;

import com.zalsatec.model.FileEntity;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A share link as the share menu drafts it (what creating a link sends) and as the server answers
 * it. privilege holds the mode letters (p preview, r download, w upload).
 */
public class ShareLinkInfo implements Serializable {
    public FileEntity fileEntity;
    public int fileId;
    public String name = "";
    public String privilege = "";
    public String password = "";
    public boolean autoPassword;
    public int linkMode;
    public int passwordMode;
    public String expiration = "";
    /**
     * -1 is both the starting value and what fromJson stores when dl_limit is absent.
     */
    public int downloadLimit = -1;
    public boolean loginRequired;
    public String description = "";
    public boolean remindEnabled;
    /** Print/auto-delete settings of a secure link (not kept when the draft is passed on). */
    public transient JSONObject controlInfo;
    /** 0 anyone, 1 colleagues, 2 chosen people. */
    public int receiverSetting;
    /** 0 approved, 1 pending, 4 rejected. */
    public int approvalState;
    public boolean expired;
    public String url = "";
    public String linkCode = "";

    public static ShareLinkInfo fromJson(JSONObject json) {
        ShareLinkInfo info = new ShareLinkInfo();
        // A null answer yields a blank object with the field defaults, e.g. downloadLimit -1 and
        // empty strings, rather than throwing.
        if (json == null) return info;
        // fromJson never sets fileEntity, autoPassword, remindEnabled or controlInfo; they keep
        // their defaults.
        info.fileId = json.optInt("neid");
        info.name = json.optString("name");
        // The server's mode string is stored as privilege.
        info.privilege = json.optString("mode");
        info.password = json.optString("password");
        info.expiration = json.optString("expiration");
        info.downloadLimit = json.optInt("dl_limit", -1);
        info.loginRequired = json.optBoolean("login_required");
        info.description = json.optString("description");
        info.receiverSetting = json.optInt("receiver_setting");
        info.approvalState = json.optInt("approval");
        // expired is read from the delivery_expired key.
        info.expired = json.optBoolean("delivery_expired");
        info.url = json.optString("url");
        // linkCode comes from the code key, separate from the full url.
        info.linkCode = json.optString("code");
        info.linkMode = json.optInt("link_mode");
        info.passwordMode = json.optInt("password_mode");
        return info;
    }
}
