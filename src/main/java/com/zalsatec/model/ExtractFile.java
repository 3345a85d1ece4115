/*
 * Models the entries that a server-side package listing returns and turns its JSON array into a
 * list, skipping elements that are not objects. Each entry picks an icon from its folder flag or
 * its file extension. encrypted and selected are never read from the entry JSON, so they start
 * false.
 */
package com.zalsatec.model;

import com.zalsatec.R;
import com.zalsatec.util.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** An entry inside a server-side package (zip, rar, ...), as the extract status reply lists it. */
public class ExtractFile implements Serializable {
    public String path = "";
    public boolean dir;
    public long size;
    public String mimeType = "";
    public String metaUrl = "";
    public String downloadUrl = "";
    public String previewUrl = "";
    public int childCount;
    /** The whole package is encrypted (set from the reply's info). */
    public boolean encrypted;
    public boolean selected;

    public static List<ExtractFile> fromJsonArray(JSONArray array) {
        List<ExtractFile> list = new ArrayList<>();
        // array must not be null, since its length is read directly.
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o == null) continue;
            ExtractFile f = new ExtractFile();
            f.path = o.optString("path");
            // A path ending in "/" marks a folder even when is_dir is missing or false.
            f.dir = o.optBoolean("is_dir") || f.path.endsWith("/");
            f.size = o.optLong("size");
            f.mimeType = o.optString("mime_type");
            f.metaUrl = o.optString("meta_url");
            f.downloadUrl = o.optString("download_url");
            f.previewUrl = o.optString("preview_url");
            f.childCount = o.optInt("child_count");
            list.add(f);
        }
        return list;
    }

    public boolean isDirectory() {
        return dir;
    }

    public int getIconRes() {
        if (dir) return R.drawable.img_folder;
        int dot = path.lastIndexOf('.');
        // Takes the text after the last dot and lowercases it, so "Report.PDF" gives "pdf"; a name
        // with no dot gives "".
        return FileUtils.getIconByExtension(dot < 0 ? "" : path.substring(dot + 1).toLowerCase());
    }
}
