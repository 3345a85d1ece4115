/*
 * Models one grant of a privilege to an agent, built from server JSON and passed between Android
 * components as a Parcelable. fromJson reads the raw fields and derives a display label. For
 * privilege ids above 3000 it swaps the name for the one held in PrivilegeCache, or flags the
 * entry when the cache lacks that id. The parcel constructor and writeToParcel must keep the same
 * field order.
 */
package com.zalsatec.model.impower;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalsatec.util.helper.PrivilegeText;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImPowerInfo implements Parcelable {
    public String agentName;    // 被授权人名称
    public int agentId;         // 被授权人id
    public String privilegeName;    // 权限名称
    public String privilegeDisplayName;    // 权限显示名称
    public int privilegeId;     // 权限id, 大于3000时从权限缓存中查找
    public String agentType;    // 被授权人类型
    /**
     * Stays -1 only for objects made with the no-arg constructor and never filled in; fromJson and
     * the parcel constructor both overwrite it.
     */
    public int allowedMask = -1;
    public boolean subteamInheritable = false;
    public String extraInfo;
    public boolean privilegeMissing = false; // 权限缓存中找不到该权限
    public String email;        // 被授权人邮箱（搜索结果）
    public boolean useCustomPrivilege; // 自定义权限（privilege_id 为 -1）

    public ImPowerInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; each boolean travels as one
     * byte, where any non-zero value means true.
     */
    protected ImPowerInfo(Parcel in) {
        this.agentName = in.readString();
        this.agentId = in.readInt();
        this.privilegeName = in.readString();
        this.privilegeDisplayName = in.readString();
        this.privilegeId = in.readInt();
        this.agentType = in.readString();
        this.allowedMask = in.readInt();
        this.subteamInheritable = in.readByte() != 0;
        this.extraInfo = in.readString();
        this.privilegeMissing = in.readByte() != 0;
        this.email = in.readString();
        this.useCustomPrivilege = in.readByte() != 0;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.agentName);
        dest.writeInt(this.agentId);
        dest.writeString(this.privilegeName);
        dest.writeString(this.privilegeDisplayName);
        dest.writeInt(this.privilegeId);
        dest.writeString(this.agentType);
        dest.writeInt(this.allowedMask);
        dest.writeByte(this.subteamInheritable ? (byte) 1 : (byte) 0);
        dest.writeString(this.extraInfo);
        dest.writeByte(this.privilegeMissing ? (byte) 1 : (byte) 0);
        dest.writeString(this.email);
        dest.writeByte(this.useCustomPrivilege ? (byte) 1 : (byte) 0);
    }

    public static final Parcelable.Creator<ImPowerInfo> CREATOR = new Parcelable.Creator<ImPowerInfo>() {
        @Override
        public ImPowerInfo createFromParcel(Parcel in) {
            return new ImPowerInfo(in);
        }

        @Override
        public ImPowerInfo[] newArray(int size) {
            return new ImPowerInfo[size];
        }
    };

    /**
     * Missing keys fall back to the org.json opt defaults, so an absent agent_id or privilege_id
     * gives 0 rather than an error.
     */
    public static ImPowerInfo fromJson(JSONObject obj) {
        ImPowerInfo powerInfo = new ImPowerInfo();
        powerInfo.agentId = obj.optInt("agent_id");
        powerInfo.agentName = obj.optString("agent_name");
        powerInfo.agentType = obj.optString("agent_type");
        powerInfo.privilegeId = obj.optInt("privilege_id");
        powerInfo.privilegeName = obj.optString("privilege_name");
        // The label comes from the JSON name first; the cache branch below may replace both the
        // name and the label.
        powerInfo.privilegeDisplayName = PrivilegeText.getPrivilegeLabel(powerInfo.privilegeName);
        powerInfo.allowedMask = obj.optInt("allowed_mask");
        powerInfo.subteamInheritable = obj.optBoolean("is_subteam_inheritable");
        // A privilege_id of -1 marks a custom privilege; since -1 is not above 3000, the cache is
        // not consulted for it.
        powerInfo.useCustomPrivilege = powerInfo.privilegeId == -1;

        // Example: id 3005 found in the cache gets the cache name as both its name and its display
        // label. If 3005 is not found, the JSON name and its label are kept and privilegeMissing
        // is set.
        if (powerInfo.privilegeId > 3000) { // 特殊权限处理
            // An unloaded cache holds an empty list, so a lookup made before the asynchronous load
            // finishes behaves like a miss.
            PrivilegeInfo pi = PrivilegeCache.getInstance().findById(powerInfo.privilegeId);
            if (pi != null) {
                powerInfo.privilegeName = pi.name;
                powerInfo.privilegeDisplayName = powerInfo.privilegeName;
            } else { // 权限缓存中没有该权限
                powerInfo.privilegeMissing = true;
            }
        }

        return powerInfo;
    }

    /**
     * Converts each array element in index order, so the result has the same length and order as
     * the input.
     */
    public static ArrayList<ImPowerInfo> listFromJson(JSONArray array) {
        ArrayList<ImPowerInfo> result = new ArrayList<>();
        for (int i = 0; i < array.length(); ++i) {
            result.add(fromJson(array.optJSONObject(i)));
        }
        return result;
    }
}
