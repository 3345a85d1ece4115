/*
 * Shows a stack of folders as a row of tappable crumbs that scrolls to the right end. The view
 * keeps the caller's own stack, not a copy. A tap on an earlier crumb pops that stack down to it,
 * rebuilds the row, and passes the new top to the listener.
 */
package com.zalsatec.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsatec.model.ExtractFile;

import java.util.Stack;

/**
 * The folder path inside a package, one crumb per folder of the stack given by setDate. A tap on
 * a crumb pops the stack back to that folder and reports it.
 */
public class BreadCrumbsView extends HorizontalScrollView {
    private final LinearLayout crumbs;
    /**
     * After setDate this is the caller's Stack object, so pops made here are seen by the caller
     * too.
     */
    private Stack<ExtractFile> stack = new Stack<ExtractFile>();
    private OnCrumbClickListener listener;

    public BreadCrumbsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        crumbs = new LinearLayout(context);
        addView(crumbs);
    }

    public void setDate(Stack<ExtractFile> pathStack) {
        this.stack = pathStack;
        refresh();
    }

    public void setPostionChangeListener(OnCrumbClickListener l) {
        this.listener = l;
    }

    /**
     * Rebuilds every crumb from scratch; call it after changing the stack from outside.
     */
    public void refresh() {
        crumbs.removeAllViews();
        for (int i = 0; i < stack.size(); i++) {
            final int depth = i;
            String path = stack.get(i).path;
            // One trailing slash is removed before the last segment is taken: "/docs/img/" gives
            // "img". A root of "/" stays "/", and its label is empty.
            String trimmed = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
            TextView crumb = new TextView(getContext());
            crumb.setText((i == 0 ? "" : " > ") + trimmed.substring(trimmed.lastIndexOf('/') + 1));
            crumb.setPadding(8, 16, 8, 16);
            // The current folder, the last crumb, is dark; the crumbs the user can go back to are
            // blue.
            crumb.setTextColor(i == stack.size() - 1 ? Color.rgb(33, 33, 33) : Color.rgb(30, 136, 229));
            crumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the current folder changes nothing and notifies no one.
                    if (depth == stack.size() - 1) return;
                    while (stack.size() > depth + 1) stack.pop();
                    refresh();
                    if (listener != null) listener.onCrumbClick(stack.peek());
                }
            });
            crumbs.addView(crumb);
        }
        // The scroll is posted so that it runs after the new crumbs have been laid out; otherwise
        // the scroll range would still be the old one.
        post(new Runnable() {
            @Override
            public void run() { fullScroll(FOCUS_RIGHT); }
        });
    }

    public interface OnCrumbClickListener {
        void onCrumbClick(ExtractFile parentFileEntity);
    }
}
