/*
 * Shows the comment actions as white rows over a translucent dark layer that fills the menu's
 * area. A row tap hides the menu and calls the matching listener method, while a tap on the layer
 * outside the rows hides it and calls onDismiss instead. The copy row is always present, and the
 * screen turns the reply, resend and delete rows on or off with the show methods.
 */
package com.zalsatec.view.menu;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.zalsatec.R;

/**
 * The actions on one comment (copy, reply, resend, delete); the screen shows it and picks which
 * rows apply. A tap beside the rows dismisses it.
 */
public class CommentPopupMenu extends BottomSheetMenu {
    private OnMenuItemClickListener listener;
    private final TextView replyItem, resendItem, deleteItem;

    public CommentPopupMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        // An alpha of 96 out of 255 darkens what lies behind, and the rows get their own white
        // background below.
        setBackgroundColor(Color.argb(96, 0, 0, 0));
        addItem(R.string.comment_menu_copy, new Runnable() {
            public void run() { if (listener != null) listener.onCopy(); }
        });
        replyItem = addItem(R.string.comment_reply, new Runnable() {
            public void run() { if (listener != null) listener.onReply(); }
        });
        resendItem = addItem(R.string.comment_menu_resend, new Runnable() {
            public void run() { if (listener != null) listener.onResend(); }
        });
        deleteItem = addItem(R.string.delete, new Runnable() {
            public void run() { if (listener != null) listener.onDelete(); }
        });
        // This runs after every row exists, so each row paints white instead of letting the
        // translucent panel show through.
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).setBackgroundColor(Color.WHITE);
        // Rows handle their own taps, so only taps on the layer itself reach this; a row tap never
        // calls onDismiss.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                if (listener != null) listener.onDismiss();
            }
        });
    }

    public void setOnItemClickListener(OnMenuItemClickListener l) {
        this.listener = l;
    }

    public void showReplyItem(boolean show) {
        replyItem.setVisibility(show ? VISIBLE : GONE);
    }

    public void showResendItem(boolean show) {
        resendItem.setVisibility(show ? VISIBLE : GONE);
    }

    public void showDeleteItem(boolean show) {
        deleteItem.setVisibility(show ? VISIBLE : GONE);
    }

    public interface OnMenuItemClickListener {
        void onCopy();

        void onReply();

        void onResend();

        void onDelete();

        void onDismiss();
    }
}
