/*
 * WebView for document previews with a thin progress bar laid over its top edge. The constructor
 * creates the bar with a maximum of 100 and sizes it full width and 3 dp high. It turns off zoom,
 * DOM storage and file access, leaves JavaScript on, and installs DocumentChromeClient, which is
 * given this view, together with DocumentWebViewClient.
 */
package com.zalsatec.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import com.zalsatec.util.InitUtils;

public class DocumentPreviewView extends WebView {
    ProgressBar progressBar;

    public DocumentPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.progressBar = new ProgressBar(context, (AttributeSet) null, 16842872);
        this.progressBar.setMax(100);
        // Width -1 is MATCH_PARENT; the x and y given here start at 0 and are moved later by
        // onScrollChanged.
        this.progressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(-1, InitUtils.dpToPx(3.0f), 0, 0));
        addView(this.progressBar);
        WebSettings settings = getSettings();
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setDomStorageEnabled(false);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        setWebChromeClient(new DocumentChromeClient(this));
        setWebViewClient(new DocumentWebViewClient());
    }

    // Keeps the progress bar pinned to the visible top edge while scrolling
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The cast relies on the AbsoluteLayout params set in the constructor; l and t are the new
        // scroll offsets, so after scrolling down 500 px the bar sits at y 500.
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) this.progressBar.getLayoutParams();
        lp.x = l;
        lp.y = t;
        this.progressBar.setLayoutParams(lp);
        super.onScrollChanged(l, t, oldl, oldt);
    }
}
