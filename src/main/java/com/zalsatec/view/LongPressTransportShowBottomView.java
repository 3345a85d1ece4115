/*
 * Shows and hides a bottom bar with delete and update buttons, and passes both its visibility
 * changes and button taps to one TransportMenuListener. The constructor inflates the layout, wires
 * both buttons to this view's onClick and starts the bar hidden. showMenu and hideMenu change the
 * flag and the visibility together. They notify the listener only when the state actually changes.
 */
package com.zalsatec.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.zalsatec.R;

/** The bar under the transfer list while tasks are selected: delete, and update (re-run). */
public class LongPressTransportShowBottomView extends LinearLayout implements View.OnClickListener {
    private final RadioButton deleteButton, updateButton;
    private final View updateLayout;
    private TransportMenuListener listener;
    /**
     * This flag is changed only by showMenu and hideMenu, so it follows their calls rather than
     * the view's actual visibility.
     */
    private boolean showing;

    public LongPressTransportShowBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        inflate(context, R.layout.layout_transport_bottom_menu, this);
        deleteButton = (RadioButton) findViewById(R.id.transport_bottom_delete);
        updateButton = (RadioButton) findViewById(R.id.transport_bottom_update);
        updateLayout = findViewById(R.id.ll_transport_bottom_update);
        deleteButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);
        setVisibility(GONE);
    }

    public void setOnTransportMenuListener(TransportMenuListener l) {
        this.listener = l;
    }

    public boolean isMenuShowing() {
        return showing;
    }

    public void showMenu() {
        // The early return stops repeated calls from firing onMenuShown twice; hideMenu guards
        // onMenuHidden the same way.
        if (showing) return;
        showing = true;
        setVisibility(VISIBLE);
        if (listener != null) listener.onMenuShown();
    }

    public void hideMenu() {
        if (!showing) return;
        showing = false;
        setVisibility(GONE);
        if (listener != null) listener.onMenuHidden();
    }

    /**
     * Takes a View visibility constant and applies it to the layout around the update button, not
     * to the button alone.
     */
    public void setUpdateVisibility(int visibility) {
        updateLayout.setVisibility(visibility);
    }

    public void setDeleteEnable(boolean enable) {
        deleteButton.setEnabled(enable);
    }

    public void setUpdateEnable(boolean enable) {
        updateButton.setEnabled(enable);
    }

    @Override
    public void onClick(View v) {
        // Any click not on the delete button counts as update, because only the two buttons are
        // wired to this listener.
        if (listener == null) return;
        if (v == deleteButton) listener.onDelete();
        else listener.onUpdate();
    }

    public interface TransportMenuListener {
        void onMenuShown();

        void onMenuHidden();

        void onDelete();

        void onUpdate();
    }
}
