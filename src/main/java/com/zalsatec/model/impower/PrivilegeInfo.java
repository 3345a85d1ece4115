/*
 * Describes a privilege definition parsed from server JSON; copy builds a separate object with the
 * same id, name and mask.
 */
package com.zalsatec.model.impower;

import org.json.JSONObject;

public class PrivilegeInfo {
    public int id;
    public String name;

    public boolean inheritable = false;
    public int allowedMask = 0;

    /**
     * Only id, name and allowed_mask are read; inheritable keeps its false default.
     */
    public static PrivilegeInfo fromJson(JSONObject obj) {
        PrivilegeInfo pi = new PrivilegeInfo();

        pi.id = obj.optInt("id");
        pi.name = obj.optString("name");
        pi.allowedMask = obj.optInt("allowed_mask");

        return pi;
    }

    public PrivilegeInfo copy() {
        PrivilegeInfo result = new PrivilegeInfo();
        result.id = this.id;
        result.name = this.name;
        result.allowedMask = this.allowedMask;
        return result;
    }
}
