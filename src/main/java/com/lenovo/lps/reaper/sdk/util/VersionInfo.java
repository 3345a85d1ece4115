/*
 * Reports ROM version strings from system properties and a version file. getInternalVersion tries
 * a property, then a keyed line in /etc/version.conf, then the display id. Once a lookup gives a
 * non-empty result it is kept in a static field, and later calls skip the lookups.
 * getDisplayVersion reads the display id on every call, with "none" as the fallback.
 */
package com.lenovo.lps.reaper.sdk.util;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public final class VersionInfo {

    private static boolean enabled = false;

    private static String internalVersion = null;
    
    /**
     * Returns the text after the first comma of the first line containing key. A line with no
     * comma comes back whole, because indexOf gives -1 and substring starts at 0. A missing file
     * or read error gives "Unavailable", which is non-empty and so ends the fallback chain in
     * getInternalVersion. No matching line gives null.
     */
    private static String readVersionFromFile(String key) {
        try {
            String s = "/etc/version.conf";
            BufferedReader bufferedreader = new BufferedReader(
                    new FileReader(s), 1024);
            try {
                String item = null;
                while (true) {
                    item = bufferedreader.readLine();
                    if (item == null) {
                        break;
                    } else {
                        if (item.indexOf(key) == -1) {
                            continue;
                        }

                        int position = item.indexOf(',');
                        String version = item.substring(position + 1,
                                item.length());
                        return version;
                        
                    }
                }
            } finally {
                // Closed in finally, so the early return from the loop still releases the reader.
                bufferedreader.close();
            }
        } catch (IOException ioexception) {
            return "Unavailable";
        }

        return null;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static String getInternalVersion() {
        // full version of internal ROM
        if (TextUtils.isEmpty(internalVersion)) {
            internalVersion = SystemPropertyUtil.get("ro.product.sw.internal.version",
                    null);
        }
       
        if (TextUtils.isEmpty(internalVersion)) {
            internalVersion = readVersionFromFile("internal_framework");
        }
        
        if (TextUtils.isEmpty(internalVersion)) {
            internalVersion = SystemPropertyUtil.get("ro.build.display.id", "none");
        }

        return internalVersion;
    }

    public static String getDisplayVersion() {
        // display version of the ROM
        return SystemPropertyUtil.get("ro.build.display.id", "none");
    }

}
