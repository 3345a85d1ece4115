/*
 * Bottom action bar, inflated as a vertical strip of four radio buttons, that forwards button taps
 * and show/hide changes to one BottomBarListener. show and hide flip isShowing only on a real
 * change while no scroll animation runs, then notifyStatusChanged tells the listener which way it
 * went. computeScroll drives the Scroller and keeps the scrolling flag that gates show and hide.
 * setCollectionState swaps the collection button's label and icon, and onClick reads that label
 * back to choose between onCollection and onCancelCollection.
 */
package com.zalsatec.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Scroller;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.model.listener2.BottomBarListener;
import com.zalsatec.util.ActivityUtil;

public class LongPressShowBottomView extends LinearLayout implements View.OnClickListener
{
    /**
     * Receives both the show/hide notifications and the button actions; set through
     * setOnStatusListener or directly, since the field is public.
     */
    public BottomBarListener listener;
    private Scroller scroller;
    public RadioButton collectionButton = null, shareButton = null, downloadButton = null,moreButton = null;
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * True while the Scroller was still animating at the last computeScroll; show and hide do
     * nothing while it is set.
     */
    private Boolean scrolling = false;
    public boolean isShowing = false;
    private int state = 1;
    
    public LongPressShowBottomView(Context context)
    {
        super(context);
        initView(context);
    }
    
    public LongPressShowBottomView(Context context, AttributeSet set)
    {
        super(context, set);
        initView(context);
    }
    
    public LongPressShowBottomView(Context context, AttributeSet set, int defStyle)
    {
        super(context, set, defStyle);
        initView(context);
    }
    
    private void initView(Context context)
    {
        // Lets children take focus before this layout does, while the layout itself stays
        // focusable.
        this.setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        this.setFocusable(true);
        scroller = new Scroller(context);
        screenWidth = ActivityUtil.getScreenWidth();
        screenHeight = ActivityUtil.getScreenHeight() ;
        // Opaque light grey: alpha 255 with red, green and blue each 238.
        this.setBackgroundColor(Color.argb(255,238,238,238));
        this.setOrientation(LinearLayout.VERTICAL);
        // Inflates with this layout as parent, so the four buttons looked up below are its
        // children.
        inflate(context, R.layout.longpress_folder_show_bottom, this);
        this.collectionButton = (RadioButton)findViewById(R.id.folder_show_bottom_collection);
        this.shareButton = (RadioButton)findViewById(R.id.folder_show_bottom_share);
        this.downloadButton =  (RadioButton)findViewById(R.id.folder_show_bottom_download);
        this.moreButton =  (RadioButton)findViewById(R.id.folder_show_bottom_more);

        this.collectionButton.setOnClickListener(this);
        this.shareButton.setOnClickListener(this);
        this.downloadButton.setOnClickListener(this);
        this.moreButton.setOnClickListener(this);
    }
    
    @Override
    public void computeScroll() {
        // computeScrollOffset returns true until the animation finishes; each frame scrolls to the
        // current position and posts an invalidate so computeScroll runs again.
        if (this.scroller.computeScrollOffset()){
            scrollTo(this.scroller.getCurrX(), this.scroller.getCurrY());
            postInvalidate();
            this.scrolling = true;
        } else {
            this.scrolling = false;
        }
        super.computeScroll();
    }
    
    public void show()
    {
        // A show while already showing is ignored, so the listener hears only a real change from
        // hidden to shown.
        if ((!this.isShowing) && (!this.scrolling))
        {
            this.isShowing = true;
            Log.d("isShow", "true");
            notifyStatusChanged();
        }
    }

    public void hide()
    {
        if ((this.isShowing) && (!this.scrolling))
        {
            this.isShowing = false;
            Log.d("isShow", "false");
            notifyStatusChanged();
        }
    }
    
    public boolean isShowing() {
        return this.isShowing;
    }
    
    public void setOnStatusListener(BottomBarListener listener) {
        this.listener = listener;
    }
    
    /**
     * With no listener set nothing happens; otherwise one of onBottomBarShow or onBottomBarHide
     * runs, chosen by the current isShowing.
     */
    public void notifyStatusChanged() {
        if (this.listener != null)
        {
            if (this.isShowing)
                this.listener.onBottomBarShow();
            else {
                this.listener.onBottomBarHide();
            }
        }
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.folder_show_bottom_collection:
                // The label doubles as state: after setCollectionState(true) the text is
                // file_dis_attention and a tap calls onCancelCollection; any other label, such as
                // file_attention after setCollectionState(false), calls onCollection.
                if(getContext().getString(R.string.file_dis_attention).equals(this.collectionButton.getText())){
                    listener.onCancelCollection();
                }else{
                    listener.onCollection();
                }
                break;
            case R.id.folder_show_bottom_download:
                listener.onDownload();
                break;
            case R.id.folder_show_bottom_share:
                listener.onShare();
                break;
            case R.id.folder_show_bottom_more:
                 // Hands the more button itself to the listener along with the tap.
                 listener.onMore(this.moreButton);
                break;
            case R.id.folder_show_bottom_delete:
                listener.onDelete();
                break;

        }
    }

    public void setCollectionEnable(boolean enable){
        this.collectionButton.setEnabled(enable);
    }

    public void setShareEnable(boolean enable){
        this.shareButton.setEnabled(enable);
    }

    public void setDownloadEnable(boolean enable){
        this.downloadButton.setEnabled(enable);
    }

    public void setMoreEnable(boolean enable){
        this.moreButton.setEnabled(enable);
    }

    /**
     * True puts the file_dis_attention text and bottom_calcel_collection_img icon on the button,
     * false puts file_attention and bottom_collection_img; onClick compares against this text.
     */
    public void setCollectionState(boolean flag){
        if(flag){
            this.collectionButton.setText(R.string.file_dis_attention);
            Drawable drawable = AppContext.getInstance().getResources().getDrawable(R.drawable.bottom_calcel_collection_img);
            // setCompoundDrawables draws nothing without bounds, so the drawable gets its minimum
            // size before it is placed above the text.
            drawable.setBounds(0,0,drawable.getMinimumWidth(),drawable.getMinimumHeight());
            this.collectionButton.setCompoundDrawables(null,drawable,null,null);

        }else{
            this.collectionButton.setText(R.string.file_attention);
            Drawable drawable = AppContext.getInstance().getResources().getDrawable(R.drawable.bottom_collection_img);
            drawable.setBounds(0,0,drawable.getMinimumWidth(),drawable.getMinimumHeight());
            this.collectionButton.setCompoundDrawables(null,drawable,null,null);

        }
    }

}
