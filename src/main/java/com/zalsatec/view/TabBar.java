/*
 * Builds four equally wide tab cells in code, each a TextView whose view id is its tab constant,
 * so a click's id and a selectTab argument are the same value. mark selects and recolours the tab
 * with that id and clears the rest. selectTab then reports the id to the listener.
 */
package com.zalsatec.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsatec.R;

/**
 * The main screen's bottom tabs: 100 files, 101 common, 102 transfers, 103 settings. A tap, or
 * selectTab, marks the tab and reports it; the common tab carries the count of new notices.
 */
public class TabBar extends LinearLayout implements View.OnClickListener {
    /**
     * The values must stay consecutive: the tab at index i gets id TAB_FILES + i, in LABELS order.
     */
    public static final int TAB_FILES = 100, TAB_COMMON = 101, TAB_TRANSPORT = 102, TAB_SETTINGS = 103;
    private static final int[] LABELS = {R.string.tab_files, R.string.tab_common, R.string.tab_transport, R.string.tab_settings};
    private final TextView[] tabs = new TextView[LABELS.length];
    private final TextView noticeBadge;
    private TabBarListener listener;

    public TabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setBackgroundColor(Color.rgb(245, 245, 245));
        TextView badge = null;
        for (int i = 0; i < LABELS.length; i++) {
            FrameLayout cell = new FrameLayout(context);
            TextView tab = new TextView(context);
            // Example: a click on the tab at index 2 reports 102, TAB_TRANSPORT.
            tab.setId(TAB_FILES + i);
            tab.setText(LABELS[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, 24, 0, 24);
            tab.setOnClickListener(this);
            cell.addView(tab, new FrameLayout.LayoutParams(-1, -2));
            // Only the cell for index 1 gets the badge, laid over the top-right of its tab.
            if (TAB_FILES + i == TAB_COMMON) {
                badge = new TextView(context);
                badge.setBackgroundResource(R.drawable.bg_tab_notice);
                badge.setTextColor(Color.WHITE);
                badge.setTextSize(10);
                badge.setVisibility(GONE);
                cell.addView(badge, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT));
            }
            tabs[i] = tab;
            addView(cell, new LayoutParams(0, -2, 1));
        }
        noticeBadge = badge;
        mark(TAB_COMMON); // MainActivity opens on the common page
    }

    public void setOnTabBarClickListener(TabBarListener l) {
        this.listener = l;
    }

    public void selectTab(int tabId) {
        mark(tabId);
        if (listener != null) listener.onTabBarClick(tabId);
    }

    /** Shows the number of new notices on the common tab; 0 hides it. */
    public void showNotice(Context context, int count) {
        // Text is capped, so 150 shows "99+"; zero or a negative count hides the badge.
        noticeBadge.setText(count > 99 ? "99+" : String.valueOf(count));
        noticeBadge.setVisibility(count > 0 ? VISIBLE : GONE);
    }

    private void mark(int tabId) {
        for (TextView tab : tabs) {
            boolean on = tab.getId() == tabId;
            tab.setSelected(on);
            // The selected tab is blue and the others grey. An id outside 100..103 leaves every
            // tab unselected.
            tab.setTextColor(on ? Color.rgb(30, 136, 229) : Color.rgb(97, 97, 97));
        }
    }

    @Override
    public void onClick(View v) {
        selectTab(v.getId());
    }

    public interface TabBarListener {
        void onTabBarClick(int tabId);
    }
}
