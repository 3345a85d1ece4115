/*
 * Puts a ListView inside a BottomSheetMenu and adds one more row for adding a group; the screen
 * supplies the list's adapter. A list tap reports the position and hides the panel, while the add
 * row only reports. hide tells the popup listener and then the main bottom bar, but only when the
 * panel was actually showing.
 */
package com.zalsatec.view.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalsatec.R;

/**
 * A panel listing the rows of an adapter (the favorite groups) with an "add" row under them. A
 * picked row is reported by position; hiding the panel tells both listeners.
 */
public class BottomPopupListMenu extends BottomSheetMenu {
    private final ListView listView;
    private PopupListListener popupListener;
    private MainBottomBarListener mainBottomBarListener;

    public BottomPopupListMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        listView = new ListView(context);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The choice is reported before hide, so the listener acts on it before
                // onMenuHidden arrives.
                if (popupListener != null) popupListener.onItemSelected(position);
                hide();
            }
        });
        // Unlike a list tap, this row does not hide the panel.
        addItem(R.string.favorite_group_add, new Runnable() {
            public void run() { if (popupListener != null) popupListener.onAddGroupClick(); }
        });
    }

    public void setAdapter(ListAdapter adapter) {
        listView.setAdapter(adapter);
    }

    public void setOnPopupListListener(PopupListListener l) {
        this.popupListener = l;
    }

    public void setMainBottomBarListener(MainBottomBarListener l) {
        this.mainBottomBarListener = l;
    }

    @Override
    public void hide() {
        // Read before super.hide changes it, so hiding an already hidden panel tells nobody and
        // repeated calls do not refresh twice.
        boolean was = isShowing();
        super.hide();
        if (!was) return;
        if (popupListener != null) popupListener.onMenuHidden();
        if (mainBottomBarListener != null) mainBottomBarListener.onRefresh();
    }

    public interface PopupListListener {
        void onAddGroupClick();

        void onItemSelected(int position);

        void onMenuHidden();
    }

    /** The screen under the panel: told to bring its own bottom bar back once the panel hides. */
    public interface MainBottomBarListener {
        void onRefresh();
    }
}
