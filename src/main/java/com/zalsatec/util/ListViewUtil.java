/*
 * Measures the pixel height a ListView needs to show all of its rows, or at most a given number of
 * them. It inflates and measures each row from the adapter and adds one divider between each pair
 * of rows.
 */
package com.zalsatec.util;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListViewUtil {
	public static int getListViewHeight(ListView lv) {
		ListAdapter adapter = lv.getAdapter();
		if (adapter == null) {
			return 0;
		} else {
			int totalHeight = 0;
			for (int i = 0; i < adapter.getCount(); i++) {
				View listItem = adapter.getView(i, null, lv);
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}
			// n rows have n - 1 dividers, so three rows with a 2 px divider add 4 px.
			totalHeight += lv.getDividerHeight() * (adapter.getCount() - 1);
			return totalHeight;
		}
	}

	public static int getListViewHeight(ListView listView, int barnum) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return 0;
		} else {
			
				if (adapter.getCount()<barnum) {
				barnum=adapter.getCount();
			}

			int totalHeight = 0;
			for (int i = 0; i <barnum; i++) {
				View listItem = adapter.getView(i, null, listView);
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}
			totalHeight += listView.getDividerHeight() * (barnum - 1);
			return totalHeight;
		}
	}
}
