/*
 * Builds notice items from server JSON. Each object yields a category, content, URL and display
 * time, and the array overload converts a whole JSONArray in index order.
 */
package com.zalsatec.model.message;

import com.zalsatec.util.DateUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeItem {
    public String category;
    public String content;
    public String time;
    public String url;

    public static NoticeItem fromJson(JSONObject jsonObject) {
        NoticeItem item = new NoticeItem();
        item.category = jsonObject.optString("category");
        item.content = jsonObject.optString("content");
        // ctime is read as a long (0 if absent) and passed to DateUtil.formatTime to get the
        // display string.
        item.time = DateUtil.formatTime(jsonObject.optLong("ctime"));
        item.url = jsonObject.optString("url");
        return item;
    }

    public static ArrayList<NoticeItem> fromJson(JSONArray responseData) {
        ArrayList<NoticeItem> items = new ArrayList<>();
        for (int i = 0; i < responseData.length(); i++) {
            items.add(NoticeItem.fromJson(responseData.optJSONObject(i)));
        }
        return items;
    }
}
