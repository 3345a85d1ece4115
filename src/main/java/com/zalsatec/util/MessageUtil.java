/*
 * Turns each user action into one statistics record and hands it to StatReporter. Each public
 * method fixes a record type and a "type" value, plus counts or settings where there are any. All
 * of them go through send, which packs key/value pairs into a JSONObject.
 */
package com.zalsatec.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User-behaviour counts (downloads, shares, uploads, links, transfers), sent through
 * StatReporter as statistics records.
 */
public final class MessageUtil {

    /**
     * The pairs are read as key, value, key, value; an odd last argument has no partner and is
     * ignored, because the loop needs i + 1 < length.
     */
    private static void send(String statType, Object... pairs) {
        JSONObject content = new JSONObject();
        try {
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                // Every even-position argument is cast to String, so a key of any other type
                // throws ClassCastException, which this method does not catch.
                content.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            // A failing put is only logged, and the record is still reported with the pairs added
            // before the failure.
            e.printStackTrace();
        }
        StatReporter.report(statType, content);
    }

    // Download buttons of the lists and the photo viewer.
    public static void trackAction() { send("download_click", "type", "collection"); }
    public static void trackDownload() { send("download_click", "type", "collection_batch"); }
    public static void recordClick() { send("download_click", "type", "photo"); }
    public static void statSingleDownload() { send("download_click", "type", "single"); }
    public static void statBatchDownload() { send("download_click", "type", "batch"); }
    public static void reportDownloadClick() { send("download_click", "type", "file_list"); }

    // Share buttons.
    public static void trackShare() { send("share_click", "type", "collection"); }
    public static void statShare() { send("share_click", "type", "common"); }
    public static void reportShareClick() { send("share_click", "type", "file_list"); }
    public static void recordShareClick() { send("share_click", "type", "photo"); }
    public static void notifyShare() { send("share_click", "type", "recent_photo"); }

    // Uploads: the menu entry chosen, and the number of files queued from each kind of picker.
    public static void reportUploadClick(String type) { send("upload_click", "type", type); }
    /**
     * For example, show("camera", 3) reports upload_complete with {"type":"camera","count":3}.
     */
    public static void show(String type, int count) { send("upload_complete", "type", type, "count", count); }

    // Links.
    public static void recordFileType(String type) { send("link_share_file_type", "type", type); }
    public static void recordShareType(String type) { send("link_share_type", "type", type); }
    public static void recordLinkAction(String type) { send("link_share_cancel", "type", type); }
    public static void reportShareSettings(String validity, String password, String permission) {
        send("link_share_setting", "validity", validity, "password", password, "permission", permission);
    }

    /**
     * Size and speed go into the record as given; nothing is converted here.
     */
    public static void sendTransferMessage(String type, long size, long speed) {
        send("transfer_complete", "type", type, "size", size, "speed", speed);
    }

    /** How the main screen was closed: logout, back key twice, or by the system. */
    public static void handleLogout(boolean logout, boolean backPressed) {
        // Logout wins over the back key: (true, true) reports "logout", (false, true) reports
        // "back", and (false, false) reports "system".
        send("main_exit", "type", logout ? "logout" : backPressed ? "back" : "system");
    }
}
