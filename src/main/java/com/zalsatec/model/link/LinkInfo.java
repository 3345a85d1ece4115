/*
 * Holds one shared link's data. fromJson fills the read fields from a server JSON object, then
 * copies neId, code, mode and onlyStaff into the neid, deliveryCode, mode and staffOnly fields
 * used when a link is sent. Missing keys fall back to the org.json opt defaults: empty string, 0
 * or false.
 */
package com.zalsatec.model.link;

import com.zalsatec.model.FileEntity;

import java.io.Serializable;

import org.json.JSONObject;

public class LinkInfo implements Serializable {
    public int approvalState;
    public String comment;
    public String milestoneDesc;
    public boolean canPreview;
    public boolean canWrite;
    public boolean canRead;
    public String password;
    public String expiration;
    public String url;
    public int neId;
    public String code;
    public boolean deliveryExpired;
    /**
     * Starts at -1, but fromJson overwrites it, and optInt yields 0 when rest_dl is missing.
     */
    public int restDownloads = -1;
    public boolean mirrorOutdated;
    public String name;
    public int security;
    public FileEntity file;
    public JSONObject rawJson;
    public boolean expired;
    public String remark;
    public String extraInfo;
    public boolean onlyStaff;
    // what a new or edited link is sent with (neid/deliveryCode: the same as neId/code)
    public int neid;
    public String deliveryCode;
    public String mode = "r";
    public int downloadLimit;
    public boolean latestVersion = true;
    public boolean staffOnly;
    public String securitySetting = "";
    public String applicantReason = "";
    public int requestApproval;


    /**
     * Fields not read here keep their defaults. These include file, rawJson, expired, remark,
     * extraInfo and sending-only ones such as downloadLimit.
     */
    public static LinkInfo fromJson(JSONObject jsonLink) {
        LinkInfo linkInfo = new LinkInfo();
        linkInfo.name = jsonLink.optString("name");
        linkInfo.security = jsonLink.optInt("security");
        linkInfo.approvalState = jsonLink.optInt("approval");
        linkInfo.onlyStaff = jsonLink.optInt("only_staff") == 1;
        String mode = jsonLink.optString("mode");
        // Each letter is checked on its own, so "rw" sets canRead and canWrite; an absent mode
        // reads as "" and leaves all three false.
        if (mode.contains("p")) {
            linkInfo.canPreview = true;
        }
        if (mode.contains("w")) {
            linkInfo.canWrite = true;
        }
        if (mode.contains("r")) {
            linkInfo.canRead = true;
        }
        linkInfo.password = jsonLink.optString("password");
        linkInfo.expiration = jsonLink.optString("expiration");
        linkInfo.url = jsonLink.optString("url");
        linkInfo.neId = jsonLink.optInt("neid");
        linkInfo.code = jsonLink.optString("code");
        linkInfo.neid = linkInfo.neId;
        linkInfo.deliveryCode = linkInfo.code;
        linkInfo.mode = mode;
        linkInfo.staffOnly = linkInfo.onlyStaff;
        linkInfo.deliveryExpired = jsonLink.optBoolean("delivery_expired");
        linkInfo.restDownloads = jsonLink.optInt("rest_dl");
        // Only a mirror_version of exactly 1 counts as current; a missing key reads as 0, so the
        // link is then marked outdated.
        linkInfo.mirrorOutdated = jsonLink.optInt("mirror_version") != 1;
        linkInfo.comment = jsonLink.optString("comment");
        linkInfo.milestoneDesc = jsonLink.optString("milestone_desc");
        return linkInfo;
    }


}
