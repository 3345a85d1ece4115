/*
 * Shows a vertical white panel of tappable text rows that starts hidden; subclasses add rows with
 * addItem, and a tap hides the panel before running that row's action. Visibility is the only
 * state. isShowing reads it and show and hide set it, and the menu-named methods go through these
 * three, so a subclass that overrides show or hide changes every caller.
 */
package com.zalsatec.view.menu;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A menu panel of text rows laid out in the screen (hidden until shown). A tap on a row hides the
 * panel and runs the row's action. The menus of view.menu build their rows on it.
 */
public class BottomSheetMenu extends LinearLayout {
    public BottomSheetMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        setVisibility(GONE);
    }

    /**
     * Rows are appended in call order and span the panel's width; the returned view lets a
     * subclass keep the row to toggle it or give it an id.
     */
    protected TextView addItem(int textRes, final Runnable action) {
        TextView row = new TextView(getContext());
        row.setText(textRes);
        row.setTextColor(Color.rgb(33, 33, 33));
        row.setTextSize(16);
        row.setPadding(40, 28, 40, 28);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide runs before the action, so an action that shows a menu is not undone
                // afterwards.
                hide();
                action.run();
            }
        });
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void toggleMenu() {
        if (isShowing()) hide();
        else show();
    }

    public boolean isMenuVisible() {
        return isShowing();
    }

    public void showMenu() {
        show();
    }

    public void hideMenu() {
        hide();
    }
}
