/*
 * Turns privilege values into localized labels and numeric codes, reading strings through
 * AppContext or a passed Context. getPrivilegeLabel maps a colon-joined type string.
 * getPrivilegeLabelByCode and getPrivilegeCode map the same twelve integer values to a label and a
 * code respectively. In both of those, only 1599 depends on isMember. buildPrivilegeSummary builds
 * a short slash-separated list from separate BitFlags checks.
 */
package com.zalsatec.util.helper;

import android.content.Context;

import com.zalsatec.AppContext;
import com.zalsatec.R;

public class PrivilegeText {

    /**
     * type must be non-null, because a switch on a null String throws NullPointerException.
     * Unknown strings get the same preview label as "preview".
     */
    public static String getPrivilegeLabel(String type) {
        String label;
        switch (type) {
            case "nodelivery:edit":
                label = AppContext.getInstance().getString(R.string.privilege_editor_no_link);
                break;
            case "nodelete:edit":
                label = AppContext.getInstance().getString(R.string.privilege_editor_no_delete);
                break;
            case "edit":
                label = AppContext.getInstance().getString(R.string.privilege_editor);
                break;
            case "forbidden":
                label = AppContext.getInstance().getString(R.string.privilege_forbidden);
                break;
            case "preview":
                label = AppContext.getInstance().getString(R.string.privilege_preview);
                break;
            case "upload":
                label = AppContext.getInstance().getString(R.string.privilege_upload);
                break;
            case "download":
                label = AppContext.getInstance().getString(R.string.privilege_download);
                break;
            case "upload:download":
                label = AppContext.getInstance().getString(R.string.privilege_upload_download);
                break;
            case "upload:download:delivery":
                label = AppContext.getInstance().getString(R.string.privilege_upload_download_link);
                break;
            case "update:download:delivery":
                label = AppContext.getInstance().getString(R.string.privilege_update_download_link);
                break;
            case "upload:delivery":
                label = AppContext.getInstance().getString(R.string.privilege_upload_link);
                break;
            case "download:delivery":
                label = AppContext.getInstance().getString(R.string.privilege_download_link);
                break;
            case "preview:upload":
                label = AppContext.getInstance().getString(R.string.privilege_preview_upload);
                break;
            case "auto_define":
                label = AppContext.getInstance().getString(R.string.privilege_self_defined);
                break;
            default:
                label = AppContext.getInstance().getString(R.string.privilege_preview);
                break;
        }
        return label;
    }

    /**
     * Any value not listed, including negatives, gets the self-defined label.
     */
    public static String getPrivilegeLabelByCode(int code, boolean isMember) {
        String label;
        switch (code) {
            case 0:
                label = AppContext.getInstance().getString(R.string.privilege_forbidden);
                break;
            case 1082:
                label = AppContext.getInstance().getString(R.string.privilege_upload_link);
                break;
            case 1058:
                label = AppContext.getInstance().getString(R.string.privilege_upload);
                break;
            case 1187:
                label = AppContext.getInstance().getString(R.string.privilege_preview_upload);
                break;
            case 1025:
                label = AppContext.getInstance().getString(R.string.privilege_preview);
                break;
            case 1565:
                label = AppContext.getInstance().getString(R.string.privilege_download_link);
                break;
            case 1541:
                label = AppContext.getInstance().getString(R.string.privilege_download);
                break;
            case 1575:
                label = AppContext.getInstance().getString(R.string.privilege_upload_download);
                break;
            case 1599:
                // For 1599, members get the upload/download/link label and non-members the
                // update/download/link label.
                label = (isMember ? AppContext.getInstance().getString(R.string.privilege_upload_download_link) : AppContext.getInstance().getString(R.string.privilege_update_download_link));
                break;
            case 2047:
                label = AppContext.getInstance().getString(R.string.privilege_editor);
                break;
            case 2023:
                label = AppContext.getInstance().getString(R.string.privilege_editor_no_link);
                break;
            case 1727:
                label = AppContext.getInstance().getString(R.string.privilege_editor_no_delete);
                break;

            default:
                label = AppContext.getInstance().getString(R.string.privilege_self_defined);
                break;
        }
        return label;
    }

    /**
     * Runs the checks in a fixed order: preview, upload, download, link, move, copy, rename,
     * delete, new, update. size counts entries already added, and a check that would add a fourth
     * entry returns the text so far plus "...". Upload, move, rename, delete and new apply only to
     * members; update applies only to non-members.
     */
    public static String buildPrivilegeSummary(Context context, int privilege, boolean isMember) {
        int size = 0;
        String label = "";
        // 预览
        if (BitFlags.isBit1(privilege)) {
            // Preview is checked first, so it can never exceed the limit and needs no size test.
            label = label + context.getResources().getString(R.string.define_privilege_preview) + "/";
            size++;
        }
        // 上传，成员文件才显示
        if (BitFlags.isBit2(privilege) && isMember) {
            // The pre-increment counts this entry before comparing. Example: a member passing the
            // preview, upload, download and link checks gets size 1, 2 and 3 with labels added;
            // link makes size 4, so the result is "preview/upload/download/..." and keeps the
            // slash before the dots.
            if (++size > 3) {
                return label + "...";
            } else {
                label = label + context.getResources().getString(R.string.define_privilege_upload) + "/";
            }
        }
        // 下载
        if (BitFlags.isBit4(privilege)) {
            if (++size > 3) {
                return label + "...";
            } else {
                label = label + context.getResources().getString(R.string.define_privilege_download) + "/";
            }
        }
        // 外链
        if (BitFlags.isBit8(privilege) || BitFlags.isBit16(privilege)) {
            if (++size > 3) {
                return label + "...";
            } else {
                label = label + context.getResources().getString(R.string.define_privilege_link) + "/";
            }
        }
        // 移动，成员文件才显示
        if (BitFlags.isBit256(privilege) && isMember) {
            if (++size > 3) {
                return label + "...";
            } else {
                label = label + context.getResources().getString(R.string.define_privilege_move) + "/";
            }
        }
        // 复制
        if (BitFlags.isBit512(privilege)) {
            if (++size > 3) {
                return label + "...";
            } else {
                label = label + context.getResources().getString(R.string.define_privilege_copy) + "/";
            }
        }
        // 重命名，成员文件才显示
        if (BitFlags.isBit128(privilege) && isMember) {
            if (++size > 3) {
                return label + "...";
            } else {
                label = label + context.getResources().getString(R.string.define_privilege_rename) + "/";
            }
        }
        // 删除，成员文件才显示
        if (BitFlags.isBit64(privilege) && isMember) {
            if (++size > 3) {
                return label + "...";
            } else {
                label = label + context.getResources().getString(R.string.define_privilege_delete) + "/";
            }
        }
        // 创建，成员文件才显示
        if (BitFlags.isBit32(privilege) && isMember) {
            if (++size > 3) {
                return label + "...";
            } else {
                label = label + context.getResources().getString(R.string.define_privilege_new) + "/";
            }
        }
        // 非成员文件同时有创建和上传权限时，显示更新
        if (!isMember && BitFlags.isBit32(privilege) && BitFlags.isBit2(privilege)) {
            if (size + 1 > 3) {
                return label + "...";
            } else {
                label = label + context.getResources().getString(R.string.define_privilege_update) + "/";
            }
        }
        // Removes the trailing "/". With no flags set, label stays empty.
        if (label.length() > 0) {
            label = label.substring(0, label.length() - 1);
        }
        return label;
    }

    /**
     * Values not listed return 3001, and 0 returns 1000. For example, 1599 gives 2003 for a member
     * and 2010 otherwise.
     */
    public static int getPrivilegeCode(int privilege, boolean isMember) {
        int code;
        switch (privilege) {
            case 2047:
                code = 2001;
                break;
            case 2023:
                code = 2013;
                break;
            case 1727:
                code = 2014;
                break;
            case 1599:
                code = isMember ? 2003 : 2010;
                break;
            case 1575:
                code = 2004;
                break;
            case 1565:
                code = 2005;
                break;
            case 1541:
                code = 2006;
                break;
            case 1082:
                code = 2007;
                break;
            case 1058:
                code = 2008;
                break;
            case 1025:
                code = 2009;
                break;
            case 0:
                code = 1000;
                break;
            case 1187:
                code = 2012;
                break;
            default:
                code = 3001;
                break;
        }
        return code;
    }
}
