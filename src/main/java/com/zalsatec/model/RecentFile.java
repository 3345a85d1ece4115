/*
 * Builds recent-browse entries either from server JSON or from locally stored favorites, reusing
 * the FavoriteFile fields through copyFrom and adding the access time, link state, collection
 * count and child entries. fromJson recurses into a children array, so a group arrives as one
 * entry holding its members, while fromFavorite fills only the access time and leaves the
 * server-side fields at their defaults.
 */
package com.zalsatec.model;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An entry of the server's recent-browse list: a file, a shared link, or a group of recent images
 * (its children).
 */
public class RecentFile extends FavoriteFile {
    public long recentId;
    public String accessTime = "";
    public String link = "";
    public boolean shared;
    public int collectionCount;
    /** The favorite part of the entry (the entry itself). */
    public FavoriteFile favorite = this;
    private final List<RecentFile> children = new ArrayList<>();

    public static RecentFile fromJson(JSONObject json, Context context) {
        RecentFile r = new RecentFile();
        r.copyFrom(FavoriteFile.fromJson(json));
        r.recentBrowse = 1;
        // A nonzero bookmark_id marks the entry as collected (1) and also becomes onlineId; a
        // missing key gives 0 for both.
        r.collection = json.optInt("bookmark_id") != 0 ? 1 : 0;
        r.onlineId = json.optInt("bookmark_id");
        r.recentId = json.optLong("id");
        r.accessTime = json.optString("access_time");
        // latestTime mirrors the access time, the same value fromFavorite reads back as
        // accessTime.
        r.latestTime = r.accessTime;
        r.link = json.optString("link");
        // Shared when the server sets is_link or any link text came back, e.g. is_link false with
        // a non-empty link still counts as shared.
        r.shared = json.optBoolean("is_link") || r.link.length() > 0;
        r.linkDate = json.optString("link_date");
        r.linkPerson = json.optString("link_person");
        // Falls back on the collection flag, so a bookmarked entry without collection_count reads
        // 1 and any other reads 0.
        r.collectionCount = json.optInt("collection_count", r.collection);
        JSONArray children = json.optJSONArray("children");
        // The null check sits in the loop condition, so a missing children array adds nothing;
        // each child goes through fromJson too, so nested groups are built the same way.
        for (int i = 0; children != null && i < children.length(); i++) {
            r.children.add(fromJson(children.optJSONObject(i), context));
        }
        return r;
    }

    /** A locally stored record (the guest's recent list) as an entry; it has no server id or link. */
    public static RecentFile fromFavorite(FavoriteFile f, Context context) {
        RecentFile r = new RecentFile();
        r.copyFrom(f);
        // Only the access time is taken over; recentId, link and children keep their defaults.
        r.accessTime = f.latestTime;
        return r;
    }

    public long getRecentId() { return recentId; }
    public String getAccessTime() { return accessTime; }
    public List<RecentFile> getChildren() { return children; }
    public String getLink() { return link; }
    public boolean isShared() { return shared; }
    public boolean isFolder() { return isDir != null && isDir; }
}
