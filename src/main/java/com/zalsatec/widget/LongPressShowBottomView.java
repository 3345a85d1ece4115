/*
 * Bottom bar for long-press selection, with collection, share, delete, download and more buttons
 * inflated from a layout. This view listens to all five buttons and forwards their clicks to a
 * SelectionListener. show and hide only flip the shown flag and call onShow or onHide; they do not
 * change visibility. computeScroll keeps the scrolling flag in step with the Scroller, and while
 * the scroller runs, show and hide do nothing.
 */
package com.zalsatec.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Scroller;

import com.zalsatec.R;
import com.zalsatec.listener.SelectionListener;
import com.zalsatec.util.InitUtils;

public class LongPressShowBottomView extends LinearLayout implements View.OnClickListener {
    public RadioButton collectionButton = null;
    public RadioButton shareButton = null;
    public RadioButton deleteButton = null;
    public RadioButton downloadButton = null;
    /**
     * Must be set before any button is clicked, since onClick calls it without a null check.
     */
    public SelectionListener statusListener;
    public RadioButton moreButton = null;
    private Scroller scroller;
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * True while computeScroll sees the scroller animating; it blocks both show and hide.
     */
    private Boolean scrolling = Boolean.valueOf(false);
    public boolean shown = false;
    private int mode = 1;

    public LongPressShowBottomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public LongPressShowBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LongPressShowBottomView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        setDescendantFocusability(262144);
        setFocusable(true);
        this.scroller = new Scroller(context);
        // Screen size is read once, when the view is built.
        this.screenWidth = InitUtils.getScreenWidth();
        this.screenHeight = InitUtils.getScreenHeight();
        setBackgroundColor(Color.argb(255, 238, 238, 238));
        setOrientation(1);
        View.inflate(context, R.layout.longpress_folder_show_bottom, this);
        this.collectionButton = (RadioButton) findViewById(R.id.folder_show_bottom_collection);
        this.shareButton = (RadioButton) findViewById(R.id.folder_show_bottom_share);
        this.deleteButton = (RadioButton) findViewById(R.id.folder_show_bottom_delete);
        this.downloadButton = (RadioButton) findViewById(R.id.folder_show_bottom_download);
        this.moreButton = (RadioButton) findViewById(R.id.folder_show_bottom_more);
        this.collectionButton.setOnClickListener(this);
        this.shareButton.setOnClickListener(this);
        this.deleteButton.setOnClickListener(this);
        this.downloadButton.setOnClickListener(this);
        this.moreButton.setOnClickListener(this);
    }

    public void show() {
        // Already shown or still scrolling means no change and no callback, so show called twice
        // gives a single onShow.
        if (!this.shown && !this.scrolling.booleanValue()) {
            this.shown = true;
            Log.d("isShow", "true");
            notifyStatusListener();
        }
    }

    public void hide() {
        if (this.shown && !this.scrolling.booleanValue()) {
            this.shown = false;
            Log.d("isShow", "false");
            notifyStatusListener();
        }
    }

    public boolean isPanelShown() {
        return this.shown;
    }

    @Override
    public void computeScroll() {
        // While an animation runs, scrollTo moves the content and postInvalidate schedules the
        // next frame, which calls this again; once the scroller is done, scrolling turns false.
        if (this.scroller.computeScrollOffset()) {
            scrollTo(this.scroller.getCurrX(), this.scroller.getCurrY());
            postInvalidate();
            this.scrolling = Boolean.valueOf(true);
        } else {
            this.scrolling = Boolean.valueOf(false);
        }
        super.computeScroll();
    }

    /**
     * Reports the flag's current value, so it is only called after show or hide has flipped it;
     * with no listener set it does nothing.
     */
    public void notifyStatusListener() {
        if (this.statusListener != null) {
            if (this.shown) {
                this.statusListener.onShow();
            } else {
                this.statusListener.onHide();
            }
        }
    }

    public void setOnStatusListener(SelectionListener l) {
        this.statusListener = l;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.folder_show_bottom_collection:
                this.statusListener.onCollect();
                return;
            case R.id.folder_show_bottom_delete:
                this.statusListener.onDelete();
                return;
            case R.id.folder_show_bottom_share:
                this.statusListener.onShare();
                return;
            case R.id.folder_show_bottom_more:
                // The more button itself is passed to the listener along with the call.
                this.statusListener.onMore(this.moreButton);
                return;
            case R.id.folder_show_bottom_download:
                this.statusListener.onDownload();
                return;
            default:
                return;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Each of these setters passes its flag straight to setEnabled: true enables the button and
     * false disables it.
     */
    public void setCollectionDisabled(boolean disable) {
        this.collectionButton.setEnabled(disable);
    }

    public void setShareDisabled(boolean disable) {
        this.shareButton.setEnabled(disable);
    }

    public void setDownloadDisabled(boolean disable) {
        this.downloadButton.setEnabled(disable);
    }

    public void setDeleteDisabled(boolean disable) {
        this.deleteButton.setEnabled(disable);
    }
}
