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

/**
 * Bottom action bar for collection items. show and hide only flip the shown flag and notify
 * statusListener; they do not change visibility themselves. Button clicks are forwarded to the
 * same listener.
 */
public class CollectionBottomView extends LinearLayout implements View.OnClickListener {
    public RadioButton favoriteButton = null;
    public RadioButton shareButton = null;
    public RadioButton deleteButton = null;
    public RadioButton downloadButton = null;
    public RadioButton propertyButton = null;
    public SelectionListener statusListener;
    private Scroller scroller;
    private Boolean scrolling = Boolean.valueOf(false);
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
        setBackgroundColor(Color.argb(255, 238, 238, 238));
        setOrientation(1);
        View.inflate(context, R.layout.collection_bottom_view, this);
        // This button is bound to the cancel-collection id and dispatches onCancelCollect.
        this.favoriteButton = (RadioButton) findViewById(R.id.collection_bottom_calcel_collection);
        this.shareButton = (RadioButton) findViewById(R.id.collection_bottom_share);
        this.deleteButton = (RadioButton) findViewById(R.id.collection_bottom_delete);
        this.downloadButton = (RadioButton) findViewById(R.id.collection_bottom_download);
        this.propertyButton = (RadioButton) findViewById(R.id.collection_bottom_property);
        this.favoriteButton.setOnClickListener(this);
        this.shareButton.setOnClickListener(this);
        this.deleteButton.setOnClickListener(this);
        this.downloadButton.setOnClickListener(this);
        this.propertyButton.setOnClickListener(this);
    }

    public void show() {
        // Ignored when already shown or while the scroller is animating, so the listener gets
        // onShow once per transition. Calls made mid-animation are dropped, not queued.
        if (this.shown || this.scrolling.booleanValue()) {
            return;
        }
        this.shown = true;
        Log.d("isShow", "true");
        notifyStatusListener();
    }

    public void hide() {
        // Same guard as show: only a shown, non-animating bar reports onHide.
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
        // scrolling stays true only while the scroller reports an unfinished animation. It clears
        // on the first frame after the animation ends.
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
     * A null listener means no notification at all.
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
            case R.id.collection_bottom_download:
                this.statusListener.onDownload();
                return;
            case R.id.collection_bottom_property:
                this.statusListener.onProperty();
                return;
            case R.id.collection_bottom_delete:
                this.statusListener.onDelete();
                return;
            case R.id.collection_bottom_share:
                this.statusListener.onShare();
                return;
            case R.id.collection_bottom_calcel_collection:
                this.statusListener.onCancelCollect();
                return;
            default:
                return;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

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
}
