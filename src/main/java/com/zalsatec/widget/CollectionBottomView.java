/*
 * Builds the collection bottom bar from a layout and keeps two flags: shown, which decides between
 * the start and finish callbacks, and collected, which decides what the collect button reports.
 * initView looks up the eight buttons, registers this view as their click listener and calls
 * setCurrentType(0) to start in the collection layout. setCancelText and setCollectionState set
 * the collected flag that onClick reads. computeScroll tracks whether the Scroller is still
 * running; while it is, show and hide do nothing.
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
import com.zalsatec.model.listener2.BottomBarListener;

/**
 * Bottom action bar for collection items. show and hide only flip the shown flag and notify
 * statusListener; they do not change visibility themselves. Button clicks are forwarded to the
 * same listener. Page 1 (offline files) shows the refresh and cancel-offline buttons, the other
 * pages the collection buttons.
 */
public class CollectionBottomView extends LinearLayout implements View.OnClickListener {
    public RadioButton favoriteButton = null;
    public RadioButton shareButton = null;
    public RadioButton deleteButton = null;
    public RadioButton downloadButton = null;
    public RadioButton propertyButton = null;
    public RadioButton commentButton = null, refreshOfflineButton = null, cancelOfflineButton = null;
    /**
     * True only while the collect button's label equals the file_dis_attention string; only
     * setCancelText changes it.
     */
    private boolean collected;
    public BottomBarListener statusListener;
    private Scroller scroller;
    /**
     * Set by computeScroll while the scroller animates; show and hide return without any change
     * while it is true.
     */
    private Boolean scrolling = Boolean.valueOf(false);
    /**
     * Public, so writing it from outside changes what the is-shown methods report without
     * notifying the listener.
     */
    public boolean shown = false;

    public CollectionBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CollectionBottomView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        setDescendantFocusability(262144);
        setFocusable(true);
        this.scroller = new Scroller(context);
        // Opaque light grey with red, green and blue all at 238.
        setBackgroundColor(Color.argb(255, 238, 238, 238));
        setOrientation(1);
        View.inflate(context, R.layout.collection_bottom_view, this);
        this.favoriteButton = (RadioButton) findViewById(R.id.collection_bottom_calcel_collection);
        this.shareButton = (RadioButton) findViewById(R.id.collection_bottom_share);
        this.deleteButton = (RadioButton) findViewById(R.id.collection_bottom_delete);
        this.downloadButton = (RadioButton) findViewById(R.id.collection_bottom_download);
        this.propertyButton = (RadioButton) findViewById(R.id.collection_bottom_property);
        this.commentButton = (RadioButton) findViewById(R.id.collection_bottom_comment);
        this.refreshOfflineButton = (RadioButton) findViewById(R.id.collection_bottom_refresh_offline);
        this.cancelOfflineButton = (RadioButton) findViewById(R.id.collection_bottom_cancel_offline);
        this.commentButton.setOnClickListener(this);
        this.refreshOfflineButton.setOnClickListener(this);
        this.cancelOfflineButton.setOnClickListener(this);
        // setCurrentType never touches propertyButton, so it stays hidden unless a caller shows
        // it.
        this.propertyButton.setVisibility(GONE);
        // Must come after all the findViewById calls, because it changes the visibility of those
        // buttons.
        setCurrentType(0);
        this.favoriteButton.setOnClickListener(this);
        this.shareButton.setOnClickListener(this);
        this.deleteButton.setOnClickListener(this);
        this.downloadButton.setOnClickListener(this);
        this.propertyButton.setOnClickListener(this);
    }

    /**
     * Returns early when already shown, so calling show twice gives only one onSelectModeStarted.
     */
    public void show() {
        if (this.shown || this.scrolling.booleanValue()) {
            return;
        }
        this.shown = true;
        Log.d("isShow", "true");
        notifyStatusListener();
    }

    /**
     * Mirrors show: only a shown, non-scrolling bar flips to hidden and reports
     * onSelectModeFinished.
     */
    public void hide() {
        if (this.shown && !this.scrolling.booleanValue()) {
            this.shown = false;
            Log.d("isShow", "false");
            notifyStatusListener();
        }
    }

    /**
     * isPanelShown, isShowing and isOpened all return the same flag.
     */
    public boolean isPanelShown() {
        return this.shown;
    }

    public boolean isShowing() {
        return this.shown;
    }

    public boolean isOpened() {
        return this.shown;
    }

    /**
     * Goes through hide, so it is ignored while the scroller runs.
     */
    public void close() {
        hide();
    }

    /** CommonFragment's page: 1 offline files; 0 recent and 2 collected files. */
    public void setCurrentType(int type) {
        // Type 1 makes the offline buttons visible and hides the collection buttons; any other
        // value, not just 0 and 2, gives the reverse.
        int offline = type == 1 ? VISIBLE : GONE, online = type == 1 ? GONE : VISIBLE;
        this.refreshOfflineButton.setVisibility(offline);
        this.cancelOfflineButton.setVisibility(offline);
        this.favoriteButton.setVisibility(online);
        this.shareButton.setVisibility(online);
        this.deleteButton.setVisibility(online);
        this.downloadButton.setVisibility(online);
        this.commentButton.setVisibility(online);
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset is true while an animation is running; scrollTo moves the content
        // and postInvalidate asks for another frame, which calls this again until the scroller
        // finishes and scrolling returns to false.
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
     * Reports the current state of shown, so it must be called after the flag changes; with no
     * listener set it does nothing.
     */
    public void notifyStatusListener() {
        if (this.statusListener != null) {
            if (this.shown) {
                this.statusListener.onSelectModeStarted();
            } else {
                this.statusListener.onSelectModeFinished();
            }
        }
    }

    public void setOnStatusListener(BottomBarListener l) {
        this.statusListener = l;
    }

    @Override
    public void onClick(View view) {
        // statusListener is used without a null check here, so setOnStatusListener must run before
        // any button can be clicked; the delete button is forwarded as onMoreAction.
        switch (view.getId()) {
            case R.id.collection_bottom_download:
                this.statusListener.onDownloadAction();
                return;
            case R.id.collection_bottom_comment:
                this.statusListener.onCommentAction();
                return;
            case R.id.collection_bottom_delete:
                this.statusListener.onMoreAction();
                return;
            case R.id.collection_bottom_share:
                this.statusListener.onShareAction();
                return;
            case R.id.collection_bottom_calcel_collection:
                // Collected items are taken out of the collection, others are collected.
                if (this.collected) {
                    this.statusListener.onCancelAction();
                } else {
                    this.statusListener.onCollectAction();
                }
                return;
            case R.id.collection_bottom_refresh_offline:
                this.statusListener.onOfflineRefreshAction();
                return;
            case R.id.collection_bottom_cancel_offline:
                this.statusListener.onOfflineCancelAction();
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
     * Disabled buttons receive no clicks, so onClick never reports their actions.
     */
    public void setEnableFavorite(boolean enable) {
        this.favoriteButton.setEnabled(enable);
    }

    public void setEnableShare(boolean enable) {
        this.shareButton.setEnabled(enable);
    }

    public void setEnableDelete(boolean enable) {
        this.deleteButton.setEnabled(enable);
    }

    public void setEnableDownload(boolean enable) {
        this.downloadButton.setEnabled(enable);
    }

    public void setEnableProperty(boolean enable) {
        this.propertyButton.setEnabled(enable);
    }

    public void setEnableComment(boolean enable) {
        this.commentButton.setEnabled(enable);
    }

    public void setEnableRefreshOffline(boolean enable) {
        this.refreshOfflineButton.setEnabled(enable);
    }

    public void setEnableCancelOffline(boolean enable) {
        this.cancelOfflineButton.setEnabled(enable);
    }

    /** The label of the collect button; the text that cancels marks the items as collected. */
    public void setCancelText(String text) {
        // Any text other than file_dis_attention clears the flag; for example, the file_attention
        // text makes a later click call onCollectAction.
        this.favoriteButton.setText(text);
        this.collected = text.equals(getContext().getString(R.string.file_dis_attention));
    }

    public void setCollectionState(boolean collected) {
        // Goes through setCancelText so the label and the flag always change together; true picks
        // file_dis_attention and sets the flag.
        setCancelText(getContext().getString(collected ? R.string.file_dis_attention : R.string.file_attention));
    }
}
