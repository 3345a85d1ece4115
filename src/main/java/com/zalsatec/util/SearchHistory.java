/*
 * Stores search history in a private SharedPreferences file, mapping each search text to a
 * timestamp. loadHistory merges the stored entries into a caller's list, newest first. saveHistory
 * writes the first eight entries of a list, and clearHistory removes every stored entry.
 */
package com.zalsatec.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalsatec.AppContext;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SearchHistory {

    public static class SearchHistoryItem {
        public String key;
        public long timestamp;
    }

    private SharedPreferences prefs;
    private static SearchHistory instance;

    public static SearchHistory getInstance() {
        synchronized (SearchHistory.class) {
            if (instance == null) {
                return new SearchHistory();
            }
            return instance;
        }
    }

    private SearchHistory() {
        prefs = AppContext.getInstance().getSharedPreferences("searching_history", Context.MODE_PRIVATE);
    }

    public void loadHistory(List<SearchHistoryItem> transferItems) {
        if (null == transferItems) {
            return;
        }

        Map<String, ?> all = prefs.getAll();
        Iterator<String> iterator = all.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // Every stored value must be a Long; any other type fails this cast.
            Long timestamp = (Long) (all.get(key));
            int insertIndex = 0;
            // Skips entries whose timestamp is at least the new one, so a list sorted newest first
            // stays sorted and ties go after existing items: inserting 5 into [9, 5, 2] gives [9,
            // 5, 5, 2].
            while (insertIndex < transferItems.size() && transferItems.get(insertIndex).timestamp >= timestamp) {
                insertIndex++;
            }

            SearchHistoryItem item = new SearchHistoryItem();
            item.key = key;
            item.timestamp = timestamp;

            transferItems.add(insertIndex, item);
        }
    }

    public void saveHistory(List<SearchHistoryItem> transferItems) {

        if (null == transferItems) {
            return;
        }

        int count = Math.min(transferItems.size(), 8);
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < count; i++) {
            SearchHistoryItem item = transferItems.get(i);
            // Keys already stored but not in this list stay in the file; this call only adds or
            // overwrites entries.
            editor.putLong(item.key, item.timestamp);
        }

        editor.commit();
    }

    public void clearHistory() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }


}
