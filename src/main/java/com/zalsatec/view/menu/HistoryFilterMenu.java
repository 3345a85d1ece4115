/*
 * A drop-down popup with two rows: a tap closes it, then reports which row was picked. Every
 * close, whether by tap, outside touch or toggle, is also reported through onPopupDismissed. The
 * listener can be set after construction, since each callback reads the field when it fires and
 * does nothing while it is null.
 */
package com.zalsatec.view.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalsatec.R;

/** Picks which history versions to list: all, or the marked ones. */
public class HistoryFilterMenu extends PopupWindow {
    private HistoryFilterListener listener;

    public HistoryFilterMenu(Context context) {
        super(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        // The loop variable is final, so each row's click handler keeps its own string id, which
        // onClick compares to choose the callback.
        for (final int text : new int[]{R.string.history_filter_all, R.string.history_filter_marked}) {
            TextView row = new TextView(context);
            row.setText(text);
            row.setTextColor(Color.rgb(33, 33, 33));
            row.setPadding(40, 28, 60, 28);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (listener == null) return;
                    if (text == R.string.history_filter_all) listener.onAllVersionSelected();
                    else listener.onMarkedVersionSelected();
                }
            });
            content.addView(row);
        }
        setContentView(content);
        setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        // Being focusable and outside-touchable lets the back key or a touch outside the popup
        // close it, which also reaches onPopupDismissed.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() { if (listener != null) listener.onPopupDismissed(); }
        });
    }

    public void setListener(HistoryFilterListener l) {
        this.listener = l;
    }

    /**
     * Calling this while the popup is open closes it instead, so a single anchor button both opens
     * and closes it.
     */
    public void toggle(View anchor) {
        if (isShowing()) dismiss();
        else showAsDropDown(anchor);
    }

    public interface HistoryFilterListener {
        void onAllVersionSelected();

        void onMarkedVersionSelected();

        void onPopupDismissed();
    }
}
