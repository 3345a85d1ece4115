/*
 * Builds the two texts shown for a link-history row, its expiry and its privilege label, from the
 * flags and expiration held in a LinkInfo.
 */
package com.zalsatec.util;

import android.content.Context;

import com.zalsatec.R;
import com.zalsatec.model.link.LinkInfo;
import com.zalsatec.util.helper.PrivilegeText;

/** Texts of a row in the link history. */
public final class LinkUtils {
    public static String getExpireText(LinkInfo link, Context context) {
        if (link.expired || link.deliveryExpired) {
            return context.getString(R.string.util_expired);
        }
        return DateUtil.formatExpiration(link.expiration, context);
    }

    /** The privilege label for what the link allows: download (read), upload (write), preview. */
    public static String getPrivilegeText(LinkInfo link, Context context) {
        // The read and write flags choose the key, and preview matters only for write-only links:
        // read+write gives "upload:download", read alone "download", write with preview
        // "preview:upload", write alone "upload", and neither "preview".
        String key = link.canRead && link.canWrite ? "upload:download" : link.canRead ? "download"
                : link.canWrite ? (link.canPreview ? "preview:upload" : "upload") : "preview";
        return PrivilegeText.getPrivilegeLabel(key);
    }
}
